/*
 * Counts GIF shows per calendar day for users without PRO. It holds the count and day stamp in
 * fields and saves both to default shared preferences. Each public call first skips PRO users,
 * then calls updateCount, which zeroes the count when the stamp is from an earlier day, before
 * counting or computing how far past the limit the user is.
 */
package ru.dalvilix.safephotolite.billing;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

public class GifShowCounter {

	private static final String TAG = GifShowCounter.class.getSimpleName();

	private static final String KEY_DATE = "gif_show_date";
	private static final String KEY_COUNT = "gif_show_count";
	/**
	 * Unlike the audio and video limits, this one is private, so callers see it only through
	 * limitReachedCount.
	 */
	private static final int LIMIT_SHOW = 3;
	private int count;
	private long date;

	GifShowCounter(Context ctx) {
		count = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(KEY_COUNT, 0);
		date = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(KEY_DATE, 0);
	}

	private void save(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(KEY_DATE, date).apply();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(KEY_COUNT, count).apply();
	}

	public void increment(Context ctx, AppBilling isBilling) {
		Log.d(TAG, "increment: " + count);
		// Shows by PRO users are never counted, so the stored count keeps its last free-tier
		// value.
		if (isBilling.isPROPurchased(ctx)) {
			return;
		}

		updateCount(ctx);
		count++;
		save(ctx);
	}

	public int limitReachedCount(Context ctx, AppBilling isBilling) {
		Log.d(TAG, "limitReachedCount: " + count + ", " + date);
		if (isBilling.isPROPurchased(ctx)) {
			return 0;
		}

		updateCount(ctx);
		// With LIMIT_SHOW 3, a count of 3 after today's third show gives 1 and a count of 1 gives
		// 0.
		int countA = count - LIMIT_SHOW + 1;
		return countA >= 0 ? countA : 0;
	}

	private void updateCount(Context ctx) {
		if (!DateUtils.isToday(date)) {
			Log.d(TAG, "updateCount: !isToday");
			count = 0;
			// The stamp becomes the current time, so later calls on the same day keep the count.
			date = System.currentTimeMillis();
			save(ctx);
		}
	}
}
