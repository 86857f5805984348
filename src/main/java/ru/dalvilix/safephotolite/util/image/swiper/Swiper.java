/*
 * Turns horizontal flings on a view into calls to the abstract moveNext and movePrevious. The
 * constructor builds a GestureDetector whose listener judges each fling, and onTouch feeds it
 * touch events, so a subclass must route the view's events into onTouch for any swipe to register.
 * The view argument of the constructor is not used.
 */
package ru.dalvilix.safephotolite.util.image.swiper;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.dalvilix.safephotolite.util.L;

public abstract class Swiper{
    private static final String TAG = "Swiper";
    /**
     * Distances are in pixels and the velocity in pixels per second, as GestureDetector reports
     * them.
     */
    private static final int SWIPE_MIN_DISTANCE = 50;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 700;

    private GestureDetector gestureDetector;

    public Swiper(Activity context, View view){
        L.d(TAG,"Swiper");
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
                L.d(TAG,"onFling");
                L.d(TAG,"velocityX",velocityX);
                try{
                    // Too much vertical drift means the gesture is not a horizontal swipe, so it
                    // is rejected before either direction is checked.
                    if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH){
                        return false;
                    }
                    // right to left swipe
                    if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
                        // Example: a fling from x=300 to x=200 with velocityX -900 covers 100 > 50
                        // at speed 900 > 700, so moveNext runs.
                        moveNext();
                    } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
                        movePrevious();
                    }
                } catch(Exception e){
                    // Any exception thrown while judging the fling is logged and swallowed, so a
                    // failing moveNext or movePrevious never reaches the gesture detector.
                    L.e(TAG,e);
                }
                // Every fling is reported as not consumed, whether or not it triggered a move.
                return false;
            }
        });
    }

    public boolean onTouch(View v, MotionEvent event){
        L.d(TAG,"onTouch");
        return this.gestureDetector.onTouchEvent(event);
    }

    public abstract void movePrevious();

    public abstract void moveNext();
}
