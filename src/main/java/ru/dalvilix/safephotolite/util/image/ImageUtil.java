/*
 * Image and media helpers: screen width, a drawable resource as a Bitmap, memory-saving decoding
 * with a power-of-two sample size, writing a bitmap through a temporary file and rename, probing
 * the largest EGL pbuffer width, and listing or describing media as VideoInfo. The helpers share
 * no state. decodeSampledBitmapFromFile relies on calculateInSampleSize, and the three
 * GetMediaInfo list methods run one query on different MediaStore collections.
 */
package ru.dalvilix.safephotolite.util.image;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ImageUtil {

    public static class ScreenSize {
        public final int width;

        ScreenSize(int width) {
            this.width = width;
        }
    }

    public static ScreenSize getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only the width of the metrics is kept.
        return new ScreenSize(metrics.widthPixels);
    }

    /**
     * Works for bitmap and non-bitmap drawables alike; the latter are drawn at their intrinsic size.
     */
    public static Bitmap getBitmapFromResource(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap; nothing new is drawn.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1 and are drawn at 1 px on that side.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps both sides at least reqWidth x
     * reqHeight. Null when the file is not an image.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass allocates no pixels and only fills outWidth and outHeight; a size of zero or
        // less means the file could not be read as an image.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * 4000x3000 with a request of 1000x700: 2 gives 2000x1500 and 4 gives 1000x750, both large
     * enough; 8 gives 500 wide, so the result is 4. A request of zero or less returns 1.
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && (height / (inSampleSize * 2)) >= reqHeight
                && (width / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * PNG when the bitmap has transparency, JPEG otherwise.
     */
    public static void bitmapToFile(Bitmap bitmap, File file) throws IOException {
        // Written beside and then renamed, so a loader on another thread never reads a half-written file.
        File part = File.createTempFile(file.getName(), null, file.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(part)) {
                // PNG keeps the alpha channel losslessly; opaque bitmaps go to JPEG at quality 90.
                if (bitmap.hasAlpha()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            // A failed rename is reported as an error, and the finally block removes the temporary
            // file.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            part.delete(); // already gone after the rename
        }
    }

    /**
     * Largest pbuffer width among the EGL configs, as a one-element array; at least 2048.
     */
    public static int[] getMaxTextureSize() {
        int max = 0;
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The display must be initialised before configs can be queried; the version output is
            // ignored.
            egl.eglInitialize(display, new int[2]);
            int[] count = new int[1];
            // The first call with no array only counts the configs, and the second fills an array
            // of that size.
            egl.eglGetConfigs(display, null, 0, count);
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglGetConfigs(display, configs, count[0], count);
            int[] value = new int[1];
            for (EGLConfig config : configs) {
                // The single-element value array is reused for every config.
                egl.eglGetConfigAttrib(display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                max = Math.max(max, value[0]);
            }
            egl.eglTerminate(display);
        } catch (Throwable ignored) {
            // no EGL here: the minimum below stands
        }
        // With EGL unavailable or every config reporting 0, the result is [2048].
        return new int[]{Math.max(max, 2048)};
    }

    public static class GetMediaInfo {

        public static List<VideoInfo> getPhoneImages(Activity activity) {
            // Images are returned as VideoInfo too; only the collection Uri differs from the video
            // and audio lists.
            return query(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        public static List<VideoInfo> getPhoneVideos(Activity activity) {
            return query(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }

        public static List<VideoInfo> getPhoneAudios(Activity activity) {
            return query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }

        /**
         * Newest first. DATE_MODIFIED is in seconds; date is kept in ms like File.lastModified.
         */
        private static List<VideoInfo> query(Activity activity, Uri collection) {
            List<VideoInfo> result = new ArrayList<>();
            String[] projection = {
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_MODIFIED
            };
            // try-with-resources closes the cursor on every path, including the early return.
            try (Cursor c = activity.getContentResolver().query(collection, projection, null, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                // A null cursor, for example when the collection cannot be queried, gives an empty
                // list.
                if (c == null) {
                    return result;
                }
                while (c.moveToNext()) {
                    result.add(new VideoInfo(
                            ContentUris.withAppendedId(collection, c.getLong(0)),
                            c.getString(1),
                            c.getLong(2),
                            c.getLong(3) * 1000));
                }
            }
            return result;
        }

        /**
         * A picked document; the date falls back to now when the provider gives none.
         */
        public static VideoInfo getPhoneFile(Activity activity, Uri uri) {
            String name = null;
            // The size stays 0 when the provider reports none.
            long size = 0;
            long date = System.currentTimeMillis();
            // A null projection returns all columns, so each column is looked up by name and may
            // be absent.
            try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A missing or null column keeps the default.
                    if (i >= 0 && !c.isNull(i)) name = c.getString(i);
                    i = c.getColumnIndex(OpenableColumns.SIZE);
                    if (i >= 0 && !c.isNull(i)) size = c.getLong(i);
                    i = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                    if (i >= 0 && !c.isNull(i)) date = c.getLong(i);
                }
            }
            if (name == null) {
                // Without a display name, the last path segment of the Uri stands as the name.
                name = uri.getLastPathSegment();
            }
            return new VideoInfo(uri, name, size, date);
        }
    }
}
