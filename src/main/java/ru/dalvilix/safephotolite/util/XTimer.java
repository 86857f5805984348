/*
 * Runs a Runnable repeatedly on an activity's UI thread using a java.util.Timer; stop cancels all
 * scheduled runs.
 */
package ru.dalvilix.safephotolite.util;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

public class XTimer {
    private Timer _timer;

    public void start(final Activity activity, long delay, long period, final Runnable runnable) {
        L.d("XTimer", "start");
        // An existing timer is reused, so a second start adds another task. A cancelled Timer
        // cannot take new tasks, which is why stop drops it.
        if (_timer == null) _timer = new Timer();
        _timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (activity != null) activity.runOnUiThread(runnable);
            }
        }, delay, period);
    }

    public void stop() {
        L.d("XTimer", "stop");
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }
}
