/*
 * Counts events per string id within the current calendar day, using default shared preferences
 * under a key prefix plus the id. resetIfNewDay zeroes the count and restamps the date when the
 * stored date is not today. The increment and value methods of the nested pub class call it first.
 * aboveLimitCounts reads the stored count as it is.
 */
package ru.dalvilix.safephotolite.billing;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class InsideDayCounter {

	private static final String PREF_KEY_COUNT = "insidedaycounter_count_";
	private static final String PREF_KEY_DATE = "insidedaycounter_date_";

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

	private static void resetIfNewDay(Context ctx, String id) {
		// A date of 0, stored for an id never used, is never today, so the first call for that id
		// resets it.
		if (DateUtils.isToday(getDate(ctx, id))) {
			return;
		}
		// The count is set to zero before the new stamp, so callers that reset first always start
		// the day from 0.
		setCount(ctx, 0, id);
		setDate(ctx, System.currentTimeMillis(), id);
	}

	public static class pub {

		public static void increment(Context context, String id) {
			// Resetting before reading makes the first increment of a new day store 1.
			resetIfNewDay(context, id);

			setCount(context, getCount(context, id) + 1, id);
		}

		public static int value(Context context, String id) {
			resetIfNewDay(context, id);

			return getCount(context, id);
		}

		public static int aboveLimitCounts(Context context, String id, int limit) {
			// Reads without resetIfNewDay, so this reflects whatever count is stored, which may
			// still belong to an earlier day if neither increment nor value ran today. Count 4
			// with limit 3 gives 1.
			return Math.max(getCount(context, id) - limit, 0);
		}

	}

}
