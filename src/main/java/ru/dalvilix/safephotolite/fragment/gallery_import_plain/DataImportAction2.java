/*
 * Imports selected media items into the activity's current directory. performAction checks storage
 * and the selection, settles the encryption mode and any password, and then _5_import runs
 * pasteDFile for each item on a background task. pasteDFile streams each item through EncrypterMy
 * into a temp file, creates and saves a DFile record, and copies the temp file into that record's
 * storage file. Per-item failures are appended to errors, and the free-space estimate shrinks with
 * each imported item. When the task finishes, success either returns through launchIO or first
 * shows a summary dialog.
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import android.util.Log;

import com.vs.crypt.EncrypterMy;
import com.vs.dialog.Dlg;
import com.vs.lock.SavePass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.Memory;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import com.vs.dialog.DlgYesNo;
import ru.dalvilix.safephotolite.util.image.VideoInfo;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

public class DataImportAction2 implements Action<Object> {
	private AsyncActionZ asyncAction;

	public enum DeleteOriginalFilesMode {
		DELETE, NOT_DELETE, ASK
	}

	private DeleteOriginalFilesMode deleteOriginalFilesMode;

	public enum EncryptionMode {
		ENCRYPTED, NOT_ENCRYPTED, ASK
	}

	/**
	 * Tells whether the source items are themselves encrypted with a user-entered password. ASK is
	 * resolved into ENCRYPTED or NOT_ENCRYPTED by performAction before any import starts.
	 */
	private EncryptionMode encryptionMode;
	private String badFiles;
	private int progressMax = 0;
	private int progressCurrent = 0;
	private final List<VideoInfo> srcFiles;
	private final TotalActivity mA;
	private final DFile mDstDir;
	private final DFileUtil mDFileUtil;
	/**
	 * Collects one message per failure, each prefixed with a blank line. It accumulates across all
	 * items of a run and is reset at the start of _5_import.
	 */
	private String errors;
	/**
	 * The password used to decrypt source items in ENCRYPTED mode; it is null when importing
	 * unencrypted items.
	 */
	private String password;
	private static final String TAG = "DataImportAction2";
	long phone_storage_free;

	public DataImportAction2(TotalActivity mA, List<VideoInfo> list, EncryptionMode encryptionMode, final DeleteOriginalFilesMode deleteOriginalFiles)
			throws Exception {
		this.mA = mA;
		this.srcFiles = list;
		// The destination is captured at construction, so a later change of directory in the
		// activity does not move where this run writes.
		this.mDstDir = this.mA.getCurDir();
		this.mDFileUtil = new DFileUtil(mA);
		this.encryptionMode = encryptionMode;
		this.deleteOriginalFilesMode = deleteOriginalFiles;
		// Free space is read once here, and each imported file's size is then taken off it.
		this.phone_storage_free = Memory.phone_storage_free();
	}

	@Override
	public void performAction(Object... params) {
		try {
			// The checks run in order: storage availability, then an empty selection, and only
			// then the encryption prompt. No password is asked for when there is nothing to
			// import.
			if (!XIO.isExternalStorageAvailable()) {
				DlgOk.show(this.mA, this.mA.getString(R.string.external_not_available), null);
			} else if (CollectionsUtil.isEmpty(this.srcFiles)) {
				DlgOk.show(this.mA, this.mA.getString(R.string.nothing_selected), null);
			} else if (encryptionMode == EncryptionMode.ASK) {
				DlgYesNo dlgQuestion = new DlgYesNo(this.mA);
				dlgQuestion.message(R.string.import_data_encrypted);
				dlgQuestion.ok(() -> Dlg.edit(this.mA).title(R.string.enter_pass).ok(editString -> {
					// An empty entry only shows a warning. The import is not started, and the
					// action has to be run again.
					if (StringUtil.isNullOrEmpty(editString)) {
						new DlgOkW(this.mA).message(R.string.pass_warn_empty).show();
					} else {
						DataImportAction2.this.password = editString;
						DataImportAction2.this.encryptionMode = EncryptionMode.ENCRYPTED;
						DataImportAction2.this._5_import();
					}
				}).show());
				dlgQuestion.no(() -> {
					DataImportAction2.this.password = null;
					DataImportAction2.this.encryptionMode = EncryptionMode.NOT_ENCRYPTED;
					DataImportAction2.this._5_import();
				});
				dlgQuestion.show();
			} else if (encryptionMode == EncryptionMode.ENCRYPTED) {
				Dlg.edit(this.mA).title(R.string.enter_pass).ok(editString -> {
					if (StringUtil.isNullOrEmpty(editString)) {
						new DlgOkW(this.mA).message(R.string.pass_warn_empty).show();
					} else {
						DataImportAction2.this.password = editString;
						DataImportAction2.this.encryptionMode = EncryptionMode.ENCRYPTED;
						DataImportAction2.this._5_import();
					}
				}).show();
			} else {
				this.password = null;
				DataImportAction2.this.encryptionMode = EncryptionMode.NOT_ENCRYPTED;
				this._5_import();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	private void _5_import() {
		// Both accumulators are reset so that a repeated run on the same instance reports only its
		// own failures.
		badFiles = "";
		errors = "";
		final String actionName = mA.getString(R.string.import_from_sdcard);
		asyncAction = new AsyncActionZ(mA, AsyncActionZ.DialogProgressStyle.INDETERMINATE) {

			@Override
			public CharSequence getName() {
				return actionName;
			}

			@Override
			protected void longTask() {
				// An exception from one item is recorded and the loop moves on, so a failing item
				// does not stop the rest of the list.
				for (VideoInfo f : srcFiles) {
					try {
						pasteDFile(f, mDstDir);
					} catch (Exception e) {
						Log.e(TAG, "", e);
						errors += "\n\n" + e.getMessage();
					}
				}
			}

			@Override
			protected void success() throws Exception {
				// success is reached after the loop even when items failed, because those failures
				// are caught inside longTask. These two strings decide between a silent return and
				// the report dialog.
				if (StringUtil.isNullOrEmpty(errors) && StringUtil.isNullOrEmpty(badFiles)) {
					mA.launchIO();
				} else {
					String message = "";
					if (!StringUtil.isNullOrEmpty(badFiles)) {
						message += mA.getString(R.string.import_some_files_failed);
						// The count is the number of lines in badFiles; for example,
						// "a.mp3\nb.mp3" gives 2.
						message += " (" + mA.getString(R.string.total) + ": " + badFiles.split("\n").length + "):";
						message += "\n" + badFiles;
						message += "\n\n" + mA.getString(R.string.import_warn);
					}
					// Details are appended even when errors is empty, in which case the message
					// ends with the label alone.
					message += "\n\n" + mA.getString(R.string.details) + ": " + errors;

					DlgOkW dlgOk = new DlgOkW(mA);
					dlgOk.title(R.string.import_);
					dlgOk.message(message);

					dlgOk.ok(() -> mA.launchIO());
					dlgOk.show();
				}

			}
		};
		asyncAction.performAction();

	}

	private void pasteDFile(final VideoInfo srcFile, final DFile dstDir) throws Exception {
		L.d(TAG, srcFile.name);
		// Example: with 500 bytes free and a 500-byte item, the item is skipped with a message,
		// because equal size counts as not enough room.
		if (phone_storage_free <= srcFile.size) {
			errors += "\n\n" + mA.getString(R.string.file_size_exceeds_available_memory_import) + "\n" + srcFile.name;
			return;
		}
		// pass is the app's stored password and is used to encrypt the imported copy. The password
		// field is used only to read an encrypted source.
		String pass = SavePass.get_pass(this.mA);
		String fileName = mDFileUtil.getSafeFileName(dstDir.getFileId(), srcFile.name);
		try {
			DFile dstFile = null;
			// A random UUID name gives each item its own temp file, and the file is deleted after
			// the attempt whether or not the import succeeded.
			File encryptedFile = XIO.combine(FileUtil.getInternalTempDir(mA), EncrypterMy.getNewUUID());
			try {
				// A failure here is added to errors, and dstFile then stays null.
				dstFile = this.encryptionMode == EncryptionMode.ENCRYPTED
						? this._importEncrypted(srcFile, dstDir, fileName, encryptedFile, pass)
						: this._importPlain(srcFile, dstDir, fileName, encryptedFile, pass);
			} catch (Exception e) {
				Log.e(TAG, "", e);
				errors += "\n\n" + e.getMessage();
			}
			// A failure to delete the temp file is only logged, so it does not turn a finished
			// import into an error.
			try {
				XFile.delete(encryptedFile);
			} catch (Exception e) {
				Log.d(TAG, "", e);
			}
			// Only a created record reduces the free-space estimate and becomes the last clicked
			// entry, so a failed item leaves both unchanged.
			if (dstFile != null) {
				phone_storage_free -= srcFile.size;
				this.mA.setLastClickedEntry(dstFile);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
			try {
				XDir.delete(FileUtil.getInternalTempDir(mA));
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			}

			throw e;
		}
	}

	/**
	 * Decrypts the source with the entered password into a second temp file, then re-encrypts that
	 * file with pass into encryptedFile. It then creates and saves the record and copies
	 * encryptedFile into the record's storage file. The decrypted copy is kept until the finally
	 * block so a video thumbnail can be made from readable data.
	 */
	private DFile _importEncrypted(VideoInfo srcFile, final DFile dstDir, String fileName, File encryptedFile, String pass) throws Exception {
		File decryptedFile = new File(FileUtil.getInternalTempDir(mA), EncrypterMy.getNewUUID());
		try (InputStream in = mA.getContentResolver().openInputStream(srcFile.uri);
		        FileOutputStream fOut = new FileOutputStream(decryptedFile)) {
			EncrypterMy.decrypt(password, in, fOut);
			EncrypterMy.encryptF2F(pass, decryptedFile, encryptedFile);
		}
		DFile dstFile;
		try {
			dstFile = mDFileUtil.createFile(dstDir.getFileId(), fileName);
			dstFile.setLastModified(srcFile.date);

			mDFileUtil.save(dstFile);

			XFile.copy(encryptedFile, mDFileUtil.getFile(dstFile), true);
			// A thumbnail failure is logged and does not fail the import of the file itself.
			if (XFile.isVideo(dstFile.getName())) {
				try {
					File file = mDFileUtil.getFile(dstFile);
					String path = file.getAbsolutePath();
					ThumbnailCache.cacheThumbnail(mA, path, decryptedFile);
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		} finally {
			XFile.delete(decryptedFile);
		}
		return dstFile;
	}

	/**
	 * Encrypts the source stream with pass straight into encryptedFile, so no plaintext copy is
	 * written. For this reason the video thumbnail is taken from the source uri rather than from a
	 * file.
	 */
	private DFile _importPlain(VideoInfo srcFile, final DFile dstDir, String fileName, File encryptedFile, String pass) throws Exception {

		try (InputStream in = mA.getContentResolver().openInputStream(srcFile.uri);
		        FileOutputStream fOut = new FileOutputStream(encryptedFile);) {
			EncrypterMy.encrypt(pass, in, fOut);
		}
		// The try-with-resources has closed both streams by this point, so encryptedFile is fully
		// written before it is copied.
		DFile dstFile = mDFileUtil.createFile(dstDir.getFileId(), fileName);
		dstFile.setLastModified(srcFile.date);

		mDFileUtil.save(dstFile);

		XFile.copy(encryptedFile, mDFileUtil.getFile(dstFile), true);
		if (XFile.isVideo(dstFile.getName())) {
			try {
				File file = mDFileUtil.getFile(dstFile);
				String path = file.getAbsolutePath();
				ThumbnailCache.cacheThumbnail(mA, path, srcFile.uri);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return dstFile;
	}

	@Override
	public CharSequence getName() {
		return this.mA.getString(R.string.import_from_sdcard);
	}

	@Override
	public int getIcon() {
		return R.drawable.download;
	}

}
