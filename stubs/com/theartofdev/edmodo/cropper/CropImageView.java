// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper, not served
// here): a view that shows a bitmap and turns it. The crop window is always the whole image, so
// the cropped image is the shown image, rotated.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private Bitmap mSource;
    private Bitmap mShown;
    private int mDegrees;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mSource = bitmap;
        mShown = bitmap;
        mDegrees = 0;
        super.setImageBitmap(bitmap);
    }

    public void rotateImage(int degrees) {
        if (mSource == null)
            return;
        mDegrees = ((mDegrees + degrees) % 360 + 360) % 360;
        if (mDegrees == 0) {
            mShown = mSource;
        } else if (mDegrees % 90 == 0) {
            mShown = quarterTurns(mSource, mDegrees / 90);
        } else {
            Matrix m = new Matrix();
            m.postRotate(mDegrees);
            mShown = Bitmap.createBitmap(mSource, 0, 0, mSource.getWidth(), mSource.getHeight(), m, true);
        }
        super.setImageBitmap(mShown);
    }

    /** Turns clockwise by n quarter turns, pixel by pixel. */
    private static Bitmap quarterTurns(Bitmap src, int n) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        int ow = n == 2 ? w : h;
        int oh = n == 2 ? h : w;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = in[y * w + x];
                if (n == 1)
                    out[x * ow + (h - 1 - y)] = c;
                else if (n == 2)
                    out[(h - 1 - y) * ow + (w - 1 - x)] = c;
                else
                    out[(w - 1 - x) * ow + y] = c;
            }
        }
        return Bitmap.createBitmap(out, ow, oh, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getCroppedImage() {
        return mShown;
    }
}
