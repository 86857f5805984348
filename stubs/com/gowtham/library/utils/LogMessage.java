// Stand-in for com.gowtham.library.utils.LogMessage (video trimmer, not served here).
package com.gowtham.library.utils;

import android.util.Log;

public class LogMessage {

    public static void v(String msg) {
        Log.v("TrimVideo", msg);
    }
}
