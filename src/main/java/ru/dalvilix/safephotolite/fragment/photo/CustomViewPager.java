/*
 * Replaces the ViewPager's own paging with a swipe detector that calls back into the owning
 * MediaPagerFragment. onInterceptTouchEvent records the finger-down x and pointer count, then
 * defers to the standard interception. onTouchEvent compares the finger-up x against that value
 * and calls fr.left or fr.right. Both return false without acting while fr's progress container is
 * visible, and fr must be set before any touch arrives.
 */
package ru.dalvilix.safephotolite.fragment.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private static final String TAG = CustomViewPager.class.getSimpleName();

    public MediaPagerFragment fr;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * IsSwipeAllowed_2 returns false in every branch and super is never called, so the pager never
     * drags by itself; page changes happen only through fr.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(fr.progressBar_container.getVisibility() == View.VISIBLE)
            return false;
        return IsSwipeAllowed_2(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(fr.progressBar_container.getVisibility() == View.VISIBLE)
            return false;
        return IsSwipeAllowed_1(ev);
    }

    private float initialXValue = 0f;


    int pointerCount = 0;
    private boolean IsSwipeAllowed_2 (MotionEvent event) {
        Log.d(TAG, "IsSwipeAllowed: _2: "
            + event.getActionIndex()
            + event.getActionMasked()
            + event.getPointerCount()
        );
        pointerCount = Math.max(pointerCount, event.getPointerCount());
        // A gesture that ever had more than one finger, such as a pinch, ends without a page
        // change. pointerCount is reset on every finger-down and finger-up.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if(pointerCount > 1){
                pointerCount = 0;
                return false;
            }
            pointerCount = 0;

            // Example: down at x=300 and up at x=100 give deltaX 200, a leftward finger move, so
            // fr.right() is called. Equal positions call neither.
            upX = event.getX();
            float deltaX = downX - upX;

            Log.d(TAG, "IsSwipeAllowed: downX: "+downX);
            Log.d(TAG, "IsSwipeAllowed: upX: "+upX);
            Log.d(TAG, "IsSwipeAllowed: deltaX: "+deltaX);
            if (deltaX < 0) {
                Log.d(TAG, "IsSwipeAllowed: swipe to left");
                fr.left();
                return false;
            }
            if (deltaX > 0) {
                Log.d(TAG, "IsSwipeAllowed: swipe to right");
                fr.right();
                return false;
            }
        }
        return false;
    }

    /**
     * downX is written on the intercept path and read on the touch path, so a swipe is measured
     * from the last down event that passed through onInterceptTouchEvent.
     */
    float downX, upX;
    private boolean IsSwipeAllowed_1 (MotionEvent event) {
        Log.d(TAG, "IsSwipeAllowed: _1: "
            + event.getActionIndex()
            + event.getActionMasked()
            + event.getPointerCount()
        );
        pointerCount = Math.max(pointerCount, event.getPointerCount());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                pointerCount = event.getPointerCount();

                Log.d(TAG, "IsSwipeAllowed: downX  1: "+downX);
                break;
        }

        return  super.onInterceptTouchEvent(event);
    }
}
