/*
 * Reports free, used and total bytes for the internal data partition and for primary external
 * storage. Each call builds a fresh StatFs on that path, so results reflect the moment of the
 * call. Every value is a block count times the block size, and no state is shared between methods.
 */
package ru.dalvilix.safephotolite.util.io;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class Memory {

    public static long phone_storage_free() {
        final StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }

    public static long phone_storage_used() {
        final StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        // API 18 added the long getters; older releases fall through to the int getters below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Used space is occupied blocks times block size, e.g. (1000 − 400) × 4096 = 2,457,600
            // bytes.
            return (fs.getBlockCountLong() - fs.getAvailableBlocksLong()) * fs.getBlockSizeLong();
        } else {
            // The subtraction runs in int, then the cast makes the multiplication long, so large
            // partitions don't overflow 32 bits.
            return (long) (fs.getBlockCount() - fs.getAvailableBlocks()) * fs.getBlockSize();
        }
    }

    public static long phone_storage_total() {
        final StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return fs.getBlockCountLong() * fs.getBlockSizeLong();
        } else {
            return ((long) fs.getBlockCount()) * (fs.getBlockSize());
        }
    }

    /**
     * The same arithmetic as the phone methods, applied to the primary external storage directory.
     */
    public static long sd_card_free() {
        final StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        } else {
            return (long) fs.getAvailableBlocks() * fs.getBlockSize();
        }
    }

    public static long sd_card_used() {
        final StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (fs.getBlockCountLong() - fs.getAvailableBlocksLong()) * fs.getBlockSizeLong();
        } else {
            return (long) (fs.getBlockCount() - fs.getAvailableBlocks()) * fs.getBlockSize();
        }
    }

    public static long sd_card_total() {
        final StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return fs.getBlockCountLong() * fs.getBlockSizeLong();
        } else {
            return ((long) fs.getBlockCount()) * (fs.getBlockSize());
        }
    }
}
