/*
 * Keeps a "ProOffAlways" flag in the default shared preferences, which counts as false until it is
 * stored. AES256 calls toggle when the entered code equals code.
 */
package com.vs.promocode;

import android.content.Context;
import android.preference.PreferenceManager;

public class FixRefundFromDevConsole {

    public static final String code = "223332";

    public static void toggle(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ProOffAlways", !isProOffAlways(context)).apply();
    }

    public static boolean isProOffAlways(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ProOffAlways", false);
    }
}
