/*
 * Filters out repeated clicks. onClick drops any click that comes less than 500 ms after the last
 * accepted one, records the new accepted time, and then passes the view to the subclass's onC.
 */
package com.vs.lock.passcode;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

public abstract class OCL implements View.OnClickListener
{
    private static final String TAG = "OCL" ;
    // Mis-clicking prevention, using threshold of 500 ms
    private long mLastClickTime = 0;

    public abstract void onC(View v);

    @Override
    public void onClick(View v)
    {
        Log.d(TAG, "onClick: ");
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "onClick: mLastClickTime = "+String.valueOf(mLastClickTime));
        onC(v);
    }
}
