/*
 * Changes the app password through a two-stage dialog and, unless the old password was the default
 * one, re-encrypts every stored file. performAction either warns about backups first or goes
 * straight to enterNewPass. The first entry is kept in mNewPass and the second must match it; on a
 * match DFileReencryptAllUtil records the old password and flags every file row, then the new
 * password is saved. reEncryptAllFilesWithNewPass2 walks the external app files folder in an async
 * task, decrypting each file with the old password and writing it back with the new one, marking
 * rows done as it goes, so a broken run can be resumed by DFileReencryptAllUtil.
 */
package ru.dalvilix.safephotolite.pass;

import android.app.Activity;

import com.vs.lock.SavePass;

import java.io.File;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileScheme;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.crypt.FileDecryptor;
import ru.dalvilix.safephotolite.util.crypt.FileEncryptor;
import ru.dalvilix.safephotolite.util.dialog.DlgOkNo;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.dialog.DlgToast;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

public class ChangePasswordTask implements Action<Object> {
	private static final String TAG = ChangePasswordTask.class.getSimpleName();
	/**
	 * True when the password being replaced is the default one; then the backup warning and the
	 * re-encryption are both skipped.
	 */
	private final boolean mIsDefaultPass;
	private final Activity activity;
	private final DFileUtil dFileUtil;
	private final String mOldPass;
	private int progressCurrent = 0;
	private String mNewPass;
	private DlgPass dialog;
	private Activity getActivity() {
		return activity;
	}
	
	public ChangePasswordTask(Activity activity, boolean isDefaultPass) throws Exception {
		this.activity = activity;
		dFileUtil = new DFileUtil(activity);
		mIsDefaultPass = isDefaultPass;
		// Read at construction, so it holds the password as it was before the change.
		mOldPass = SavePass.get_pass(activity);
	}

	@Override
	public CharSequence getName() {
		return getActivity().getString(R.string.change_password);
	}
	
	@Override
	public void performAction(Object... params) {
		try {
			// если пароль не стартовый - предупреждаем о резервной копии
			if (!mIsDefaultPass) 
				WarnToBackUp();
			else 
				enterNewPass();
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	private void WarnToBackUp() {
		String message = activity.getString(R.string.warn_before_change_pass);
		// enterNewPass runs only when the user answers yes; any error from it is logged.
		DlgOkNo.show(activity, message,(res)->{
			if(res)
				try {
					enterNewPass();
				} catch (Throwable e) {
					L.e(TAG, e);
				}
		});
	}


	private void enterNewPass() {
		String message = !mIsDefaultPass ? activity
				.getString(R.string.enter_new_password)
				: activity
						.getString(R.string.enter_new_password_instead_defaut);
		// A null mNewPass puts the dialog callback in its first stage, taking the new password.
		mNewPass = null;
		dialog = new DlgPass(activity,
				message, (ok,pass)->{
			// The callback returns false in every case where the user must type again, and true
			// after a successful change or when ok is false.
			if(ok)
				try {
					L.d(TAG, "onBnOkOrExitClick");
					if (mNewPass == null) {
						L.d(TAG, "enter_new_password");
						mNewPass = pass;

						// At least two characters are needed: "a" is rejected, "ab" is accepted.
						if (mNewPass.length() < 2) {
							// если введенный пароль короткий
							mNewPass = null;
							dialog.setPrompt_OnWrongPass(activity
									.getString(R.string.pass_must_more_then_one_size)
									+ "\n"
									+ activity
											.getString(R.string.enter_new_password));
							return false;
						} else {
							// если пароль корректен
							L.d(TAG, "confirm New Pass");
							dialog.setPrompt(activity
									.getString(R.string.confirm_password));
							dialog.setPromptColor(activity.getResources()
									.getColor(R.color.colorFolder));
							// очищаем ввод
							dialog.setText("");
							dialog.setPrompt_OnWrongPass(activity
									.getString(R.string.confirm_password));
							return false;
						}
					} else {
						// если подтверждаем пароль
						if (mNewPass.equals(pass)) {
							L.d(TAG, "User confirms password - OK");
							// The old password is stored and all file rows flagged before the new
							// password is saved, so an interrupted run can later be resumed from
							// the stored old password to the current one.
							DFileReencryptAllUtil.onPreReencrypt(activity, mOldPass);
							// если совпадают - сохраняем пароль
							SavePass.set_pass(activity, mNewPass);
							DlgToast.showLong(activity,
									activity.getString(R.string.pass_changed));
							// если пароль не стартовый - перешифровываем файлы
							if (!mIsDefaultPass) {
								//защите все файлы с новым паролем
								ThumbnailCache.clear(activity);
								reEncryptAllFilesWithNewPass2(mOldPass, mNewPass, activity
										.getString(R.string.please_wait__data_processing_));
							}
							return true;
						} else {
							// если подтверждения пароля не дали
							L.d(TAG, "User confirms password - FAIL");
							// A mismatch drops the first entry, so the next input starts over as a
							// new password.
							mNewPass = null;
							// возврат белого цвета
							dialog.setPromptColor(activity.getResources()
									.getColor(R.color.white));
							dialog.setText("");
							dialog.setPrompt_OnWrongPass(activity
									.getString(R.string.wrong_pass)
									+ "\n"
									+ activity.getString(R.string.enter_new_password));
							return false;
						}
					}
				} catch (Throwable e) {
					L.e(TAG, e);
					return false;
				}
			return true;
		});
		dialog.setBackcolor(activity.getResources().getColor(
				R.color.green_db));
				dialog.setPromptColor(activity.getResources().getColor(R.color.white));
		dialog.setOkButtonAsText(activity);
		dialog.show();
	}

	void reEncryptAllFilesWithNewPass2(final String oldPass, final String newPass, String actionName) {
		try {
			// The temp folder is emptied and recreated before the task starts.
			final File tmpDir = FileUtil.getInternalTempDir(activity);
			XDir.delete(tmpDir);
			XDir.create(tmpDir);
			final File notesDir = FileUtil.getExternalAppFilesDir(activity);
			// Used only as the progress maximum.
			final int filesCount = XDir.countFilesInEntry(notesDir);
			new AsyncActionZ(activity, AsyncActionZ.DialogProgressStyle.NOT_INDETERMINATE) {
				@Override
				public CharSequence getName() {
					return actionName;
				}
				@Override
				protected void longTask() throws Exception {
					// The callback returns true for every file, including failed ones, so one bad
					// file does not stop the walk.
					XDir.forEachFile(notesDir, (notesFile)->{
						try{
							// Storage file names are looked up as the UUID column of the record.
							DFile dFile = dFileUtil.dao().find(DFileScheme.COLUMN_UUID, notesFile.getName());
							
							//файл уже перешифрован?
							if(DFileReencryptAllUtil.isFileReencrypted(dFile))
								return true;

							// The temp folder is reset for each file, so it never holds more than
							// one file's data.
							XDir.delete(tmpDir);
							XDir.create(tmpDir);
							File tmpFile = XFile.combine(tmpDir, notesFile.getName());
							//расшифровываем, зашифровываем
							XFile.copy(notesFile, tmpFile, true, new FileDecryptor(oldPass));
							File tempDst = XFile.combine(tmpDir, notesFile.getName() + "encrypted");
							//move
							L.d(TAG, "file", notesFile.getAbsolutePath());
							L.d(TAG, "dst", tmpFile.getAbsolutePath());
							L.d(TAG, "tempDst", tempDst.getAbsolutePath());
							// Moves the plain temp file back over the original, encrypting with
							// the new password via tempDst.
							XFile.move(tmpFile, notesFile, true, new FileEncryptor(newPass, tempDst));
							
							// The row is cleared only after the move, so a file interrupted
							// mid-way stays flagged for the next run.
							DFileReencryptAllUtil.markDFileReencrypted(dFile, dFileUtil);
							// Only re-encrypted files advance progress; skipped ones do not.
							setProgress(++progressCurrent, filesCount);
						} catch (Throwable e) {
							L.e(TAG, e);
							// Errors go to app preferences, so they survive into the final dialog
							// and across runs.
							DFileReencryptAllUtil.addError(getActivity(), "\n\n" + e.toString());
						}
						return true;
					});
				}
				@Override
				protected void success() {
					// The stored old password is erased only when no flagged row remains.
					DFileReencryptAllUtil.clearReencryptInProcessMarkIfReencryptIsDone(activity, dFileUtil);
					DlgOkW dlgOk = new DlgOkW(activity);
					dlgOk.title(R.string.reencryption);
					dlgOk.message(activity.getString(R.string.action_success)+DFileReencryptAllUtil.getErrors(activity));
					dlgOk.show();
				}
				@Override
				protected void fail(Exception e) {
					DlgOkW dlgOk = new DlgOkW(activity);
					dlgOk.title(R.string.reencryption);
					dlgOk.message(activity.getString(R.string.action_failed)+DFileReencryptAllUtil.getErrors(activity));
					dlgOk.show();
				}
				@Override
				public int getIcon() {
					return 0;
				}
			}.performAction();
		} catch (Throwable e) {
			L.e(TAG, e);
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.lock;
	}
}
