/*
 * Runs the normal linear layout measure pass, then sets the layout's own measured height to its
 * measured width.
 */
package ru.dalvilix.safephotolite.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The simplest {@link LinearLayout} implementation
 * whose width = height.
 */
@SuppressWarnings("WeakerAccess")
public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Children keep the sizes from the pass against the original height spec, and only this
     * layout's height changes, so 200 px wide gives 200 by 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
