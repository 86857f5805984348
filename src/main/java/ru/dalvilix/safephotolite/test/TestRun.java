/*
 * Holds test routines that are run by hand, each a static method taking the calling Activity. The
 * routines cover several areas: reading image bounds from a picked file, a CryptoSwitcher encrypt
 * and decrypt round trip, copying the SQLite database to and from the temp and backup directories,
 * AsyncActionZ tasks that succeed, fail or report progress, and storage directory checks. The
 * routines share no state beyond TAG and do not call one another. Several do their work in
 * DlgChooseFile callbacks, so that work happens after the method returns. The decrypting import
 * reads the file that the encrypted export writes, so the export must run first under the same
 * saved password.
 */
package ru.dalvilix.safephotolite.test;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.Memory;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ.DialogProgressStyle;
import ru.dalvilix.safephotolite.util.dialog.DlgChooseFile;
import ru.dalvilix.safephotolite.util.dialog.DlgChooseFile.IResult;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.image.ImageUtil;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

/**
 * Every member except startTestActivity is static, so no instance is needed to run the routines.
 */
public class TestRun {
	/**
	 * Passed as the first argument to every L call in this class.
	 */
	private static final String TAG = "TestRun";

	/**
	 * Shows the raw value from Memory.phone_storage_free() as a plain number string, with no unit
	 * or formatting.
	 */
	private static void _18_internal_memory_free_size(final Activity activity) throws Exception { // NO_UCD
		new DlgOkW(activity)
				.message(String.valueOf(Memory.phone_storage_free()))
				.show();
	}

	/**
	 * Passes the string under the extra key "image", the same key _14_image_view_big_size uses
	 * with TestImageView2Activity.
	 */
	private void startTestActivity(final Activity activity, String image) {
		L.d(TAG, "startTestActivity: ", image);
		final Intent startTestActivity = new Intent(activity,
				TestImageView2Activity.class);
		startTestActivity.putExtra("image", image);
		activity.startActivity(startTestActivity);
	}

	/**
	 * Lets the user pick a file, starting at the external storage root. It then keeps doubling the
	 * sample size and decoding only the bounds until the size it computes is at or below the
	 * limit.
	 */
	private static void _17_image_insample_size_2(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_16_image_insample_size_2 1");
		new DlgChooseFile(activity, XIO.getExternalStorageDirectory()
				.getAbsolutePath(), new IResult() {
			@Override
			public void onChooseFile(File selectedFile) {
				try {
					L.d(TAG, "onChooseFile: selectedFile: "
							+ selectedFile.getAbsolutePath());
					L.d(TAG, "inFile.length", selectedFile.length());

					// On entry this holds the file length in bytes. Each loop pass replaces it
					// with a pixel count from the decoded bounds.
					long currentSize = selectedFile.length();
					// The limit is the first entry of getMaxTextureSize() times 1000. For a first
					// entry of 4096 the limit is 4,096,000.
					int maxSize = ImageUtil.getMaxTextureSize()[0] * 1000;
					L.d(TAG, "MaxTextureSize: ", maxSize);
					// Starts at 1 so that the first pass requests 2. If the file length is already
					// within the limit, the loop never runs and nothing is decoded.
					int inSampleSize = 1;
					while (maxSize < currentSize) {

						final Options options = new Options();
						// Bounds-only decoding fills outWidth and outHeight without allocating
						// pixels, so each pass stays cheap even for a large image.
						options.inJustDecodeBounds = true;
						// The value is doubled before the decode and stored in options, giving 2,
						// 4, 8 on successive passes.
						options.inSampleSize = inSampleSize *= 2;

						BitmapFactory.decodeFile(selectedFile.getAbsolutePath(), options);

						// Each pass doubles inSampleSize: the first gives half of each side, so a
						// 4000x3000 image yields 2000x1500 = 3,000,000 pixels, the next a quarter.
						currentSize = options.outWidth * options.outHeight;
						L.d(TAG, "currentSize: ", currentSize);
					}

				} catch (Exception e) {
					// Failures from reading or decoding stop here and go to L.e with TAG instead
					// of escaping the dialog callback.
					L.e(TAG, e);
				}

			}
		}).show();
	}

	/**
	 * Reads the chosen file fully into memory and decodes only its bounds from the bytes. It
	 * reports the pixel count next to the first texture-size entry.
	 */
	private static void _16_image_insample_size_1(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_16_image_insample_size_1 1");
		new DlgChooseFile(activity, XIO.getExternalStorageDirectory()
				.getAbsolutePath(), new IResult() {
			@Override
			public void onChooseFile(File selectedFile) {
				try {
					L.d(TAG, "onChooseFile: selectedFile: "
							+ selectedFile.getAbsolutePath());
					L.d(TAG, "inFile.length", selectedFile.length());

					final Options options = new Options();
					options.inJustDecodeBounds = true;

					// The whole file is held in a byte array, so memory use equals the file
					// length. decodeByteArray needs the bytes in memory, unlike decodeFile, which
					// reads the path itself.
					byte[] bytes = XFile.readAllBytes(selectedFile);
					L.d(TAG, "bytes.length", bytes.length);

					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

					// A 4000x3000 image gives 12,000,000. The int product overflows only above
					// about 2.1 billion pixels.
					int currentSize = options.outWidth * options.outHeight;

					L.d(TAG, "currentSize: ", currentSize);
					L.d(TAG, "MaxTextureSize: ",
							ImageUtil.getMaxTextureSize()[0]);
				} catch (Exception e) {
					L.e(TAG, e);
				}

			}
		}).show();
	}

	/**
	 * Runs an AsyncActionZ task under an indeterminate dialog; the task sleeps five seconds and
	 * then throws. Only longTask and success are overridden, so failure handling is whatever
	 * AsyncActionZ itself provides.
	 */
	private static void _15_async_action_on_fail(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_15_async_action_on_fail 1");
		new AsyncActionZ(activity, DialogProgressStyle.INDETERMINATE) {
			@Override
			protected void longTask() throws Exception {
				L.d(TAG, "longTask 1");
				Thread.sleep(5000);
				throw new Exception("longTask throw");
			}

			@Override
			protected void success() throws Exception {
				L.d(TAG, "success");
				new DlgOkW(activity).title(R.string.success).show();
			}

		}.performAction();

		L.d(TAG, "_15_async_action_on_fail 2");
	}

	/**
	 * Does the same launch as startTestActivity, but statically and with a fixed string under the
	 * "image" extra.
	 */
	private static void _14_image_view_big_size(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_14_image_view_big_size");
		final Intent startTestActivity = new Intent(activity,
				TestImageView2Activity.class);
		startTestActivity.putExtra("image", "from _14_image_view_big_size()");
		activity.startActivity(startTestActivity);
	}

	/**
	 * Queries five storage locations in turn. For each one it passes L.d whether the result is
	 * null and, when it is not, its absolute path, or for the media dirs the array length.
	 */
	private static void _13_get_all_external_files_storages(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_13_get_all_external_files_storages");

		{
			// getExternalFilesDir(null) returns the app's top-level external files directory, or
			// null when shared storage is unavailable.
			final File externalFilesDir = activity.getExternalFilesDir(null);
			L.d(TAG, externalFilesDir == null);
			if (externalFilesDir != null)
				L.d(TAG, externalFilesDir.getAbsolutePath());
		}

		{
			final File externalFilesDir = activity.getExternalCacheDir();
			L.d(TAG, externalFilesDir == null);
			if (externalFilesDir != null)
				L.d(TAG, externalFilesDir.getAbsolutePath());
		}

		{
			// Starts as an empty array, so below API 21, where getExternalMediaDirs does not
			// exist, the block reports length 0 rather than null.
			File[] mediaDirs = new File[0];
			if (Build.VERSION.SDK_INT >= 21)
				mediaDirs = activity.getExternalMediaDirs();
			L.d(TAG, mediaDirs == null);
			if (mediaDirs != null)
				L.d(TAG, mediaDirs.length);
		}

		{
			final File externalFilesDir = Environment.getRootDirectory();
			L.d(TAG, externalFilesDir == null);
			if (externalFilesDir != null)
				L.d(TAG, externalFilesDir.getAbsolutePath());
		}

		{
			final File externalFilesDir = Environment.getExternalStorageDirectory();
			L.d(TAG, externalFilesDir == null);
			if (externalFilesDir != null)
				L.d(TAG, externalFilesDir.getAbsolutePath());
		}

	}

	/**
	 * Creates a directory named "sssss" under the external storage root first. It then passes each
	 * writable external volume's absolute path to L.d.
	 */
	private static void _12_get_all_external_files_storages(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_12_get_all_external_files_storages");
		XDir.create(XIO.combine(XIO.getExternalStorageDirectory(), "sssss"));

		for (File externalVolume : XIO
				.getExternalStorageList_WritableOnly(activity)) {
			L.d(TAG, externalVolume.getAbsolutePath());
		}
	}

	/**
	 * Finds the activities that can handle an image-capture intent and reads each one's package
	 * name.
	 */
	@SuppressWarnings("unused")
	private static void _11_test_camera(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_11_test_camera");

		final Intent accessApplicationInterface = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// MATCH_DEFAULT_ONLY keeps only activities whose filters include CATEGORY_DEFAULT, which
		// are the ones startActivity could choose for this intent.
		final List<ResolveInfo> activities = activity.getPackageManager()
				.queryIntentActivities(accessApplicationInterface,
						PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : activities) {
			String packageName = ri.activityInfo.packageName;
		}
	}

	/**
	 * Lets the user pick a file and offers it to other apps through a share chooser as a JPEG
	 * image stream.
	 */
	@SuppressWarnings("unused")
	private static void _10_share_internal_file(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_10_share_internal_file");

		new DlgChooseFile(activity, XIO.getExternalStorageDirectory()
				.getAbsolutePath(), new IResult() {
			@Override
			public void onChooseFile(File selectedFile) {
				try {
					L.d(TAG, "onChooseFile: selectedFile: "
							+ selectedFile.getAbsolutePath());

					// Uri.fromFile builds a file-scheme URI whose getPath equals the file's
					// absolute path; the next two calls pass both forms to L.d.
					Uri uri = Uri.fromFile(selectedFile);

					L.d(TAG, "onChooseFile: uri.toString: "
							+ uri.toString());
					L.d(TAG, "onChooseFile: uri.getPath: "
							+ uri.getPath());

					Intent i = new Intent(Intent.ACTION_SEND);
					// The MIME type is fixed at image/jpeg whatever the chosen file holds, so only
					// receivers that accept JPEG images are listed.
					i.setType("image/jpeg");

					i.putExtra(Intent.EXTRA_STREAM, uri);

					// createChooser makes the system show the app picker every time, titled "Share
					// Image", instead of using a remembered default.
					activity.startActivity(Intent.createChooser(i, "Share Image"));
				} catch (Exception e) {
					L.e(TAG, e);
				}

			}
		}).show();

	}

	/**
	 * Follows the same steps as _10_share_internal_file: pick a file, wrap it in a file URI, and
	 * send it as image/jpeg through a chooser.
	 */
	private static void _9_share_external_file(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_9_share_external_file");

		new DlgChooseFile(activity, XIO.getExternalStorageDirectory()
				.getAbsolutePath(), new IResult() {
			@Override
			public void onChooseFile(File selectedFile) {
				try {
					L.d(TAG, "onChooseFile: selectedFile: "
							+ selectedFile.getAbsolutePath());

					Uri uri = Uri.fromFile(selectedFile);

					L.d(TAG, "onChooseFile: uri.toString: "
							+ uri.toString());
					L.d(TAG, "onChooseFile: uri.getPath: "
							+ uri.getPath());

					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("image/jpeg");

					i.putExtra(Intent.EXTRA_STREAM, uri);

					activity.startActivity(Intent.createChooser(i, "Share Image"));
				} catch (Exception e) {
					L.e(TAG, e);
				}

			}
		}).show();

	}

	/**
	 * Checks a series of directories, some given as fixed paths and some taken from FileUtil. For
	 * each it passes L.d the path, existence, directory and file status, and read and write
	 * access.
	 */
	private static void _8_XDir_can_not_see_dir(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_8_XDir_can_not_see_dir");

		{
			File backup = new File("/storage/MicroSD/Android/data/ru.dalvilix.safephotolite/backup");
			L.d(TAG, backup.getAbsolutePath());
			// exists, isDirectory, isFile and the can checks return false rather than throwing
			// when the path is missing or not accessible.
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}

		{
			File backup = new File("/storage/MicroSD/Android/data/ru.dalvilix.safephotolite/files");
			L.d(TAG, backup.getAbsolutePath());
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}

		{
			File backup = new File("/storage/MicroSD/Android/data/ru.dalvilix.safephotolite/export_encrypted");
			L.d(TAG, backup.getAbsolutePath());
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}

		{
			File backup = new File("/storage/MicroSD/Android/data/ru.dalvilix.safephotolite/export_plain");
			L.d(TAG, backup.getAbsolutePath());
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}

		{
			File backup = FileUtil.getExternalExportDirForPlain(activity);
			L.d(TAG, backup.getAbsolutePath());
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}

		{
			File backup = FileUtil.getExternalExportDirForEncrypted(activity);
			L.d(TAG, backup.getAbsolutePath());
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}

		{
			File backup = FileUtil.getExternalBackupDir(activity);
			L.d(TAG, backup.getAbsolutePath());
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}

		{
			File backup = new File("/storage/MicroSD/Android/data/ru.dalvilix.safephotolite/backup");
			L.d(TAG, backup.getAbsolutePath());
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}

		{
			File backup = new File("/storage/MicroSD/Android/data/ru.dalvilix.safephotolite/export_encrypted");
			L.d(TAG, backup.getAbsolutePath());
			L.d(TAG, backup.exists());
			L.d(TAG, backup.isDirectory());
			L.d(TAG, backup.isFile());
			L.d(TAG, backup.canRead());
			L.d(TAG, backup.canWrite());
		}
	}

	/**
	 * Lets the user pick a file, with the dialog given a null start path. It runs a CryptoSwitcher
	 * round trip with a fixed string literal in the same argument slot that _5 fills from
	 * SavePass.get_pass.
	 */
	private static void _3(final Activity activity) { // NO_UCD
		L.d(TAG, "_3");
		new DlgChooseFile(activity, null, new IResult() {
			@Override
			public void onChooseFile(File selectedFile) {
				try {
					L.d(TAG, selectedFile.getAbsolutePath());

					// Both outputs go into the chosen file's own folder under fixed names, so that
					// folder must be writable.
					File encrypted = new File(selectedFile.getParentFile(), "encrypted.jpg");
					L.d(TAG, encrypted.getAbsolutePath());
					CryptoSwitcher.encryptF2F("73", selectedFile, encrypted);

					File decrypted = new File(selectedFile.getParentFile(), "decrypted.jpg");
					L.d(TAG, decrypted.getAbsolutePath());
					// Decrypts the file just written using the same string, so a working round
					// trip leaves decrypted.jpg byte-identical to the chosen file.
					CryptoSwitcher.decryptF2F("73", encrypted, decrypted);

					L.d(TAG, "_3", "end");
				} catch (Exception e) {
					L.e(TAG, e);
				}

			}
		}).show();

	}

	/**
	 * Copies the app database file into the internal temp directory with FileChannel.transferFrom.
	 * It does so only when the external storage root reports it is writable and the database file
	 * exists.
	 */
	private static void _4_exportDB_toExternal(Activity activity) throws Exception {
		L.d(TAG, "_4");
		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();
		FileChannel src = null;
		FileChannel dst = null;

		if (sd.canWrite()) {
			String packageName = activity.getPackageName();
			String dbName = "safephotolite.sqlite3";
			// Combined with getDataDirectory this gives
			// <data>/data/<package>/databases/safephotolite.sqlite3. java.io.File collapses the
			// doubled slashes when it normalises the path.
			String currentDBPath = "//data//" + packageName + "//databases//" + dbName;
			String backupDBPath = dbName;
			File currentDB = new File(data, currentDBPath);
			// The copy goes to the app's private temp directory under the same file name as the
			// database.
			File backupDB = new File(FileUtil.getInternalTempDir(activity), backupDBPath);

			L.d(TAG, "packageName", packageName);
			L.d(TAG, "dbName", dbName);
			L.d(TAG, "currentDB", currentDB.getAbsolutePath());
			L.d(TAG, "backupDB", backupDB.getAbsolutePath());

			if (currentDB.exists()) {
				// src is opened outside the try, so if opening it throws there is nothing to
				// close. Once it is open, the finally closes it even if the output stream fails to
				// open.
				src = new FileInputStream(currentDB).getChannel();
				try {
					dst = new FileOutputStream(backupDB).getChannel();
					// FileOutputStream without append truncates any existing copy first, and the
					// transfer then requests src.size() bytes starting at position 0.
					dst.transferFrom(src, 0, src.size());
				} finally {
					src.close();
					if (dst != null)
						dst.close();
				}
			}
		}
	}

	/**
	 * Copies the live database into the temp directory first. It then encrypts that copy into the
	 * external backup directory using the saved password from SavePass.
	 */
	private static void _5_exportDB_Encrypted_toExternal(Activity activity) throws Exception {
		L.d(TAG, "_5");
		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();

		if (sd.canWrite()) {
			String packageName = activity.getPackageName();
			String dbName = "safephotolite.sqlite3";
			String currentDBPath = "//data//" + packageName + "//databases//" + dbName;
			File currentDB = new File(data, currentDBPath);
			File tempDB = new File(FileUtil.getInternalTempDir(activity), dbName);
			File backupDB = new File(FileUtil.getExternalBackupDir(activity), dbName);

			L.d(TAG, "packageName", packageName);
			L.d(TAG, "dbName", dbName);
			L.d(TAG, "currentDB", currentDB.getAbsolutePath());
			L.d(TAG, "tempDB", tempDB.getAbsolutePath());
			L.d(TAG, "backupDB", backupDB.getAbsolutePath());

			XFile.copy(currentDB, tempDB, true);
			// The import below decrypts with the same SavePass.get_pass call, so the export and
			// the import must run under the same saved password.
			CryptoSwitcher.encryptF2F(SavePass.get_pass(activity), tempDB, backupDB);
		}
	}

	/**
	 * Reverses the encrypted export. It decrypts the backup into the temp directory, closes the
	 * database helper, copies the temp file over the live database, then opens a writable database
	 * and closes it again.
	 */
	private static void _5_importDB_WithDecryption(Activity activity) throws Exception {
		L.d(TAG, "_5_importDB_WithDecryption");
		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();

		String packageName = activity.getPackageName();
		String dbName = "safephotolite.sqlite3";
		String currentDBPath = "//data//" + packageName + "//databases//" + dbName;
		File currentDB = new File(data, currentDBPath);
		File tempDB = new File(FileUtil.getInternalTempDir(activity), dbName);
		File backupDB = new File(FileUtil.getExternalBackupDir(activity), dbName);

		L.d(TAG, "packageName", packageName);
		L.d(TAG, "dbName", dbName);
		L.d(TAG, "currentDB", currentDB.getAbsolutePath());
		L.d(TAG, "tempDB", tempDB.getAbsolutePath());
		L.d(TAG, "backupDB", backupDB.getAbsolutePath());

		// Decryption runs before the helper is closed, so if it throws, the exception leaves this
		// method with the live database still untouched.
		CryptoSwitcher.decryptF2F(SavePass.get_pass(activity), backupDB, tempDB);
		// The helper is closed before the copy so that no connection it holds keeps using the file
		// being replaced.
		DatabaseDaoFactory.getInstance(activity).getSafeNoteLiteDatabaseHelper().close();
		XFile.copy(tempDB, currentDB, true);
		// Asking for a writable database after the copy makes the helper open the replaced file;
		// the connection is closed right away.
		SQLiteDatabase writableDatabase = DatabaseDaoFactory.getInstance(activity).getSafeNoteLiteDatabaseHelper().getWritableDatabase();
		writableDatabase.close();
	}

	/**
	 * Runs a task that sleeps 15 seconds under an indeterminate dialog. Its success and fail
	 * overrides report the outcome in an OK dialog, and getName supplies the task label.
	 */
	private static void _6_testAsyncAction(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_6_testAsyncAction");

		AsyncActionZ asyncAction = new AsyncActionZ(activity,
				DialogProgressStyle.INDETERMINATE) {
			@Override
			protected void longTask() throws Exception {
				Thread.sleep(15000);
			}

			@Override
			protected void success() throws Exception {
				new DlgOkW(activity).title("_6_testAsyncAction")
						.message("success").show();
			}

			@Override
			protected void fail(Exception e) throws Exception {
				new DlgOkW(activity).title("_6_testAsyncAction")
						.message("fail\n\n" + e.toString()).show();
			}

			@Override
			public CharSequence getName() {
				return "_6_testAsyncAction...";
			}
		};
		asyncAction.performAction();
	}

	/**
	 * Has the same structure as _6_testAsyncAction, but longTask throws after its 15-second sleep
	 * instead of returning.
	 */
	private static void _6_testAsyncAction_fail(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_6_testAsyncAction_fail");

		AsyncActionZ asyncAction = new AsyncActionZ(activity,
				DialogProgressStyle.INDETERMINATE) {
			@Override
			protected void longTask() throws Exception {
				Thread.sleep(15000);
				throw new Exception("longTask throw test");
			}

			@Override
			protected void success() throws Exception {
				new DlgOkW(activity).title("_6_testAsyncAction_fail")
						.message("success").show();
			}

			@Override
			protected void fail(Exception e) throws Exception {
				new DlgOkW(activity).title("_6_testAsyncAction")
						.message("fail\n\n" + e.toString()).show();
			}

			@Override
			public CharSequence getName() {
				return "_6_testAsyncAction...";
			}
		};
		asyncAction.performAction();
	}

	/**
	 * Uses the determinate dialog style. After a 10-second wait, longTask reports progress once
	 * per second for 25 steps, so the whole task takes about 35 seconds.
	 */
	private static void _6_testAsyncAction_progress(final Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_6_testAsyncAction_progress");

		AsyncActionZ asyncAction = new AsyncActionZ(activity,
				DialogProgressStyle.NOT_INDETERMINATE) {
			@Override
			protected void longTask() throws Exception {
				Thread.sleep(10000);
				for (int i = 0; i < 25; i++) {
					// The loop ends at i = 24, so the last call is setProgress(24, 25) and it
					// never reports 25 of 25.
					setProgress(i, 25);
					Thread.sleep(1000);
				}
			}

			@Override
			protected void success() throws Exception {
				new DlgOkW(activity).title("_6_testAsyncAction_progress")
						.message("success").show();
			}

			@Override
			protected void fail(Exception e) throws Exception {
				new DlgOkW(activity).title("_6_testAsyncAction_progress")
						.message("fail\n\n" + e.toString()).show();
			}

			@Override
			public CharSequence getName() {
				return "_6_testAsyncAction_progress...";
			}
		};
		asyncAction.performAction();
	}

	/**
	 * Gets the writable external storage list from XIO and joins its entries with a blank-line
	 * separator for a single L.d call.
	 */
	private static void _7_xio_getExternalStorageList_WritableOnly(Activity activity) throws Exception { // NO_UCD
		L.d(TAG, "_7_xio_getExternalStorageList_WritableOnly");
		List<File> externalStorageList_WritableOnly = XIO.getExternalStorageList_WritableOnly(activity);
		L.d(TAG, CollectionsUtil.join(externalStorageList_WritableOnly, "\n\n"));
	}

	/**
	 * The only public method, and its body is empty, so callers outside the class cannot reach any
	 * of the routines above through it.
	 */
	public static void _0(@SuppressWarnings("unused") final Activity activity) {
	}
}
