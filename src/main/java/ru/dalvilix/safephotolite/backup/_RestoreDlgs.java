/*
 * Walks the user through a restore as a chain of dialogs, each step started from the previous
 * one's OK button. The steps are: confirm the backup was placed in the files directory, show its
 * comment, read a password, confirm a mismatch, then restore in an AsyncActionZZ. On success the
 * entered password becomes the app password. The thumbnail cache is cleared on success and on
 * failure, and errors go to the fail callback.
 */
package ru.dalvilix.safephotolite.backup;

import com.vs.dialog.Dlg;
import com.vs.lock.SavePass;

import java.io.File;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.action.AsyncActionZZ;
import ru.dalvilix.safephotolite.util.converters.JsonConverter;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import com.vs.dialog.DlgYesNo;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

public class _RestoreDlgs {
	private static final String TAG = _RestoreDlgs.class.getSimpleName();

	static public void restore(TotalActivity activity, final _ISuccess success, final _IFail fail) throws Exception {
		askToCopyBackupToFilesDir(activity, success, fail);
	}

	private static void askToCopyBackupToFilesDir(TotalActivity activity, final _ISuccess success, final _IFail fail)
			throws Exception {
		File dir = XDir.combine(FileUtil.getExternalAppDir(activity), "files");
		String dirPath = dir.getAbsolutePath();
		// showBackupComment can throw from the OK callback, and this dialog is given fail::fail as
		// its error handler.
		Dlg.okNo(activity).cancelable(true)
				.message(activity.getString(R.string.backup_ask_if_copied_to_files_dir, dirPath)).error(fail::fail)
				.ok(() -> showBackupComment(activity, success, fail)).okBnName(R.string.yes).show();
	}

	private static void showBackupComment(TotalActivity activity, final _ISuccess success, final _IFail fail)
			throws Exception {
		File backupContainerFile = XIO.combine(FileUtil.getExternalAppFilesDir(activity), "backupf1");
		File backupDBFile = XIO.combine(FileUtil.getExternalAppFilesDir(activity), "backupf2");

		// Both backupf1 and backupf2 must exist in the external files directory, or the restore
		// stops here with the backup_not_found message.
		if (!backupDBFile.exists() || !backupContainerFile.exists()) {
			throw new Exception(activity.getString(R.string.backup_not_found));
		}

		String json = XFile.readAllText(backupContainerFile);
		JsonConverter converter = new JsonConverter(true);
		BackupContainer bc = converter.decode(json, BackupContainer.class);

		// A null or empty comment skips the comment dialog and goes straight to the password
		// prompt.
		if (bc.comment != null && !bc.comment.isEmpty()) {
			Dlg.ok(activity).cancelable(true).title(R.string.backup)
					.message(activity.getString(R.string.comment) + ": " + bc.comment).okBnName(R.string.continue_my)
					.ok(() -> askToEnterBackupPass(activity, success, fail)).show();
		} else {
			askToEnterBackupPass(activity, success, fail);
		}
	}

	private static void askToEnterBackupPass(TotalActivity activity, final _ISuccess success, final _IFail fail) {
		Dlg.edit(activity).title(R.string.enter_backup_password).cancelable(false)
				.ok(result -> onPasswordEntered(activity, success, fail, result)).show();
	}

	private static void onPasswordEntered(TotalActivity activity, final _ISuccess success, final _IFail fail,
			String result) throws Exception {
		VersionSwitch.Args args = new VersionSwitch.Args(activity);
		args.password = result;
		L.d(TAG, "    Check entered pass is not empty");
		// An empty password only shows a warning. The chain ends there, and the user has to start
		// the restore again.
		if (StringUtil.isNullOrEmpty(args.password)) {
			new DlgOkW(activity).message(activity.getString(R.string.pass_warn_empty)).show();
		} else {
			L.d(TAG, "    If backup.pass != app.pass => Change app.pass to backup.pass and Warn");
			// The comparison ignores case. A matching password restores at once, while a different
			// one first asks for confirmation, since a successful restore stores the entered
			// password as the app password.
			if (SavePass.get_pass(activity).equalsIgnoreCase(args.password)) {
				doRestore(activity, success, fail, args);
			} else {
				new DlgYesNo(activity).message(activity.getString(R.string.backup_pass_warn_mismatch))
						.ok(() -> doRestore(activity, success, fail, args)).show();

			}
		}
	}

	private static void doRestore(TotalActivity activity, final _ISuccess success, final _IFail fail, VersionSwitch.Args args) {
		L.d(TAG, "    Do restore");
		new AsyncActionZZ(activity, AsyncActionZ.DialogProgressStyle.INDETERMINATE,
				activity.getString(R.string.backup_is_restoring),
				() -> {
					VersionSwitch.restore(args);
				}, () -> {
					onSuccess(activity, success, args);
				}, e -> {
					onFail(activity, fail, e);
				}).performAction();
	}

	private static void onFail(TotalActivity activity, final _IFail fail, Throwable e) throws Exception {
		// A restore can throw after the database file has been overwritten, for example while
		// reopening, so cached thumbnails are cleared in this path too.
		ThumbnailCache.clear(activity);
		fail.fail(e);
	}

	private static void onSuccess(TotalActivity activity, final _ISuccess success, VersionSwitch.Args args) throws Exception {
		// The saved password must be read before set_pass overwrites it. changed is true when the
		// passwords match ignoring case, so the callback receives the negation. For example, saved
		// "abc" and entered "ABC" give passChanged false, yet "ABC" is stored.
		boolean changed = SavePass.get_pass(activity).equalsIgnoreCase(args.password);
		SavePass.set_pass(activity, args.password);
		ThumbnailCache.clear(activity);
		success.success(!changed);
	}

}
