/*
 * Sorts a caller-owned list of DFile entries in place, by the order stored in AppPrefs as the
 * DFile sort index. performAction opens a radio-list dialog of the sort types with the stored
 * index preselected. Choosing one saves the new index, re-sorts the list and refreshes the IO
 * fragment. sort() can also be called on its own and always reads the index from preferences, not
 * from the dialog.
 */
package ru.dalvilix.safephotolite.action;

import android.util.Log;

import java.util.Collections;
import java.util.List;

import ru.dalvilix.safephotolite.AppPrefs;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.comporator.DFileExtensionComparator;
import ru.dalvilix.safephotolite.util.comporator.DFileFileSizeComparator;
import ru.dalvilix.safephotolite.util.comporator.DFileLastModifiedComparator;
import ru.dalvilix.safephotolite.util.comporator.DFileNameComparator;
import ru.dalvilix.safephotolite.util.comporator.DFileTypeComparator;
import ru.dalvilix.safephotolite.util.dialog.DlgListRadio;

public class SortAction implements Action<Object> {
    private static final String TAG = "SortAction";
    private TotalActivity activity;

    private TotalActivity getActivity() {
        return activity;
    }

    @Override
    public CharSequence getName() {
        return getActivity().getString(R.string.sort);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_baseline_sort_24;
    }

    @Override
    public void performAction(Object... iParams) {
        try {
            L.d(TAG, "performAction");
            changeIOSortType();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * The caller's list itself is reordered, so whoever shares this list sees the new order
     * without it being copied.
     */
    private List<DFile> mEntries;

    public SortAction(List<DFile> entries, TotalActivity activity) {
        this.mEntries = entries;
        this.activity = activity;
    }

    /**
     * Index 0 groups by type with names ordered inside each type, 1 orders by last modified, and 2
     * by extension. Any other value, including a negative one, falls through to size order.
     */
    public void sort() {
        Log.d(TAG, "sort: ");
        AppPrefs appPrefs = new AppPrefs(getActivity());
        int index = appPrefs.get_sort_type_dfile_index();
        // Collections.sort is stable, so the type sort run last leads and names order each type.
        if (index == 0) {
            Collections.sort(mEntries, new DFileNameComparator());
            Collections.sort(mEntries, new DFileTypeComparator());
        } else if (index == 1) {
            Collections.sort(mEntries, new DFileLastModifiedComparator());
        } else if (index == 2) {
            Collections.sort(mEntries, new DFileExtensionComparator());
        } else {
            // The size comparator is given the activity's dfu, so a size order depends on that
            // object being set on the activity.
            Collections.sort(mEntries, new DFileFileSizeComparator(getActivity().dfu));
        }
        Log.d(TAG, "sort: end: ");
    }

    /**
     * The lambda acts only when which is true; otherwise the stored index and the list stay as
     * they are.
     */
    private void changeIOSortType() {
        AppPrefs appPrefs = new AppPrefs(getActivity());
        String[] sortTypes = appPrefs.get_sort_types(getActivity());
        DlgListRadio dlg = new DlgListRadio();
        dlg.show(getActivity(), "", sortTypes, appPrefs.get_sort_type_dfile_index(),
                (which, chosenId) -> {
                    if (which) {
                        try {
                            // The index is saved before sort() runs because sort() reads it back
                            // from preferences.
                            appPrefs.set_sort_type_dfile_index(chosenId);
                            sort();
                            IOFragment fragmentIO = getActivity().getFragmentIO();
                            if (fragmentIO != null)
                                fragmentIO.update();
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }
                    }
                });
    }
}
