package ru.dalvilix.safephotolite.util.listeners;

import android.os.SystemClock;
import android.view.View;

@SuppressWarnings("ALL")
public abstract class OCL2 implements View.OnClickListener {
    private long mLastClickTime = 0L;
    private IE ie;

    public OCL2(IE ie) {
        this.ie = ie;
    }

    public abstract void click(View v) throws Throwable;

    @Override
    public void onClick(View v) {
        try {
            // остановим если клик на экране происходит слишко часто
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // точка входа
            click(v);

        } catch (Throwable e) {

            // A failure inside the handler is swallowed too, so onClick never throws back to the
            // view.
            try {
                ie.error(e);

            } catch (Throwable ex) {
                // errors of the handler itself are ignored
            }
        }
    }

    public interface IE {
        // можно выбросить ошибку
        public void error(Throwable e) throws Throwable;
    }
}
