/*
 * Decodes an image file fitted to the device screen: it reads the bounds, works out the target
 * size, decodes with power-of-two sampling through ImageUtil, then resizes exactly.
 */
package ru.dalvilix.safephotolite.test;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;

import ru.dalvilix.safephotolite.util.image.ImageUtil;

public class TestImageView2Activity extends Activity {

    /**
     * The image fitted inside the screen with its proportions kept (never enlarged); null when the
     * file does not decode.
     */
    public static Bitmap scale(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Screen 1080x1920 and image 4000x3000 give ratio min(1, 0.27, 0.64) = 0.27, so the target
        // is 1080x810.
        float ratio = Math.min(1f, Math.min((float) Math.max(1, metrics.widthPixels) / bounds.outWidth,
                (float) Math.max(1, metrics.heightPixels) / bounds.outHeight));
        int w = Math.max(1, Math.round(bounds.outWidth * ratio));
        int h = Math.max(1, Math.round(bounds.outHeight * ratio));

        // For that example the decode samples by 2 to 2000x1500, which is at least 1080x810, and
        // the exact resize below follows.
        Bitmap b = ImageUtil.decodeSampledBitmapFromFile(file, w, h);
        if (b == null || (b.getWidth() == w && b.getHeight() == h)) {
            return b;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(b, w, h, true);
        // createScaledBitmap may return its input, which must not be recycled then.
        if (scaled != b) {
            b.recycle();
        }
        return scaled;
    }
}
