/*
 * Routes backup and restore to the version-12 implementation, which receives the password, comment
 * and Context through Args.
 */
package ru.dalvilix.safephotolite.backup;

import android.content.Context;

import ru.dalvilix.safephotolite.util.L;

class VersionSwitch {
    private static final String TAG = VersionSwitch.class.getSimpleName();


    public static void backup(Args args) throws Exception {
        L.d(TAG, "backup");
        DbBackupVersion12.backup(args);
    }

    public static void restore(Args args) throws Exception {
        L.d(TAG, "restore");
        DbBackupVersion12.restore(args);
    }

    /**
     * comment defaults to an empty string rather than null. type() and isEncrypted() are fixed at
     * HAND and true for every backup.
     */
    public static class Args {
        public String password;
        public String comment = "";
        public Context context;

        public Args(Context context) {
            this.context = context;
        }

        public BackupContainer.Type type() {
            return BackupContainer.Type.HAND;
        }

        public boolean isEncrypted() {
            return true;
        }

    }


}
