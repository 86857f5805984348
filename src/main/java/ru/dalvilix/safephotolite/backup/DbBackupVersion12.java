/*
 * Creates and restores a version-12 backup made of two files in the external app files directory:
 * backupf1 holds a JSON BackupContainer, and backupf2 holds the app's SQLite database run through
 * CryptoSwitcher with the password. Both directions stage the plain database in the internal temp
 * directory. Both also close the shared DatabaseDaoFactory database around the file copy and
 * reopen it afterwards. VersionSwitch forwards both of its calls here.
 */
package ru.dalvilix.safephotolite.backup;

import android.util.Log;

import com.vs.crypt.CryptoSwitcher;

import java.io.File;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.converters.JsonConverter;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

class DbBackupVersion12 {
    /**
     * Log lines from this class appear under VersionSwitch's tag.
     */
    private static final String TAG = VersionSwitch.class.getSimpleName();

    static void restore(VersionSwitch.Args args) throws Exception {
        L.d(TAG, "restore: ");
        L.d(TAG, "    password", "***");
        L.d(TAG, "    1. Restore DB: ");
        // The live database path is built under the internal app data directory as
        // data/<package>/databases/safephotolite.sqlite3.
        File currentDBFile = XIO.combine(XIO.getInternalStorageAppDataDirectory(), "data", args.context.getPackageName(), "databases", "safephotolite.sqlite3");
        File tempDBFile = new File(FileUtil.getInternalTempDir(args.context), "backupf2");
        File backupDBFile = XIO.combine(FileUtil.getExternalAppFilesDir(args.context), "backupf2");

        L.d(TAG, "    currentDBFile.canWrite()", currentDBFile.canWrite());
        L.d(TAG, "    backupDBFile.exists()", backupDBFile.exists());
        L.d(TAG, "    currentDBFile", currentDBFile.getAbsolutePath());
        L.d(TAG, "    tempDBFile", tempDBFile.getAbsolutePath());
        L.d(TAG, "    backupDBFile", backupDBFile.getAbsolutePath());
        Log.d(TAG, "restore: decrypt db file");
        // This step runs before the database is closed, so if it throws, the live database has
        // been neither closed nor replaced.
        CryptoSwitcher.decryptF2F(args.password, backupDBFile, tempDBFile);
        // Closes the shared handle before its file is overwritten, and reopenDatabase then points
        // the DAO layer at the replaced file.
        DatabaseDaoFactory.getInstance(args.context).database.close();
        Log.d(TAG, "restore: copy db file (replace old one)");
        XFile.copy(tempDBFile, currentDBFile, true);
        DatabaseDaoFactory.getInstance(args.context).reOpenDatabase();

        // Cleanup runs only after the database has been replaced. Each delete has its own try
        // block, so a failure is only logged, the remaining deletes still run, and the restore
        // does not fail.
        try {
            File backupContainerFile = XIO.combine(FileUtil.getExternalAppFilesDir(args.context), "backupf1");
            Log.d(TAG, "restore: delete backupContainerFile");
            XFile.delete(backupContainerFile);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        try {
            Log.d(TAG, "restore: delete backupDBFile");
            XFile.delete(backupDBFile);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        try {
            Log.d(TAG, "restore: delete tempDBFile");
            XFile.delete(tempDBFile);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        Log.d(TAG, "restore: completed");
    }

    static void backup(VersionSwitch.Args args) throws Exception {
        L.d(TAG, "backup");
        long currentTime = System.currentTimeMillis();
        File currentBackupDir = FileUtil.getExternalAppFilesDir(args.context);
        XDir.create(currentBackupDir);
        Log.d(TAG, "backup: currentBackupDir" + currentBackupDir.getAbsolutePath());


        Log.d(TAG, "Write 1st file { version, type, isEncrypted, date, comment,... }");
        // The container is written before the database. type and isEncrypted come from Args, where
        // they are always HAND and true.
        BackupContainer bc = new BackupContainer();
        bc.version = "12";
        bc.type = args.type();
        bc.isEncrypted = args.isEncrypted();
        bc.date = currentTime;
        bc.comment = args.comment;

        String filePath = XIO.combine(currentBackupDir, "backupf1").getAbsolutePath();
        File backupContainerFile = new File(filePath);
        // Any earlier container file is removed before the new JSON is written.
        XFile.delete(backupContainerFile);
        String json = new JsonConverter(true).encode(bc);
        XFile.writeString(new File(filePath), json);
        Log.d(TAG, "Write 1st file completed");


        Log.d(TAG, "backup: backup db file");
        // Writability is checked only after backupf1 has been written, so throwing here leaves the
        // new container beside whatever backupf2 was there before.
        if (!currentBackupDir.canWrite()) {
            throw new Exception(
                    args.context.getString(R.string.can_not_write_to) + " " + FileUtil.getExternalBackupDir(args.context));
        }

        File currentDBFile =
                XIO.combine(XIO.getInternalStorageAppDataDirectory(), "data", args.context.getPackageName(), "databases", "safephotolite.sqlite3");
        File tempDBFile = new File(FileUtil.getInternalTempDir(args.context), "backupf2");
        File backupDBFile = XIO.combine(currentBackupDir, "backupf2");

        L.d(TAG, "currentDB", currentDBFile.getAbsolutePath());
        L.d(TAG, "tempDB", tempDBFile.getAbsolutePath());
        L.d(TAG, "backupDB", backupDBFile.getAbsolutePath());
        // The old encrypted copy is deleted first. The live file is copied while the database is
        // closed, and encryption afterwards reads only the temp copy, so the reopened database is
        // not touched by it.
        XFile.delete(backupDBFile);
        DatabaseDaoFactory.getInstance(args.context).database.close();
        XFile.copy(currentDBFile, tempDBFile, true);
        DatabaseDaoFactory.getInstance(args.context).reOpenDatabase();
        Log.d(TAG, "backup: encrypt db file");
        CryptoSwitcher.encryptF2F(args.password, tempDBFile, backupDBFile);
        Log.d(TAG, "backup: backup db file completed");
        Log.d(TAG, "backup: completed");
    }

}
