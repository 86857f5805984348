/*
 * Sets up app-wide libraries once at startup. In the main process it calls XFirebase.onAppCreate
 * and tunes AQuery's network and bitmap caches. In every process it then starts Yandex Mobile Ads
 * with consent denied and activates YandexMetrica. One catch-all wraps every step, so a failing
 * library prints a stack trace instead of crashing startup.
 */
package ru.dalvilix.safephotolite;

import android.app.Application;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.common.MobileAds;

@SuppressWarnings("unused")
public class MyApplication extends Application {


    /**
     * Static and false by default, so the main-process block in onCreate runs only if this is set
     * true before onCreate.
     */
    @SuppressWarnings("unused")
    public static boolean IS_MAIN_PROCESS;

    @SuppressWarnings("unused")
    private void log(Object o) {
        // Logs only when XBuildConfig allows logging in release builds.
        if (XBuildConfig.isLogInRelease()) {
            Log.i("bbb", String.valueOf(o));
        }
    }


    @Override public void onCreate() {
        try {


            super.onCreate();

            log("onCreate");

            if (IS_MAIN_PROCESS) {


                log("IS_MAIN_PROCESS 1");
                XFirebase.onAppCreate();

                log("IS_MAIN_PROCESS 2");

                log("IS_MAIN_PROCESS 3");

                ConfigureAQuery();
                log("IS_MAIN_PROCESS 4");

            }

            //--------- INITIALIZE Yandex.Mobile.Ads.SDK
            log("onCreate 1");
            // Consent is denied before initialize, inside its completion callback and right after
            // it, so it stays false whether the callback runs earlier or later.
            MobileAds.setUserConsent(false);
            MobileAds.setLocationConsent(false);


            MobileAds.initialize(this, () -> {
                // SDK initialized
                log("YANDEX_MOBILE_ADS.SDK initialized");

                MobileAds.setUserConsent(false);
                MobileAds.setLocationConsent(false);
            });

            MobileAds.setUserConsent(false);
            MobileAds.setLocationConsent(false);

            yandexMetricaConfig();

            log("onCreate 2");


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private void yandexMetricaConfig() {
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(XBuildConfig.yandexMetricaApiKey())
                .withLocationTracking(false)
                .withStatisticsSending(false)
                .build();

        YandexMetrica.activate(getApplicationContext(), config);
    }

    public void ConfigureAQuery() {
        //----- AjaxCallback ---------
        log("ConfigureAQuery");


        AQUtility.cleanCacheAsync(this);

        // Caps AQuery at 8 concurrent network requests.
        AjaxCallback.setNetworkLimit(8);


        BitmapAjaxCallback.setIconCacheLimit(50);
        BitmapAjaxCallback.setCacheLimit(10);
        // Bitmaps above 160000 pixels (400×400) skip the memory cache, and 2000000 caps the total
        // cached pixels.
        BitmapAjaxCallback.setPixelLimit(160000);
        BitmapAjaxCallback.setMaxPixelLimit(2000000);


    }


}
