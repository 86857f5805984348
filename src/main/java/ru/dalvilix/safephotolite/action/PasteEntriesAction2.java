/*
 * Pastes a clipboard of DFile entries into a target directory on a background task with a
 * determinate progress dialog, either by copying or by moving. paste() builds one Impl that holds
 * the DFileUtil, the progress counters and the AsyncActionZ, then passes it down the recursive
 * copy or move helpers, which are static and share state only through that Impl. When the task
 * ends, success() or fail() packs an ActionResult and hands it to the callback given to the
 * constructor. Impl.asyncAction must be set before any helper runs, because every helper reports
 * progress through it.
 */
package ru.dalvilix.safephotolite.action;

import java.io.File;
import java.util.List;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.action.ActionCallback2;
import ru.dalvilix.safephotolite.util.action.ActionResult;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.io.XFile;

public class PasteEntriesAction2 implements Action<Object> {
    private static final String TAG = PasteEntriesAction2.class.getSimpleName();
    private TotalActivity activity;

    private TotalActivity getActivity() {
        return activity;
    }

    @Override
    public CharSequence getName() {
        return getActivity().getString(R.string.paste);
    }

    @Override
    public int getIcon() {
        return R.drawable.folder_move_to;
    }

    @Override
    public void performAction(Object... iParams) {
        try {
            paste();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Target directory, the entries to paste and the mode flag (true copies, false moves); all
     * three are fixed at construction and read later by the background task.
     */
    private DFile mDstDir;
    private boolean mIsCopyElseCut;
    private List<DFile> mPasteEntries;

    public PasteEntriesAction2(TotalActivity activity, DFile dstDir, List<DFile> pasteEntries,
                               boolean isCopyElseCut,
                               ActionCallback2 actionFinishCallback) {

        L.d(TAG, "PasteEntriesAction2: ");
        this.activity = activity;
        this.mDstDir = dstDir;
        this.mIsCopyElseCut = isCopyElseCut;
        this.mPasteEntries = pasteEntries;
        this.callback2 = actionFinishCallback;
    }

    /**
     * Receives the ActionResult on both the success and the failure path.
     */
    ActionCallback2 callback2;

    /**
     * The empty check runs first so no task or dialog is started for an empty selection. The total
     * count is taken on the calling thread, before the task starts, so the progress maximum is
     * known when the first tick arrives.
     */
    private void paste() throws Exception {
        L.d(TAG, "paste: ");

        if (mPasteEntries.size() == 0) {
            DlgOk.show(getActivity(), getActivity().getString(R.string.nothing_selected), null);
            return;
        }

        final Impl impl = new Impl();

        impl.fileUtil = new DFileUtil(getActivity());

        impl.progressMax = impl.fileUtil.countEntriesInEntries(mPasteEntries);

        // NOT_INDETERMINATE makes the dialog show progressCurrent against progressMax instead of a
        // spinner.
        impl.asyncAction = new AsyncActionZ(activity, AsyncActionZ.DialogProgressStyle.NOT_INDETERMINATE) {
            @Override
            protected void longTask() throws Exception {
                if (mIsCopyElseCut) {
                    copy(mPasteEntries, mDstDir, impl);
                } else {
                    move(mPasteEntries, mDstDir, impl);
                }
            }

            @Override
            protected void success() throws Exception {
                ActionResult result = new ActionResult();
                // ok is true only when impl.errors, which starts as an empty string, still holds
                // no text.
                result.ok = StringUtil.isNullOrEmpty(impl.errors);
                result.errors = impl.errors;
                result.data = null;
                callback2.actionPerformed(result);
            }

            @Override
            protected void fail(Exception exep) throws Exception {
                ActionResult result = new ActionResult();
                result.ok = false;
                // The exception text comes first, then a blank line, then any text gathered in
                // impl.errors.
                result.errors = exep.toString() + "\n\n" + impl.errors;
                result.data = null;
                callback2.actionPerformed(result);
            }

            @Override
            public CharSequence getName() {
                return PasteEntriesAction2.this.getName();
            }
        };
        impl.asyncAction.performAction();
    }

    /**
     * Directories recurse through copyDir and everything else goes to copyFile, so each source
     * entry at every depth is visited once.
     */
    private static void copy(List<DFile> entries, DFile dstDir, Impl impl) throws Exception {
        L.d(TAG, "copy: ");
        for (DFile pe : entries) {
            if (pe.isDirectory())
                copyDir(pe, dstDir, impl);
            else
                copyFile(pe, dstDir, impl);
        }
    }

    /**
     * The progress tick comes before any work, so a directory counts even if creating it fails.
     * The new directory is created before listing the source, and its children are then copied
     * into that new directory rather than into dstDir.
     */
    private static void copyDir(DFile srcDir, DFile dstDir, Impl impl) throws Exception {
        L.d(TAG, "copyDir: ");
        impl.setProgress();
        String safeDirName = impl.fileUtil.getSafeFileName(dstDir.getFileId(), srcDir.getName());
        DFile dir4Paste = impl.fileUtil.createDir(safeDirName, dstDir);

        List<DFile> list = impl.fileUtil.list(srcDir);

        copy(list, dir4Paste, impl);
    }

    /**
     * The name is resolved against the destination directory's id, and a DFile record is created
     * there before any bytes are copied. Both records are then mapped to java.io.File paths and
     * the content is copied with XFile.copy.
     */
    private static void copyFile(DFile srcFile, DFile dstDir, Impl impl) throws Exception {
        L.d(TAG, "copyFile: ");
        impl.setProgress();

        String safeFileName = impl.fileUtil.getSafeFileName(dstDir.getFileId(), srcFile.getName());
        DFile dstFile = impl.fileUtil.createFile(dstDir.getFileId(), safeFileName);
        File fileIn = impl.fileUtil.getFile(srcFile);
        File fileOut = impl.fileUtil.getFile(dstFile);

        XFile.copy(fileIn, fileOut, true);
    }

    /**
     * Unlike copy, this does not descend into directories, so progress ticks once per top-level
     * entry.
     */
    private static void move(List<DFile> entries, DFile dstDir, Impl impl) throws Exception {
        L.d(TAG, "move: ");
        for (DFile pe : entries) {
            if (pe.isDirectory()) moveDir(pe, dstDir, impl);
            else moveFile(pe, dstDir, impl);
        }
    }

    /**
     * Only this directory's own record changes: it gets a name resolved against the destination
     * and the destination as its new parent id, then it is saved. Its contents are not visited
     * here.
     */
    private static void moveDir(DFile srcDir, DFile dstDir, Impl impl) throws Exception {
        L.d(TAG, "moveDir: ");
        impl.setProgress();
        srcDir.setName(impl.fileUtil.getSafeFileName(dstDir.getFileId(), srcDir.getName()));
        srcDir.setParentFileId(dstDir.getFileId());
        impl.fileUtil.save(srcDir);
    }

    private static void moveFile(DFile srcFile, DFile dstDir, Impl impl) throws Exception {
        L.d(TAG, "moveFile: ");
        impl.setProgress();
        srcFile.setName(impl.fileUtil.getSafeFileName(dstDir.getFileId(), srcFile.getName()));
        srcFile.setParentFileId(dstDir.getFileId());
        impl.fileUtil.save(srcFile);
    }

    /**
     * Per-paste state shared by the task and the helpers; progressCurrent starts at 0 and each
     * setProgress call pre-increments it, so with progressMax 3 the calls report 1/3, 2/3 and 3/3.
     */
    class Impl {
        AsyncActionZ asyncAction;
        DFileUtil fileUtil;
        int progressMax = 0;
        int progressCurrent = 0;
        String errors = "";

        void setProgress() {
            asyncAction.setProgress(++progressCurrent, progressMax);
        }
    }
}
