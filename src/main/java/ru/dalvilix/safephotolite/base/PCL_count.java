/*
 * Wraps a preference click listener so that it is invoked only after several clicks in quick
 * succession, using the same 300 ms streak counting as OCL_count.
 */
package ru.dalvilix.safephotolite.base;

import android.os.SystemClock;
import android.preference.Preference;

public class PCL_count implements Preference.OnPreferenceClickListener {
	private final int triggerOnCount;
	private final Preference.OnPreferenceClickListener listener;
	private int count = 1;
	private long lastClickTime = 0;
	
	public PCL_count(int triggerOnCount, Preference.OnPreferenceClickListener listener) {
		this.listener = listener;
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
		// Below the threshold the && short-circuits, so the wrapped listener is not called and
		// false is returned; from the threshold on, the wrapped listener's own result is returned.
		return count >= triggerOnCount && listener.onPreferenceClick(preference);
	}
}
