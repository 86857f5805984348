/*
 * Counts rapid repeated clicks on a view or a preference and runs a callback once the streak
 * reaches a threshold. Both listener methods share count and lastClickTime, so one instance
 * attached to a view and a preference would merge their streaks. Exceptions from the callback go
 * to the error callback instead of propagating.
 */
package ru.dalvilix.safephotolite.base;

import android.os.SystemClock;
import android.preference.Preference;
import android.view.View;

public class OCL_count implements View.OnClickListener, Preference.OnPreferenceClickListener {
	private final IOnClick callback;
	private final _OCL3.ICallbackError errorCallback;
	private final int triggerOnCount;
	/**
	 * Starts at 1 with lastClickTime at 0, so the first click, which comes long after boot-time
	 * zero, resets the streak to 1.
	 */
	private int count = 1;
	private long lastClickTime = 0;
	
	public OCL_count(int triggerOnCount, _OCL3.ICallbackError errorCallback, IOnClick callback) {
		this.callback = callback;
		this.errorCallback = errorCallback;
		this.triggerOnCount = triggerOnCount;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Clicks less than 300 ms apart add up, a slower click starts counting anew
		if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
			count++;
		} else {
			count = 1;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		// Fires on every click from the threshold on, not just once: with triggerOnCount 3 and
		// clicks 200 ms apart, clicks three, four and five each run the callback. The gap is
		// measured from the previous click, so slow clicks never build a streak.
		if (count >= triggerOnCount) {
			try {
				callback.run();
			} catch (Throwable th) {
				errorCallback.accept(th);
			}
		}
		// Returning false reports the preference click as not handled, whether or not the callback
		// ran.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks less than 300 ms apart add up, a slower click starts counting anew
		if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
			count++;
		} else {
			count = 1;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		if (count >= triggerOnCount) {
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
		void accept(Throwable th) throws Exception;
	}
	
}
