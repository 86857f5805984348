/*
 * Runs the normal image measure pass, then forces the measured height to the measured width,
 * whatever the height spec asked for.
 */
package ru.dalvilix.safephotolite.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The simplest {@link android.widget.ImageView} implementation
 * whose width = height.
 */
@SuppressWarnings("WeakerAccess")
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The width comes from the normal pass under the parent's constraints; for example, a view
     * measured 300 px wide ends up 300 by 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
