/*
 * Click listener that runs a callback at most once per 300 ms and hands any Throwable from it to
 * an error callback.
 */
package ru.dalvilix.safephotolite.base;

import android.os.SystemClock;
import android.view.View;

public class _OCL3 implements View.OnClickListener {
    private final IOnClick callback;
    private final ICallbackError errorCallback;
    /**
     * Zero lets the first click pass, since the time elapsed since boot is then normally above 300
     * ms.
     */
    private long lastClickTime = 0;

    public _OCL3(ICallbackError errorCallback, IOnClick callback) {
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onClick(View v) {
        // Preventing multiple clicks, using SystemClock.elapsedRealtime()
        if (SystemClock.elapsedRealtime() - lastClickTime > 300) {
            lastClickTime = SystemClock.elapsedRealtime();
            try {
                callback.run();
            } catch (Throwable th) {
                errorCallback.accept(th);
            }
        }
    }

    public interface IOnClick {
        void run() throws Exception;
    }

    public interface ICallbackError {
        void accept(Throwable th);
    }
}
