// Stand-in for com.yandex.mobile.ads.common.MobileAds (Yandex Mobile Ads SDK, not served here).
// No ad network is reached: consents are ignored and initialize only reports completion.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    public static void setUserConsent(boolean consent) {
    }

    public static void setLocationConsent(boolean consent) {
    }

    public static void initialize(Context context, InitializationListener listener) {
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
