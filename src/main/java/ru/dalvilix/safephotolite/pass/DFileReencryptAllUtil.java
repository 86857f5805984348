/*
 * Keeps the state of a password-change re-encryption across runs, using the file table's
 * pass-change flag column and AppPrefs. onPreReencrypt stores the old password, clears the saved
 * errors and flags every non-folder row; isFileReencrypted and markDFileReencrypted test and clear
 * one row. clearReencryptInProcessMarkIfReencryptIsDone erases the stored old password once no row
 * is flagged, and reRunReencryptAllNotEncrypted restarts re-encryption from the stored old
 * password to the current one while any flagged row remains.
 */
package ru.dalvilix.safephotolite.pass;

import android.app.Activity;
import android.content.Context;

import com.vs.lock.SavePass;

import ru.dalvilix.safephotolite.AppPrefs;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileScheme;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.util.L;

public class DFileReencryptAllUtil {
	private static final String TAG = DFileReencryptAllUtil.class.getSimpleName();
	/**
	 * Flag value marking a file row that still needs re-encryption.
	 */
	private static final int PASS_CHANGE = 2506;

	public static void reRunReencryptAllNotEncrypted(Activity activity) throws Exception {
		L.d(TAG, "reRunReencryptAllNotEncrypted");
		DFileUtil dFileUtil = new DFileUtil(activity);
		DFile dFile = dFileUtil.dao()
				.find(DFileScheme.COLUMN_PASSCHANGEFLAG, PASS_CHANGE);
		//remained not reencrypted
		if(dFile!=null){
			L.d(TAG, "There still left not reencrypted");
			L.d(TAG, dFile.getName());
			AppPrefs appPrefs = new AppPrefs(activity);
			L.d(TAG, "old");
			L.d(TAG, "new");
			String actionName = activity.getString(R.string.pass_change_break_process_reencrypt)+"\n\n"+activity.getString(R.string.please_wait__data_processing_);
			new ChangePasswordTask(activity, false).reEncryptAllFilesWithNewPass2(appPrefs.get_pass_change__old_pass(), SavePass.get_pass(activity), actionName);
		}
	}

	public static void setPassChangeFlagForAll(Context context) {		
		L.d(TAG, "setPassChangeFlagForAll");
		DatabaseDaoFactory
			.getInstance(context)
			.getDatabase()
			.execSQL(
					"UPDATE " + DFileScheme.TABLE + " SET " + DFileScheme.COLUMN_PASSCHANGEFLAG + "='" + String.valueOf(PASS_CHANGE) + "' WHERE "+DFileScheme.COLUMN_ISDIR+"='0'");
	}

	public static void onPreReencrypt(Activity activity, String old_pass) {
		L.d(TAG, "onPreReencrypt");
		L.d(TAG, "set_pass_change__old_pass");
		
		//old pass
		AppPrefs appPrefs = new AppPrefs(activity);
		appPrefs.set_pass_change__old_pass(old_pass);
		appPrefs.set_pass_change__errors("");
		
		//flag for reencrypt
		L.d(TAG, "setPassChangeFlagForAll");
		setPassChangeFlagForAll(activity);
	}


	public static boolean isFileReencrypted(DFile dFile) throws Exception {
		L.d(TAG, "isFileReencrypted");
		// Any flag value other than PASS_CHANGE counts as done, e.g. the 0 written by
		// markDFileReencrypted.
		boolean reencrypted = dFile.getPassChangeFlag()!=PASS_CHANGE;
		L.d(TAG, dFile.getName());
		L.d(TAG, dFile.getUuid());
		L.d(TAG, "reencrypted", reencrypted);
		return reencrypted;
	}

	public static void markDFileReencrypted(DFile file, DFileUtil dFileUtil) throws Exception {
		L.d(TAG, "markDFileReencrypted");
		// Clearing the flag to 0 and saving makes isFileReencrypted return true for this row.
		file.setPassChangeFlag(0);
		dFileUtil.save(file);
	}

	public static void clearReencryptInProcessMarkIfReencryptIsDone(Activity activity, DFileUtil dFileUtil) {
		L.d(TAG, "clearReencryptInProcessMarkIfReencryptIsDone");
		DFile anyNotReencrypted = dFileUtil.dao()
		.find(DFileScheme.COLUMN_PASSCHANGEFLAG, PASS_CHANGE);
		if(anyNotReencrypted==null){
			L.d(TAG, "done");
			L.d(TAG, "clear old pass");
			new AppPrefs(activity).set_pass_change__old_pass("");
		} else
			L.d(TAG, "not done");
	}

	public static void addError(Activity activity, String error) {
		L.d(TAG, "saveErrors");
		AppPrefs appPrefs = new AppPrefs(activity);
		// Appends to the stored text, which onPreReencrypt resets to "" at the start of each
		// change.
		appPrefs.set_pass_change__errors(appPrefs.get_pass_change__errors() + error);
	}

	public static String getErrors(Activity activity) {
		L.d(TAG, "saveErrors");
		AppPrefs appPrefs = new AppPrefs(activity);
		return appPrefs.get_pass_change__errors();
	}

}
