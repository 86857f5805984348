/*
 * Date helpers: formatting epoch milliseconds with a pattern in the default locale and time zone,
 * and building a local-midnight Date from year, month and day.
 */
package ru.dalvilix.safephotolite.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String format(long time, String pattern) {
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String getShortFormat() {
        return "yyyy-MM-dd HH:mm";
    }

    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * Midnight, local time; month runs 1..12.
     */
    public static Date getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes the time fields, so the result is midnight rather than the current time
        // of day.
        calendar.clear();
        // Calendar months are zero-based, so month 1 becomes JANUARY; the calendar is lenient, so
        // day 32 rolls into the next month.
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
