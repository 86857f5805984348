/*
 * Static helpers for files and storage: joining paths, readable sizes, the size of a whole folder
 * tree, the app's writable folders on mounted storages, names safe for a file system, and a file
 * path for a content uri looked up in the media store. The helpers keep no mutable state.
 * getMemorySize_Entry_Formated chains getFileSize into formatSize.
 * getExternalStorageList_WritableOnly filters through isEntryWritable, which defers to
 * XDir.hasRWAccess.
 */
package ru.dalvilix.safephotolite.util.io;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class XIO {
    /**
     * replaceReservedSymbolsWith_ turns each of these characters into '_', and control characters
     * below space as well.
     */
    private static final String RESERVED_SYMBOLS = "\\/:*?\"<>|";

    /**
     * Each name nests one level under the previous result, so combine(d, "a", "b") gives d/a/b.
     * With no names, dir itself is returned.
     */
    public static File combine(File dir, String... names) {
        File result = dir;
        for (String name : names) {
            result = new File(result, name);
        }
        return result;
    }

    public static String formatSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // group is the whole part of log base 1024, capped at the TB index. For example, 1536
        // gives about 1.06, so group 1 and 1536 / 1024 = 1.5, which reads "1.5 KB". 1023 gives
        // group 0 and stays in bytes.
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        // The pattern keeps at most one decimal digit and groups thousands, using the default
        // locale's symbols.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * A file gives its length, a folder the sum over its whole tree; a missing entry gives 0.
     */
    public static long getFileSize(File entry) {
        if (entry == null || !entry.exists()) {
            return 0;
        }
        if (entry.isFile()) {
            return entry.length();
        }
        long size = 0;
        // listFiles returns null for a folder that can't be read, so that subtree counts as 0
        // rather than failing the whole sum.
        File[] files = entry.listFiles();
        if (files != null) {
            for (File file : files) {
                size += getFileSize(file);
            }
        }
        return size;
    }

    public static String getMemorySize_Entry_Formated(File entry) {
        return formatSize(getFileSize(entry));
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's own folder on each mounted storage that it can read and write.
     */
    public static List<File> getExternalStorageList_WritableOnly(Context context) {
        List<File> result = new ArrayList<>();
        // There is one entry per storage, and an entry is null while its storage is unavailable,
        // so nulls are skipped below.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return result;
        }
        for (File dir : dirs) {
            if (dir != null && isEntryWritable(dir)) {
                result.add(dir);
            }
        }
        return result;
    }

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getInternalStorageAppFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static File getInternalStorageAppDataDirectory() {
        return Environment.getDataDirectory();
    }

    /**
     * The platform call throws IllegalArgumentException for a path on no known storage, and such a
     * path counts as not removable.
     */
    public static boolean isExternalRemovable(File path) {
        try {
            return Environment.isExternalStorageRemovable(path);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isEntryWritable(File entry) {
        return XDir.hasRWAccess(entry);
    }

    public static String replaceReservedSymbolsWith_(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            // For example, "a:b?.jpg" becomes "a_b_.jpg". The length never changes.
            sb.append(RESERVED_SYMBOLS.indexOf(c) >= 0 || c < ' ' ? '_' : c);
        }
        return sb.toString();
    }

    public static String getRealPathFromUri(Context context, Uri uri) throws Exception {
        // A file uri carries its path itself. Every other uri is queried for the media store's
        // DATA column.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = new String[]{MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path, including the exceptions thrown
        // inside.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // No cursor, an empty result or a null DATA value all throw, so a caller never
            // receives a null path.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("Can not resolve path of " + uri);
            }
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            if (path == null) {
                throw new Exception("Can not resolve path of " + uri);
            }
            return path;
        }
    }

    /**
     * Paths keep the list's order, one per file.
     */
    public static String[] filesListToStringsArray(List<File> files) {
        String[] result = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            result[i] = files.get(i).getAbsolutePath();
        }
        return result;
    }
}
