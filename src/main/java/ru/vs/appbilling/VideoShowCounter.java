/*
 * Counts video views per calendar day for users who have not bought everything, keeping the count
 * and day in default SharedPreferences. Both public methods first call updateCount, which zeroes
 * the count and stamps the current time when the stored date is not today. A stored date of 0 is
 * never today, so the very first call resets too. Purchasers are skipped entirely.
 */
package ru.vs.appbilling;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

public class VideoShowCounter {
    private static final String TAG = VideoShowCounter.class.getSimpleName();

    public static final int LIMIT_SHOW = 3;

    private static final String KEY_COUNT = "video_show_count";
    private static final String KEY_DATE  = "video_show_date";

    private int    count;
    private long   date;

    VideoShowCounter(Context context) {
        count = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_COUNT, 0);
        date  = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_DATE , 0);
    }

    /**
     * Writes two separate edits, each applied asynchronously.
     */
    private void save(Context context){
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit().putLong(KEY_DATE, date).apply();

        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit().putInt(KEY_COUNT, count).apply();
    }

    /**
     * Rolls over the day before counting, so the first view on a new day leaves count at 1, not
     * yesterday's total plus one.
     */
    public void increment(Context context, AppBilling appBilling){
        Log.d(TAG, "increment: " + count);
        if(appBilling.isAllPurchased(context))
            return;

        updateCount(context);
        count++;
        save(context);
    }

    public int limitReachedCount(Context context, AppBilling appBilling){
        Log.d(TAG, "limitReachedCount: " + count + ", " + date);
        if(appBilling.isAllPurchased(context))
            return 0;

        updateCount(context);

        int i = (count - LIMIT_SHOW) + 1; // 2 - 3 + 1 = 0 | 3 - 3 + 1 = 1 | 4 - 3 + 1 = 2
        if(i < 0)
            i = 0;
        return i;
    }

    private void updateCount(Context context) {
        if(!DateUtils.isToday(date)){
            Log.d(TAG, "updateCount: !isToday");
            count = 0;
            date = System.currentTimeMillis();
            save(context);
        }

    }


}
