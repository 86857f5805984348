/*
 * Base click listener that drops any click arriving within 500 ms of the last accepted one and
 * passes the others to onC.
 */
package ru.dalvilix.safephotolite.util.listeners;

import android.os.SystemClock;
import android.view.View;

import ru.dalvilix.safephotolite.util.L;

public abstract class OCL implements View.OnClickListener {
    private static final String TAG = "OCL";
    private long mLastClickTime = 0L;


    @Override
    public void onClick(View v) {
        L.d(TAG, "onClick: ");
        // ignore clicks that come too often
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return;
        }
        // Only accepted clicks update the timestamp, so a run of rapid taps cannot keep extending
        // the 500 ms window.
        mLastClickTime = SystemClock.elapsedRealtime();

        L.d(TAG, "onClick: mLastClickTime = " + mLastClickTime);
        onC(v);
    }

    public abstract void onC(View v);
}
