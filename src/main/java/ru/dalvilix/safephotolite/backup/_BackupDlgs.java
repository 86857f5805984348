/*
 * Asks for an optional comment and then runs VersionSwitch.backup inside an AsyncActionZ with an
 * indeterminate progress dialog. The result is reported through the given success or fail
 * callback.
 */
package ru.dalvilix.safephotolite.backup;

import com.vs.lock.SavePass;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgEditW;

public class _BackupDlgs {
    private static final String TAG = _BackupDlgs.class.getSimpleName();


    static public void backup(TotalActivity activity, final _ISuccess success, final _IFail fail) throws Exception {
        L.d(TAG, "backup");
        VersionSwitch.Args args = new VersionSwitch.Args(activity);
        // The backup is encrypted with the app's saved password from SavePass. The dialog message
        // shows it in bold so the user can note it for a later restore.
        args.password = SavePass.get_pass(activity);
        DlgEditW dlg = new DlgEditW(activity);
        dlg.title(R.string.backup);
        dlg.messageHtml(activity.getString(R.string.password) + ": <b>" + args.password + "</b><br>" + activity.getString(R.string.backup_prompt_export));
        dlg.hint(R.string.comment_add);
        // The backup starts only from the OK callback, after the entered comment has been copied
        // into args.
        dlg.ok(comment -> {
            args.comment = comment;
            new AsyncActionZ(activity, AsyncActionZ.DialogProgressStyle.INDETERMINATE) {
                @Override
                public CharSequence getName() {
                    return activity.getString(R.string.backup_is_creating);
                }

                @Override
                protected void longTask() throws Exception {
                    VersionSwitch.backup(args);
                }

                @Override
                protected void success() {
                    // Always reports false, because creating a backup leaves the app password as
                    // it was.
                    success.success(false);
                }

                @Override
                protected void fail(Exception e) {
                    fail.fail(e);
                }
            }.performAction();
        });
        dlg.show();
    }

}
