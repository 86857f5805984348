/*
 * Renames exactly one DFile entry through an edit dialog that is pre-filled with its current name.
 * performAction first runs isOneEntry, which rejects any selection of other than one entry and
 * stores that entry, then renameEntry opens the dialog. On OK, the new name is checked against the
 * current directory; if it is free, the entry is renamed, saved and the IO fragment is refreshed.
 */
package ru.dalvilix.safephotolite.action;

import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.dialog.DlgEditW;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;

public class RenameFileAction implements Action<Object> {
    private static final String TAG = RenameFileAction.class.getSimpleName();
    private TotalActivity activity;

    private TotalActivity getActivity() {
        return activity;
    }

    @Override
    public CharSequence getName() {
        return getActivity().getString(R.string.rename);
    }

    @Override
    public int getIcon() {
        return R.drawable.edit;
    }

    @Override
    public void performAction(Object... iParams) {
        try {
            // isOneEntry must succeed first because it is the only place that sets entry, which
            // renameEntry reads.
            if (isOneEntry()) {
                renameEntry();
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Set only by isOneEntry; null until a single-entry check has passed.
     */
    private DFile entry;
    private List<DFile> dFiles;

    public RenameFileAction(TotalActivity activity, List<DFile> dFiles) {
        this.activity = activity;
        this.dFiles = dFiles;
    }

    /**
     * Wraps the single entry in a new one-element list so both constructors share the same size
     * check.
     */
    public RenameFileAction(TotalActivity activity, DFile dFile) {
        this.activity = activity;
        this.dFiles = new ArrayList<>();
        dFiles.add(dFile);
    }

    /**
     * For any count other than one (for example 0 or 3), shows a message with that count and
     * returns false, leaving entry unchanged.
     */
    public boolean isOneEntry() {
        if (dFiles.size() != 1) {
            String message = getActivity().getString(R.string.fmt_d_files_selected_select_one_file, dFiles.size());
            DlgOk.show(getActivity(), message, null);
            return false;
        }
        entry = dFiles.get(0);
        return true;
    }

    private void renameEntry() {
        DlgEditW dlg = new DlgEditW(getActivity());
        dlg.title(R.string.rename);
        dlg.value(entry.getName());
        dlg.ok(new DlgEditW.ICallback() {
            @Override
            public void exec(String newValue) throws Exception {
                DFileUtil fileUtil = new DFileUtil(getActivity());
                DFile dir = getActivity().getCurDir();
                // The clash check uses the activity's current directory id, not the entry's own
                // parent id, and any existing entry with that name blocks the rename.
                DFile entry = fileUtil.isEntryExists(dir.getFileId(), newValue);
                if (entry != null) {
                    String message = getActivity().getString(R.string.file_or_directory) + "\n\"" + newValue + "\"\n" + getActivity().getString(R.string.exist);
                    DlgOk.show(getActivity(), message, null);
                } else {
                    // The qualified name is needed because the local variable entry above hides
                    // the field.
                    RenameFileAction.this.entry.setName(newValue);
                    DFileUtil lDFileUtil = new DFileUtil(getActivity());
                    lDFileUtil.save(RenameFileAction.this.entry);
                    // The fragment may be null; when it is present, select mode is turned off
                    // before the refresh so the list redraws in normal mode.
                    IOFragment lFragmentIO = getActivity().getFragmentIO();
                    if (lFragmentIO != null) {
                        lFragmentIO.setSelectMode(false);
                        lFragmentIO.update();
                    }
                }
            }
        });
        dlg.show();
    }
}
