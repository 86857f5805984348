/*
 * Lets the finger draw strokes over the shown image. onTouchEvent maps each touch point through
 * the inverse image matrix into image pixels and extends the current Stroke. onDraw replays all
 * strokes through the image matrix over the image, and getBitmap replays them unchanged on a
 * bitmap of the image's intrinsic size. Each stroke copies the shared paint at finger-down, so
 * colour, width and mask-filter changes only affect later strokes.
 */
package com.vs.paintview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ImageView the finger draws on. Strokes are kept in the image's own coordinates, so getBitmap()
 * puts them where they were seen whatever the scale type.
 */
public class PaintImageView extends AppCompatImageView {

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            // Copies the paint, so later setter calls on the view do not restyle this stroke.
            this.paint = new Paint(paint);
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Matrix inverse = new Matrix();
    private final float[] point = new float[2];
    private Stroke current;
    private float lastX, lastY;
    /**
     * Compared on each axis separately: a move of 3 px in x and 3 px in y does not reach the
     * default of 4.
     */
    private float touchTolerance = 4;

    public PaintImageView(Context context) {
        this(context, null);
    }

    public PaintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(0xFFFF0000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(12);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
    }

    public int getStrokeColor() {
        return paint.getColor();
    }

    /**
     * The distance in pixels the finger must move before the stroke follows.
     */
    public void setTouchTolerance(float tolerance) {
        touchTolerance = tolerance;
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    /**
     * Like emboss and blur, changes only the strokes that start after the call.
     */
    public void normal() {
        paint.setMaskFilter(null);
    }

    public void emboss() {
        paint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f));
    }

    public void blur() {
        paint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Removes the most recently started stroke.
     */
    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    /**
     * The image at its own size with the strokes drawn over it; null when no image is set.
     */
    public Bitmap getBitmap() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        // Strokes are already in image pixels, so they go onto the intrinsic-size canvas without
        // any matrix.
        drawStrokes(canvas);
        return result;
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke s : strokes) {
            canvas.drawPath(s.path, s.paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int save = canvas.save();
        // Padding and then the image matrix, the same order ImageView uses for its drawable, so
        // strokes land on the image pixels they were drawn on.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(getImageMatrix());
        drawStrokes(canvas);
        canvas.restoreToCount(save);
    }

    private void toImage(MotionEvent event) {
        // Inverted on every event, because the image matrix changes with layout, scale type and
        // image.
        getImageMatrix().invert(inverse);
        // Padding is taken off before inverting, to mirror the translate in onDraw. With scale 0.5
        // and no offset, a touch at (100,50) inside the padding maps to (200,100).
        point[0] = event.getX() - getPaddingLeft();
        point[1] = event.getY() - getPaddingTop();
        inverse.mapPoints(point);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image there is nothing to draw on; returning false lets the event go to the
        // parent.
        if (getDrawable() == null) {
            return false;
        }
        toImage(event);
        float x = point[0], y = point[1];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(paint);
                current.path.moveTo(x, y);
                strokes.add(current);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null && (Math.abs(x - lastX) >= touchTolerance || Math.abs(y - lastY) >= touchTolerance)) {
                    // The last point is the control point and the midpoint to the new point is the
                    // end, which smooths the line. From last (10,10) to (20,14), the curve ends at
                    // (15,12).
                    current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    // Closes the curve to the last accepted point, which the final quadTo stopped
                    // short of.
                    current.path.lineTo(lastX, lastY);
                    current = null;
                }
                break;
            default:
                // Other actions, such as a second finger going down, are not consumed and cause no
                // redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
