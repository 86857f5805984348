/*
 * Sorts a caller-owned list of java.io.File entries in place, by the order stored in AppPrefs as
 * the file sort index, which is kept apart from the DFile sort index. performAction opens a
 * radio-list dialog of the sort types with the stored file index preselected. Choosing one saves
 * it, re-sorts the list and refreshes the IO fragment.
 */
package ru.dalvilix.safephotolite.action;

import java.io.File;
import java.util.Collections;
import java.util.List;

import ru.dalvilix.safephotolite.AppPrefs;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.comporator.FileExtensionComparator;
import ru.dalvilix.safephotolite.util.comporator.FileLastModifiedComparator;
import ru.dalvilix.safephotolite.util.comporator.FileNameComparator;
import ru.dalvilix.safephotolite.util.comporator.FileTypeComparator;
import ru.dalvilix.safephotolite.util.dialog.DlgListRadio;

public class SortAction_disk implements Action<Object> {
    /**
     * Log lines from this class appear under the same tag text as SortAction's.
     */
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
        return R.drawable.sort;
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
     * The caller's list, reordered in place by sort().
     */
    private List<File> mEntries;

    public SortAction_disk(List<File> entries, TotalActivity activity) {
        this.mEntries = entries;
        this.activity = activity;
    }

    /**
     * There are three branches: 0 gives type then name, 1 gives last modified, and any other
     * value, including 3 or a negative one, gives extension order.
     */
    public void sort() {
        AppPrefs appPrefs = new AppPrefs(getActivity());
        int index = appPrefs.get_sort_type_file_index();
        if (index == 0) {
            // Collections.sort is stable, so the type sort run last leads and names order each
            // type.
            Collections.sort(mEntries, new FileNameComparator());
            Collections.sort(mEntries, new FileTypeComparator());
        } else if (index == 1) {
            Collections.sort(mEntries, new FileLastModifiedComparator());
        } else {
            Collections.sort(mEntries, new FileExtensionComparator());
        }
    }

    /**
     * The labels come from the same get_sort_types list as the DFile sorter, so the chosen
     * position is stored as the file index.
     */
    private void changeIOSortType() {
        AppPrefs appPrefs = new AppPrefs(getActivity());
        String[] sortTypes = appPrefs.get_sort_types(getActivity());
        DlgListRadio dlg = new DlgListRadio();
        dlg.show(getActivity(), "", sortTypes, appPrefs.get_sort_type_file_index(),
                (which, chosenId) -> {
                    if (which) {
                        try {
                            // Saved before sort() because sort() reads the index back from
                            // preferences.
                            appPrefs.set_sort_type_file_index(chosenId);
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
