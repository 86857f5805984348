/*
 * Action labeled with a fixed text about copying encrypted files from a test directory into a
 * notes directory, with a download icon. performAction calls copyEntries and logs any exception
 * under the class tag.
 */
package ru.dalvilix.safephotolite.action;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;

public class Test_CopyEntriesFromExternalTestDirToInternalNotesDirAction implements Action<Object> {
    private static final String TAG = Test_CopyEntriesFromExternalTestDirToInternalNotesDirAction.class.getSimpleName();
    private TotalActivity activity;

    private TotalActivity getActivity() {
        return activity;
    }

    @Override
    public CharSequence getName() {
        // A fixed literal rather than a string resource, so this label is the same in every
        // locale.
        return "Copy encrypted files \"from mnt/sdcard/safenotelite/test\" to \"data/notes\"";
    }

    @Override
    public int getIcon() {
        return R.drawable.download;
    }

    @Override
    public void performAction(Object... iParams) {
        try {
            copyEntries();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Stores the activity that getActivity returns.
     */
    public Test_CopyEntriesFromExternalTestDirToInternalNotesDirAction(TotalActivity activity) {
        this.activity = activity;
    }

    public void copyEntries() throws Exception {
    }
}
