/*
 * Passes one touch event to every registered listener, in the order they were added.
 */
package ru.dalvilix.safephotolite.util.listeners;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CompositeOnTouchListener implements View.OnTouchListener {
    List<View.OnTouchListener> listeners = new ArrayList<>();

    public void addOnTouchListener(View.OnTouchListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Each listener's result is ignored and false is always returned, so the event is never
     * reported as consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        for (View.OnTouchListener l : this.listeners) {
            l.onTouch(v, event);
        }
        return false;
    }
}
