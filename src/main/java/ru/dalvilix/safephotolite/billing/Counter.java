/*
 * Keeps one integer per string id in default shared preferences, under the key prefix plus id. The
 * nested pub class is the public entry point. Unlike InsideDayCounter, nothing here resets the
 * count, so it keeps growing across days.
 */
package ru.dalvilix.safephotolite.billing;

import android.content.Context;
import android.preference.PreferenceManager;

public class Counter {

	private static final String PREF_KEY_COUNT = "counter_count_";
	private static final String PREF_KEY_DATE = "counter_date_";

	private static int getCount(Context context, String id) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_COUNT + id, 0);
	}

	private static long getDate(Context context, String id) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_DATE + id, 0);
	}

	private static void setCount(Context context, int value, String id) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_COUNT + id, value).apply();
	}

	private static void setDate(Context context, long value, String id) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_KEY_DATE + id, value).apply();
	}

	public static class pub {

		public static void increment(Context context, String id) {
			// A missing key reads as 0, so the first increment for an id stores 1.
			setCount(context, getCount(context, id) + 1, id);
		}

		public static int value(Context context, String id) {
			return getCount(context, id);
		}

		public static int aboveLimitCounts(Context context, String id, int limit) {
			// Counts strictly beyond the limit, never below 0. A count of 7 with limit 5 gives 2,
			// and a count of 3 gives 0. The show counters differ: they add one, so they report at
			// the limit itself.
			return Math.max(getCount(context, id) - limit, 0);
		}

	}

}
