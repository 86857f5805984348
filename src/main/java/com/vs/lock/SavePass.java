/*
 * Keeps lock settings in the private SharedPreferences file "app_preferences": the PIN, whether
 * locking is on, self-destruct guess counts and limits, the pause timestamp and the lock interval.
 * Every setter writes with commit(), so it blocks until the value is written. The PIN is stored
 * encrypted with XCrypto, except that the unset default is read and compared in plain form.
 */
package com.vs.lock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.vs.crypt.XCrypto;

public class SavePass {
    public final static String DEFAULT_PASS="1";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /**
     * If nothing is stored, the default is returned, and DEFAULT_PASS is returned without
     * decrypting. Any other stored value is decrypted with the same key set_pass uses. A
     * decryption failure is thrown to the caller.
     */
    public static String get_pass(Context context) throws Exception {
        String cur = getPrefs(context).getString("pass", DEFAULT_PASS);
        if (cur.equals(DEFAULT_PASS))
            return DEFAULT_PASS;
        else
            return XCrypto.decryptS2S(cur, get_pass_crypt_key(context));
    }

    public static void set_pass(Context context, String data) throws Exception {
        // The value is always encrypted before it is stored, including when data equals
        // DEFAULT_PASS.
        getPrefs(context).edit().putString("pass", XCrypto.encryptS2S(data,get_pass_crypt_key(context))).commit();
    }

    public static boolean get_pass_enabled(Context context) {
        return getPrefs(context).getBoolean("pass_enable", true);
    }

    /**
     * Besides saving the flag, this sets or clears FLAG_SECURE on this activity's window only.
     * That flag blocks screenshots and hides the content in the recent-apps view. Other activities
     * must apply the flag themselves.
     */
    public static void set_pass_enabled(Activity activity, boolean data) {
        getPrefs(activity).edit().putBoolean("pass_enable", data).commit();
        if (data)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    //self destruct
    public static int get_self_destruct_n_guess_before_warn(Context context){
        // Defaults when nothing is stored: 3 here, a maximum of 100, the warning shown,
        // self-destruct disabled and a current guess count of 0.
        return  getPrefs(context).getInt("self_destruct_list_n_guess_before_warn", 3);
    }

    public static void set_self_destruct_n_guess_before_warn(Context context, int data){
        getPrefs(context).edit().putInt("self_destruct_list_n_guess_before_warn", data).commit();
    }

    public static int get_self_destruct_max_guess(Context context){
        return  getPrefs(context).getInt("self_destruct_max_guess", 100);
    }

    public static void set_self_destruct_max_guess(Context context, int data){
        getPrefs(context).edit().putInt("self_destruct_max_guess", data).commit();
    }

    public static boolean get_self_destruct_warn_show(Context context) {
        return getPrefs(context).getBoolean("self_destruct_warn_show", true);
    }

    public static void set_self_destruct_warn_show(Context context, boolean data) {
        getPrefs(context).edit().putBoolean("self_destruct_warn_show", data).commit();
    }

    public static boolean get_self_destruct_enable(Context context) {
        return getPrefs(context).getBoolean("self_destruct_enable", false);
    }

    public static void set_self_destruct_enable(Context context, boolean data) {
        getPrefs(context).edit().putBoolean("self_destruct_enable", data).commit();
    }

    public static int get_self_destruct_cur_guess(Context context) {
        return getPrefs(context).getInt("self_destruct_cur_guess",0);
    }

    public static void set_self_destruct_cur_guess(Context context, int data) {
        getPrefs(context).edit().putInt("self_destruct_cur_guess", data).commit();
    }

    //pass
    public static long get_on_pause_time(Context context) {
        // Returns 0 when no pause time has been saved.
        return getPrefs(context).getLong("pass_on_pause_time", 0);
    }

    public static void set_on_pause_time(Context context, long data) {
        getPrefs(context).edit().putLong("pass_on_pause_time", data).commit();
    }

    /**
     * The default of 40 is one of the entries in get_lock_intervals.
     */
    public static int get_lock_interval(Context context) {
        return getPrefs(context).getInt("lock_interval", 40);
    }

    public static void set_lock_interval(Context context, int data) {
        getPrefs(context).edit().putInt("lock_interval", data).commit();
    }

    /**
     * A new array is built on each call, so callers may change the one they get without affecting
     * later calls.
     */
    public static String[] get_lock_intervals() {
        return new String[]{"1", "2", "3", "4", "6", "7", "8", "9","10",
                "15", "20", "25","30",
                "35", "40", "45","50",
                "55", "60", "90",  "120"
        };
    }

    /**
     * The same key is used by get_pass and set_pass. Changing it makes previously stored PINs fail
     * to decrypt.
     */
    private static String get_pass_crypt_key(Context context) {
        return "1309";
    }

}
