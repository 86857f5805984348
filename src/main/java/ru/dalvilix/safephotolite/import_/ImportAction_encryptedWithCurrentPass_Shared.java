/*
 * Imports the selected external files and folders, each encrypted with the app's current password,
 * into the folder that was current when the action was built. performAction checks external
 * storage and the selection, reads the password, then _5_import runs an async task over the
 * entries: files go to pasteDFile, other entries to pasteDDir, which creates a folder record and
 * recurses. pasteDFile decrypts into an internal temp file, re-encrypts with the password from
 * SavePass, creates a database record under a free name and copies the encrypted bytes to that
 * record's storage file. Failures are gathered in errors and badFiles, which success turns into a
 * dialog before launchIO.
 */
package ru.dalvilix.safephotolite.import_;

import android.util.Log;

import com.vs.crypt.EncrypterMy;
import com.vs.lock.SavePass;

import java.io.File;
import java.util.List;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.export.CryptFileName;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.LDB;
import ru.dalvilix.safephotolite.util.io.Memory;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

public class ImportAction_encryptedWithCurrentPass_Shared implements Action<Object> {
	private final static String TAG = ImportAction_encryptedWithCurrentPass_Shared.class.getSimpleName();
	/**
	 * Messages from failed entries, each prefixed with two newlines; reset to "" at the start of
	 * each import.
	 */
	private String errors;
	/**
	 * Read in performAction before the async task starts and used to decrypt every source file.
	 */
	private String password;
	/**
	 * Количество файлов и папок к импорту
	 */
	private int progressMax = 0;
	/**
	 * Текущий файл
	 */
	private int progressCurrent = 0;
	/**
	 * имена файлов которых не удалось перенести
	 */
	private String badFiles;
	/**
	 * Set once in the constructor and lowered by the size of each imported file, so later size
	 * checks see space already used by this import.
	 */
	long phone_storage_free;
	private final TotalActivity mA;
	private AsyncActionZ asyncAction;
	private final List<File> srcFiles;
	/**
	 * Taken at construction, so a folder change after that does not move the import target.
	 */
	private final DFile mDstDir;

	public ImportAction_encryptedWithCurrentPass_Shared(TotalActivity activity,
			List<File> srcFiles) throws Exception {
		mA = activity;
		this.srcFiles = srcFiles;
		mDstDir = activity.getCurDir();
		phone_storage_free = Memory.phone_storage_free();
	}

	private void _5_import() throws Exception {
		L.d(TAG, "_5_import" );
		// One step per folder plus one per file, matching the single setProgress call made in each
		// pasteDDir and pasteDFile call.
		progressMax = XDir.countDirsInEntries(srcFiles)
				+ XDir.countFilesInEntries(srcFiles);
		progressCurrent = 0;
		badFiles = "";
		errors = "";
		final String actionName = mA.getString(R.string.import_from_sdcard);
		asyncAction = new AsyncActionZ(mA,
				AsyncActionZ.DialogProgressStyle.NOT_INDETERMINATE) {
			@Override
			protected void longTask() throws Exception {
				// Each top-level entry has its own try, so one failing entry adds its message and
				// the loop goes on with the rest.
				for (File entry : srcFiles) {
					try {
						// Entries for which XFile.exists is false are handled as folders.
						if (XFile.exists(entry)) {
							pasteDFile(entry, mDstDir);
						} else {
							pasteDDir(entry, mDstDir);
						}
					} catch (Exception e) {
						Log.e(TAG, "", e);
						errors += "\n\n" + e.getMessage();
					}
				}
			}

			@Override
			public CharSequence getName() {
				return actionName;
			}

			@Override
			protected void success() throws Exception {
				// launchIO runs straight away only when both error strings are empty; otherwise it
				// runs from the dialog's OK button.
				if (StringUtil.isNullOrEmpty(errors)
						&& StringUtil.isNullOrEmpty(badFiles)) {
					mA.launchIO();
				} else {
					// если есть ошибки
					String details = "";
					if (!StringUtil.isNullOrEmpty(badFiles)) {
						details += mA
								.getString(R.string.import_some_files_failed);
						// The total is the count of newline-separated names, e.g. "a.jpg\nb.mp4"
						// gives 2.
						details += " (" + mA.getString(R.string.total) + ": "
								+ badFiles.split("\n").length + ")";
						details += ":";
						details += "\n" + badFiles;
						details += "\n\n" + mA.getString(R.string.import_warn);
					}
					details += "\n\n" + mA.getString(R.string.details) + ": "
							+ errors;
					DlgOkW dialog = new DlgOkW(mA);
					dialog.title(R.string.import_);
					dialog.message(details);
					dialog.ok(()->{
						mA.launchIO();
					});
					dialog.show();
				}
			}
		};
		asyncAction.performAction();
	}

	/**
	 * 
	 * @param src
	 *            путь к файлу на устройстве
	 * @param dst
	 *            папка назначения
	 * @throws Exception
	 */
	private void pasteDFile(File src, DFile dst) throws Exception {
		// Progress moves before the size check, so a skipped file still counts as a step.
		asyncAction.setProgress(++progressCurrent, progressMax);
		L.d(TAG, progressCurrent, src.getAbsolutePath());
		// A file is skipped unless free phone storage exceeds its size plus 500,000,000 bytes. For
		// example, a 100 MB file needs more than 600 MB free. The free figure is taken once in the
		// constructor and lowered by each file imported.
		if (phone_storage_free <= src.length() + 500 * 1000 * 1000) {
			errors += "\n\n"
					+ mA.getString(R.string.file_size_exceeds_available_memory_import)
					+ "\n" + src.getAbsolutePath();
			return;
		}
		// получаем текущий пароль
		String destinationPass = SavePass.get_pass(mA);
		DFile dstFile = null;
		// name
		//
		// dest file name
		String srcName = CryptFileName.decryptToApp(src.getName());
		String dstName = mA.dfu.getSafeFileName(dst.getFileId(), srcName);
		try {
			// decrypt src to temp
			File cryptedFile = XIO.combine(FileUtil.getInternalTempDir(mA),
					EncrypterMy.getNewUUID());
			{
				File dir = FileUtil.getInternalTempDir(mA);
				File decryptedFile = new File(dir, EncrypterMy.getNewUUID());
				// The finally removes the plain decrypted temp file whether the steps below
				// succeed or throw.
				try {
					EncrypterMy.decryptF2F(password, src, decryptedFile);
					// encrypt to secondTemp
					EncrypterMy.encryptF2F(destinationPass, decryptedFile, cryptedFile);
					// создание записи с требуемым именем
					dstFile = mA.dfu.createFile(dst.getFileId(), dstName);
					LDB.traceTableT(mA, DFile.class);
					{
						// in info
						dstFile.setLastModified(src.lastModified());
						mA.dfu.save(dstFile);
					}
					XFile.copy(cryptedFile, mA.dfu.getFile(dstFile), true);
					
					// The thumbnail is built from the decrypted file, so this must run before the
					// finally deletes it; a thumbnail failure is only logged and does not fail the
					// import.
					if(XFile.isVideo(dstFile.getName())){
						try {
							String cachedFile = mA.dfu.getFile(dstFile).getAbsolutePath();
							ThumbnailCache.cacheThumbnail(mA,
									cachedFile,
									decryptedFile);
						} catch (Exception e){
							Log.e(TAG, "", e);
						}
					}
				} finally{
					XFile.delete(decryptedFile);
				}
			}

			try {
				// A failure to remove the encrypted temp file is only logged and does not undo the
				// import.
				XFile.delete(cryptedFile);
			} catch (Exception e) {
				Log.d(TAG, "", e);
			}

			mA.setLastClickedEntry(dstFile);
			phone_storage_free -= src.length();
		} catch (Exception e) {
			Log.e(TAG, "", e);
			// если запись в бд была создана - удаляем её
			if (dstFile != null)
				try {
					mA.dfu.remove(dstFile);
				} catch (Exception e1) {
					Log.d(TAG, "", e);
				}
			try {
				// очистка temp
				XDir.delete(FileUtil.getInternalTempDir(mA));
			} catch (Exception e2) {
				Log.e(TAG, "", e2);
			}
			throw e;
		}
	}

	/**
	 * 
	 * @param entry
	 * @param curDir
	 * @throws Exception
	 */
	private void pasteDDir(File entry, DFile curDir) throws Exception {
		asyncAction.setProgress(++progressCurrent, progressMax);
		// Folder names are used as they stand, while file names go through
		// CryptFileName.decryptToApp.
		DFile newDEntry = mA.dfu.createDir(entry.getName(), curDir);
		// перемещаем папку
		String[] children = entry.list();
		for (String childName : children) {
			File child = new File(entry, childName);
			if (XFile.exists(child))
				pasteDFile(child, newDEntry);
			else
				pasteDDir(child, newDEntry);
		}
	}

	@Override
	public CharSequence getName() {
		return mA.getString(R.string.import_from_sdcard);
	}

	@Override
	public void performAction(Object... params) {
		try {
			if (!XIO.isExternalStorageAvailable()) {
				DlgOk.show(mA, mA.getString(R.string.external_not_available),
						null);
				return;
			}
			if (CollectionsUtil.isEmpty(srcFiles)) {
				DlgOk.show(mA, mA.getString(R.string.nothing_selected), null);
				return;
			}
			// Captured here, on the calling thread, before the async import reads it.
			password = SavePass.get_pass(mA);
			_5_import();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.download;
	}
}
