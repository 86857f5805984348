/*
 * Resolves and creates the app's directory layout on external and internal storage.
 * getExternalAppDir is the root for all external folders: it reads the saved storage path from
 * AppPrefs, or picks and saves the first writable external storage. Each external folder getter
 * combines a fixed name with that root. Internal folders sit under the app's internal files
 * directory, and each getter calls XDir.create on its directory before returning it.
 */
package ru.dalvilix.safephotolite;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XIO;

public class FileUtil {
    private static final String TAG = "FileUtil";

    public static final String DIR_FILES = "files";
    private static final String DIR_EXPORT_PLAIN = "export_plain";
    private static final String DIR_EXPORT_ENCRYPTED = "export_encrypted";
    private static final String DIR_THUMBNAIL_CACHE = "icon_cache";
    private static final String DIR_TEMP = "temp";
    public static final String DIR_BACKUP = "backup";
    private static final String DIR_TEMP_DECRYPTED_PHOTO = "decrypted_photo";
    public static final String DIR_BACKUP_PREFIX = "safephoto";
    public static final String BACKUP_FILE_1_FULL_NAME = "backupf1";
    public static final String BACKUP_FILE_2_FULL_NAME = "backupf2";


    private static final String DIR_BAD_IMPORT_FILES = "bad";


    /**
     * Example: with root <storage> and subPath "backup", this returns <storage>/backup after
     * creating it.
     */
    private static File combineToAppStorageDir(Context context, String subPath) throws Exception {
        File result = XIO.combine(getExternalAppDir(context), subPath);
        XDir.create(result);
        return result;
    }

    public static File getExternalAppDir(Context context) throws Exception {
        AppPrefs appPrefs = new AppPrefs(context);
        String path = appPrefs.get_storage_path();

        // The chosen path is saved, so later calls keep using the same storage even when other
        // storages become writable.
        if (StringUtil.isNullOrEmpty(path)) {
            // No saved path yet: take the first writable external storage and remember it
            List<File> storage = XIO.getExternalStorageList_WritableOnly(context);
            // Throws with a localized message when no writable external storage exists.
            if (storage.size() == 0)
                throw new Exception(context.getString(R.string.can_not_access_any_storage));
            else {
                path = storage.get(0).getAbsolutePath();
                appPrefs.set_storage_path(path);
            }
        }

        File temp = new File(path);

        XDir.create(temp);

        return temp;
    }

    public static File getExternalAppFilesDir(Context context) throws Exception {
        return combineToAppStorageDir(context, DIR_FILES);
    }

    public static File getExternalBackupDir(Context context) throws Exception {
        return combineToAppStorageDir(context, DIR_BACKUP);
    }

    public static File getExternalExportDirForPlain(Context context) throws Exception {
        return combineToAppStorageDir(context, DIR_EXPORT_PLAIN);
    }

    public static File getExternalExportDirForEncrypted(Context context) throws Exception {
        return combineToAppStorageDir(context, DIR_EXPORT_ENCRYPTED);
    }

    public static File getExternalTempDir(Context context) throws Exception {
        return combineToAppStorageDir(context, DIR_TEMP);
    }

    // internal
    public static File getInternalTempDir(Context context) throws Exception {
        File temp = XIO.getInternalStorageAppFilesDir(context);
        temp = XIO.combine(temp, DIR_TEMP);
        XDir.create(temp);

        return temp;
    }

    public static File getInternalThumbnailCacheDir(Context context) throws Exception {
        File temp = XIO.getInternalStorageAppFilesDir(context);
        temp = XIO.combine(temp,DIR_THUMBNAIL_CACHE);
        XDir.create(temp);

        return temp;
    }

    public static File getInternalTempDecryptedPhotoDIR(Context context) throws Exception {
        // Built through getInternalTempDir so the parent temp folder exists before its
        // decrypted_photo child is created.
        File res = XIO.combine(getInternalTempDir(context), DIR_TEMP_DECRYPTED_PHOTO);
        XDir.create(res);

        return res;
    }

    public static void createExternalDirectoriesTree_AndCleanTempDir(final Context context) throws Exception {
        L.d(TAG, "createExternalDirectoriesTree: ");
        getExternalBackupDir(context);
        getExternalExportDirForEncrypted(context);
        getExternalExportDirForPlain(context);
        // Backup and export folders are only made to exist; only the external temp folder has its
        // contents cleaned.
        XDir.clean(getExternalTempDir(context));
    }


    public static File clearInternalTempDecryptedPhotoDIR(Context context) throws Exception {
        Log.d(TAG, "clearInternalTempDecryptedPhotoDIR: ");

        File result = getInternalTempDecryptedPhotoDIR(context);
        // Deleting and then recreating the folder hands back an empty decrypted_photo directory,
        // with any decrypted files left behind removed.
        XDir.delete(result);
        XDir.create(result);

        return result;
    }


}
