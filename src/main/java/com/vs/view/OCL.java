/*
 * Click listener base that ignores any click arriving less than 1000 ms after the last accepted
 * one, timed with elapsedRealtime, and passes the other clicks to onC.
 */
package com.vs.view;

import android.os.SystemClock;
import android.view.View;

abstract class OCL implements View.OnClickListener {

    private long mLastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentClickTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentClickTime - mLastClickTime;

        // ignore clicks within a second of the last accepted click
        long clicksIgnoringWait = 1000;
        if (elapsedTime < clicksIgnoringWait) {
            return;
        }
        // Only accepted clicks reset the window, so repeated fast taps do not extend it.
        mLastClickTime = SystemClock.elapsedRealtime();
        onC(v);
    }

    public abstract void onC(View v);
}
