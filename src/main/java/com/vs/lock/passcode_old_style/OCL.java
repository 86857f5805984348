/*
 * Click listener base that drops any click arriving within 500 ms of the last accepted one and
 * forwards the rest to the subclass's onC. The timestamp is kept per listener instance.
 */
package com.vs.lock.passcode_old_style;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

public abstract class OCL implements View.OnClickListener {

    private static final String TAG = OCL.class.getSimpleName();

    private long mLastClickTime = 0;


    @Override
    public void onClick(final View v) {
        Log.d(TAG, "onClick: ");
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "onClick: mLastClickTime = " + mLastClickTime);
        onC(v);
    }


    public abstract void onC(View v);
}
