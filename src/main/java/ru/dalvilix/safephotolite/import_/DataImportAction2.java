/*
 * Imports the selected files and folders from external storage into the app's current directory,
 * encrypting each file with the app's stored password. performAction checks storage and the
 * selection, then settles the encryption mode, asking for the source password where needed.
 * _5_import then runs an AsyncActionZ whose longTask walks the sources through pasteDFile and
 * pasteDDir. Error text, progress and the free-space figure are shared fields updated during that
 * walk. success() either reports the collected problems or, if there are none, handles the
 * originals according to deleteOriginalFilesMode; every path ends by launching the IO screen.
 */
package ru.dalvilix.safephotolite.import_;

import android.util.Log;

import com.vs.crypt.CryptoSwitcher;
import com.vs.crypt.EncrypterMy;
import com.vs.dialog.Dlg;
import com.vs.lock.SavePass;

import java.io.File;
import java.util.List;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.export.CryptFileName;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.LDB;
import ru.dalvilix.safephotolite.util.io.Memory;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgError;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import com.vs.dialog.DlgYesNo;
import ru.dalvilix.safephotolite.util.io.DeleteFileException;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

public class DataImportAction2 implements Action<Object> {
	private TotalActivity mA;
	private static final String TAG = "DataImportAction2";
	/**
	 * Top-level entries chosen by the user; only these are deleted afterwards, and their contents
	 * are removed through them.
	 */
	private List<File> srcFiles;
	private AsyncActionZ importTask;
	/**
	 * Each pasteDFile or pasteDDir call advances progressCurrent by one step against this total.
	 */
	private int progressMax = 0;
	private int progressCurrent = 0;
	private String badFiles;
	private DFile mDstDir;
	private DFileUtil mDFileUtil;
	/**
	 * Messages are appended with blank-line separators; any non-empty value makes success() show a
	 * report instead of offering deletion.
	 */
	private String errors;
	/**
	 * ASK is replaced in performAction by ENCRYPTED or NOT_ENCRYPTED before import starts, so
	 * pasteDFile only sees those two.
	 */
	private EncryptionMode encryptionMode;
	long phone_storage_free;
	private DeleteOriginalFilesMode deleteOriginalFilesMode;
	/**
	 * Source-decryption password, used only in ENCRYPTED mode and set to null otherwise.
	 */
	private String password;

	public enum EncryptionMode {
		ENCRYPTED, NOT_ENCRYPTED, ASK
	}
	public enum DeleteOriginalFilesMode {
		DELETE, NOT_DELETE, ASK
	}
	public DataImportAction2(TotalActivity mA, List<File> srcFiles,
			EncryptionMode encryptionMode, DeleteOriginalFilesMode deleteOriginalFilesMode) throws Exception {
		this.mA = mA;
		this.srcFiles = srcFiles;
		// The destination folder is fixed when the action is built.
		mDstDir = mA.getCurDir();
		mDFileUtil = new DFileUtil(mA);
		this.encryptionMode = encryptionMode;
		this.deleteOriginalFilesMode = deleteOriginalFilesMode;
		 // Free storage is measured once here and lowered by each file imported in the run.
		 phone_storage_free = Memory.phone_storage_free();
	}

	/**
	 * Clears progress and error text so each run reports only its own problems, then starts the
	 * background task.
	 */
	private void _5_import() throws Exception {
		L.d(TAG, "_5_import");
		// pasteDDir and pasteDFile each take one progress step, so the total adds the directory
		// count to the file count.
		progressMax = XDir
				.countDirsInEntries(srcFiles)
				+ XDir.countFilesInEntries(srcFiles);
		progressCurrent = 0;
		badFiles = "";
		errors = "";

		final String actionName = mA.getString(R.string.import_from_sdcard);
		importTask = new AsyncActionZ(mA,
				AsyncActionZ.DialogProgressStyle.NOT_INDETERMINATE) {
			@Override
			protected void longTask() throws Exception {
				// An entry for which XFile.exists is false takes the directory route.
				for (File srcFile : srcFiles) {
					try {
						if (XFile.exists(srcFile)) {
							pasteDFile(srcFile, mDstDir);
						} else {
							pasteDDir(srcFile, mDstDir);
						}
					} catch (Exception e) {
						Log.e(TAG, "", e);

						// error show to user
						errors = errors + "\n\n" + e.getMessage();
					}
				}
			}

			@Override
			protected void success() throws Exception {
				if (StringUtil.isNullOrEmpty(errors)
						&& StringUtil.isNullOrEmpty(badFiles)) {
					// success here
					if (srcFiles.size() > 0 && XIO.isEntryWritable(srcFiles.get(0))) {
						Log.d(TAG, "success: have hasRWAccess");
						// Both delete paths go through deleteImportedFilesFromSdcard, which
						// launches the IO screen itself.
						if(deleteOriginalFilesMode==DeleteOriginalFilesMode.ASK) {
							String message = "";
							message += mA.getString(R.string.action_success);
							message += "\n\n";
							message += mA
							.getString(R.string.dlg_edit_check_box_text);
							DlgYesNo dlg = new DlgYesNo(mA);
							dlg.message(message);
							dlg.okBnName(R.string.delete);
							dlg.ok(() -> deleteImportedFilesFromSdcard());
							dlg.noBnName(R.string.no);
							dlg.no(() -> mA.launchIO());
							dlg.show();
						}
						else if(deleteOriginalFilesMode==DeleteOriginalFilesMode.DELETE){
							deleteImportedFilesFromSdcard();
						}
						else{
							mA.launchIO();
						}
					}
					else{
						mA.launchIO();
					}
				} else {
					String message = "";
					if (!StringUtil.isNullOrEmpty(badFiles)) {
						message += mA
								.getString(R.string.import_some_files_failed);
						message += " (" + mA.getString(R.string.total) + ": "
								+ badFiles.split("\n").length + "):";
						message += "\n" + badFiles;
						message += "\n\n";
						message += mA.getString(R.string.import_warn);
					}
					message += "\n\n";
					message += mA.getString(R.string.details);
					message += ": ";
					message += errors;

					DlgOkW dlg = new DlgOkW(mA);
					dlg.title(R.string.import_);
					dlg.message( message );
					dlg.ok(() -> mA.launchIO());
					dlg.show();

				}

			}

			@Override
			public CharSequence getName() {
				return actionName;
			}
		};
		importTask.performAction();
	}

	/**
	 * Tries every top-level source even after a failure. A DeleteFileException gets an extra
	 * explanation about locking, and other exceptions keep only their message. Collected errors
	 * are shown before the IO screen opens.
	 */
	private void deleteImportedFilesFromSdcard() throws Exception {
		Log.d(TAG, "deleteImportedFilesFromSdcard: ");
		String err = "";
		for (File srcFile : srcFiles) {
			L.d(TAG, "deleteImportedFile", srcFile.getAbsolutePath());

			try {
				XFile.delete(srcFile);
			} catch (DeleteFileException e) {
				err += "\n\n";
				err += mA
						.getString(R.string.file_is_locked_by_another_program);
				err += "\n\n";
				err += e.getMessage();
			} catch (Exception e) {
				err += "\n\n";
				err += e.getMessage();
			}

		}
		if (!StringUtil.isNullOrEmpty(err)) {
			DlgError.show(mA, err, () -> {
				try {
					mA.launchIO();
				} catch (Exception e1) {
					Log.e(TAG, "", e1);
				}
			});
		} else {
			mA.launchIO();
		}
	}

	// pasting
	// ------------------------------------------------------------------------------------------------
	private void pasteDFile(File origAbsPath, DFile dstDParent) throws Exception {
		// Progress advances before the space check, so a skipped file still counts as a step.
		importTask.setProgress(++progressCurrent, progressMax);
		L.d(TAG, progressCurrent, origAbsPath.getAbsolutePath());

		// keep a reserve of free phone storage
		if (phone_storage_free <= origAbsPath.length() + 500000000L) {
			errors = errors
					+ "\n\n"
					+ mA.getString(R.string.file_size_exceeds_available_memory_import)
					+ "\n" + origAbsPath.getAbsolutePath();
			return;
		}
		String dstPass = SavePass.get_pass(mA);

		String fileName = origAbsPath.getName();
		// The stored name is the source name passed through CryptFileName and then through
		// getSafeFileName for the destination folder.
		String decryptedDstFileName = CryptFileName.decryptToApp(fileName);
		decryptedDstFileName = mDFileUtil.getSafeFileName(dstDParent.getFileId(), decryptedDstFileName);
		DFile dstFile = null;
		try {
			// Encrypted output goes to a UUID-named internal temp file, which is then copied to
			// the DFile's storage path and deleted.
			File dstCryptedTmpFile = XIO.combine(
					FileUtil.getInternalTempDir(mA), EncrypterMy.getNewUUID());

			// Encrypted sources are decrypted with the user's password into a plaintext temp file
			// and re-encrypted with the app password; the finally block removes the plaintext even
			// if a step fails.
			if (this.encryptionMode == EncryptionMode.ENCRYPTED) {
				// decrypt
				File tmp = FileUtil.getInternalTempDir(mA);
				File decryptedTmpFile = new File( tmp, EncrypterMy.getNewUUID() );

				try {
					EncrypterMy.decryptF2F(password, origAbsPath, decryptedTmpFile);
					// encrypt
					EncrypterMy.encryptF2F(dstPass, decryptedTmpFile,
							dstCryptedTmpFile);

					// The database record is saved before the copy so that, if the copy fails,
					// dstFile is non-null and the catch removes the record.
					dstFile = mDFileUtil.createFile(dstDParent.getFileId(), decryptedDstFileName);
					LDB.traceTableT(mA, DFile.class);
					dstFile.setLastModified(origAbsPath.lastModified());
					mDFileUtil.save(dstFile);
					XFile.copy(dstCryptedTmpFile, mDFileUtil.getFile(dstFile), true);

					// The thumbnail is built from the plaintext temp file because the stored copy
					// is encrypted; thumbnail errors are only logged.
					if(XFile.isVideo( dstFile.getName() )) {
						try {
							String cachedFile = mDFileUtil.getFile(dstFile).getAbsolutePath();
							ThumbnailCache.cacheThumbnail(mA,cachedFile, decryptedTmpFile );
						}catch (Exception e){
							Log.e(TAG, "", e);
						}
					}

				} finally {
					XFile.delete(decryptedTmpFile);
				}
			} else {
				// Plain sources are encrypted straight from the original, which also feeds the
				// video thumbnail.
				CryptoSwitcher.encryptF2F(dstPass, origAbsPath,
						dstCryptedTmpFile);

				dstFile = mDFileUtil.createFile(dstDParent.getFileId(), decryptedDstFileName);
				LDB.traceTableT(mA, DFile.class);
				dstFile.setLastModified(origAbsPath.lastModified());
				mDFileUtil.save(dstFile);
				XFile.copy(dstCryptedTmpFile, mDFileUtil.getFile(dstFile), true);

				if(XFile.isVideo( dstFile.getName() )) {
					try {
						String cachedFile = mDFileUtil.getFile(dstFile).getAbsolutePath();
						ThumbnailCache.cacheThumbnail(mA, cachedFile, origAbsPath);
					}
					catch (Exception e){
						Log.e(TAG, "", e);
					}
				}
			}
			try {
				XFile.delete(dstCryptedTmpFile);
			} catch (Exception e) {
				Log.d(TAG, "", e);
			}
			mA.setLastClickedEntry(dstFile);
			// The free-space figure drops only after a file has been fully stored.
			phone_storage_free -= origAbsPath.length();
			LDB.traceTableT(mA, DFile.class);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			if (null != dstFile) {
				try {
					mDFileUtil.remove(dstFile);
				} catch (Exception e1) {
					Log.d(TAG, "", e);
				}
			}
			try {
				XDir.delete(FileUtil.getInternalTempDir( mA ));
			} catch (Exception e1) {
				Log.e(TAG, "", e1);
			}

			throw e;
		}

	}

	/**
	 * Creates the matching folder under the parent and recurses into each child, with each child
	 * handled by the same file-or-directory test.
	 */
	private void pasteDDir(File origAbsPath, DFile dstDParent) throws Exception {
		importTask.setProgress(++progressCurrent, progressMax);
		DFile newDstDir = mDFileUtil.createDir(origAbsPath.getName(), dstDParent);
		for (String childName : origAbsPath.list()) {
			File child = new File(origAbsPath, childName);
			if (XFile.exists(child)) {
				pasteDFile(child, newDstDir);
			} else {
				pasteDDir(child, newDstDir);
			}
		}

	}

	@Override
	public CharSequence getName() {
		return mA.getString(R.string.import_from_sdcard);
	}

	@Override
	public void performAction(Object... args) {
		try {
			if (!XIO.isExternalStorageAvailable()) {
				DlgOk.show(mA, mA.getString(R.string.external_not_available),
						null);
				return;
			}
			if (CollectionsUtil.isEmpty(srcFiles)) {
				DlgOk.show(mA,
						mA.getString(R.string.nothing_selected), null);
				return;
			}

			// The user's answer fixes encryptionMode and password before _5_import runs.
			if (encryptionMode == EncryptionMode.ASK) {
				DlgYesNo dlg = new DlgYesNo(mA);
				dlg.message(R.string.import_data_encrypted );
				dlg.ok(() -> Dlg.edit(mA)
						.title(R.string.enter_pass)
						.ok(password -> {
							if (StringUtil.isNullOrEmpty(password)) {
								new DlgOkW(mA)
								.message( R.string.pass_warn_empty)
								.show();
							} else {
								DataImportAction2.this.password = password;
								DataImportAction2.this.encryptionMode = EncryptionMode.ENCRYPTED;
								_5_import();
							}})
						.show());
				dlg.no(() -> {
					DataImportAction2.this.encryptionMode = EncryptionMode.NOT_ENCRYPTED;
					DataImportAction2.this.password = null;
					_5_import();
				});
				dlg.show();
			} else if (encryptionMode == EncryptionMode.ENCRYPTED) {
				Dlg.edit(mA)
				.title(R.string.enter_pass)
				.ok(password -> {
					if (StringUtil.isNullOrEmpty(password)) {
						new DlgOkW(mA).message(R.string.pass_warn_empty)
						.show();
					} else {
						DataImportAction2.this.password = password;
						DataImportAction2.this.encryptionMode = EncryptionMode.ENCRYPTED;
						_5_import();
					}})
				.show();
			} else {
				// EncryptionMode.NOT_ENCRYPTED
				DataImportAction2.this.encryptionMode = EncryptionMode.NOT_ENCRYPTED;
				DataImportAction2.this.password = null;
				_5_import();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.download;
	}
}
