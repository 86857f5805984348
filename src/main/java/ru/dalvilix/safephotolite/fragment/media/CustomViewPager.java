/*
 * Turns horizontal finger movement on a ViewPager into calls to MediaPagerFragment's left() and
 * right(). onInterceptTouchEvent records the down X and starts the pointer count, then defers to
 * ViewPager; onTouchEvent compares the lift X with the down X and picks a direction. Both handlers
 * ignore touches while the fragment's progress bar container is visible.
 */
package ru.dalvilix.safephotolite.fragment.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private static final String TAG = "CustomViewPager";

    private float initialXValue = 0;
    float downX;
    float upX;

    /**
     * Must be assigned before the first touch event, since both touch handlers read its progress
     * bar container.
     */
    public MediaPagerFragment fr;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the progress container shows, the gesture is neither handled nor intercepted.
        if (fr.progressBar_container.getVisibility() == View.VISIBLE) {
            return false;
        }

        return IsSwipeAllowed_2(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (fr.progressBar_container.getVisibility() == View.VISIBLE) {
            return false;
        }

        return IsSwipeAllowed_1(ev);
    }

    int pointerCount = 0;

    /**
     * Returns false in every branch and acts only on ACTION_UP.
     */
    private boolean IsSwipeAllowed_2(MotionEvent event) {
        Log.d(TAG, "IsSwipeAllowed: _2: " + event.getActionIndex() + event.getActionMasked() + event.getPointerCount());

        // Holds the highest pointer count seen since the last ACTION_DOWN or ACTION_UP; the
        // intercept path updates it too.
        pointerCount = Math.max(pointerCount, event.getPointerCount());

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // multi-touch gestures are not treated as swipes
            if (pointerCount > 1) {
                pointerCount = 0;
                return false;
            }

            pointerCount = 0;

            upX = event.getX();
            // Example: downX 100 and upX 250 give deltaX -150, so fr.left() runs; downX 250 and
            // upX 100 give 150 and fr.right(). A delta of exactly 0 calls neither.
            float deltaX = downX - upX;

            Log.d(TAG, "IsSwipeAllowed: downX: " + downX);
            Log.d(TAG, "IsSwipeAllowed: upX: " + upX);
            Log.d(TAG, "IsSwipeAllowed: deltaX: " + deltaX);

            // swipe horizontal?
            if (deltaX < 0) {
                Log.d(TAG, "IsSwipeAllowed: swipe to left");
                fr.left();
                return false;
            }

            if (deltaX > 0) {
                Log.d(TAG, "IsSwipeAllowed: swipe to right");
                fr.right();
            }
        }
        return false;
    }

    // remembers the touch-down position for the swipe detection in onTouchEvent
    private boolean IsSwipeAllowed_1(MotionEvent ev) {

        Log.d(TAG, "IsSwipeAllowed: _1: " + ev.getActionIndex() + ev.getActionMasked() + ev.getPointerCount());

        pointerCount = Math.max(pointerCount, ev.getPointerCount());

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            // A new gesture restarts the count from the down event instead of keeping the previous
            // maximum.
            pointerCount = ev.getPointerCount();

            Log.d(TAG, "IsSwipeAllowed: downX  1: " + downX);

            return super.onInterceptTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }
}
