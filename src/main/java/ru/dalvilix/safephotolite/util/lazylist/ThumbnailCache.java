/*
 * Makes thumbnails at most 512 pixels on a side and keeps them on disk under a name derived from
 * the key. getThumbnail hashes the key, so a given key always maps to the same file. Both
 * cacheThumbnail variants first try a video frame through MediaMetadataRetriever, fall back to an
 * image decode, and pass the result to save. save scales the bitmap down and writes it. clear
 * deletes every file in the folder.
 */
package ru.dalvilix.safephotolite.util.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.util.image.ImageUtil;

/**
 * Thumbnails on disk in FileUtil's thumbnail folder, one file per key (the stored file's path).
 * A video gives its first frame, anything else is decoded as an image.
 */
public class ThumbnailCache {
    private static final String TAG = "ThumbnailCache";
    /**
     * Target edge in pixels, used both for the sampling while decoding and for the final scale in
     * save.
     */
    private static final int SIZE = 512;

    public static File getThumbnail(String key, Context context) throws Exception {
        // %032x pads the 128-bit MD5 value to 32 hex digits, so a digest with leading zero bits
        // still gives a name of fixed length.
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        return new File(FileUtil.getInternalThumbnailCacheDir(context), String.format("%032x", new BigInteger(1, digest)));
    }

    public static void cacheThumbnail(Context context, String key, File plainFile) throws Exception {
        Bitmap bitmap = null;
        // The retriever is released in finally whether or not the source turned out to be a video.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(plainFile.getAbsolutePath());
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.d(TAG, "cacheThumbnail: not a video: " + plainFile);
        } finally {
            retriever.release();
        }
        if (bitmap == null) {
            bitmap = ImageUtil.decodeSampledBitmapFromFile(plainFile, SIZE, SIZE);
        }
        save(context, key, bitmap);
    }

    public static void cacheThumbnail(Context context, String key, Uri uri) throws Exception {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.d(TAG, "cacheThumbnail: not a video: " + uri);
        } finally {
            retriever.release();
        }
        if (bitmap == null) {
            // The first pass reads only the bounds, with no pixels. Each pass opens its own stream
            // because a read stream can't be rewound.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Data that isn't an image leaves the bounds at zero or below, so bitmap stays null
            // and save writes nothing.
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sample = 1;
                // sample doubles while both halved sides stay at or above SIZE. For example, 4000
                // x 3000 stops at 4 (1000 x 750), because 8 would give 500 x 375.
                while (options.outWidth / (sample * 2) >= SIZE && options.outHeight / (sample * 2) >= SIZE) {
                    sample *= 2;
                }
                // Fresh options, so inJustDecodeBounds is off and the second pass decodes pixels.
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
            }
        }
        save(context, key, bitmap);
    }

    private static void save(Context context, String key, Bitmap bitmap) throws Exception {
        // A null bitmap is only logged: no file is written and nothing is thrown.
        if (bitmap == null) {
            Log.d(TAG, "cacheThumbnail: nothing to show for " + key);
            return;
        }
        // The scale is capped at 1, so small pictures are never enlarged. For example, 1000 x 750
        // gives 512 / 1000 = 0.512 and so 512 x 384.
        float scale = Math.min(1f, (float) SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            // Math.max(1, ...) keeps a very thin side from rounding to 0 pixels.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ImageUtil.bitmapToFile(bitmap, getThumbnail(key, context));
    }

    public static void clear(Context context) throws Exception {
        // listFiles is null when the folder is missing or can't be read, and then there is nothing
        // to clear. A failed delete is only logged.
        File[] files = FileUtil.getInternalThumbnailCacheDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.delete()) {
                Log.d(TAG, "clear: could not delete " + f);
            }
        }
    }
}
