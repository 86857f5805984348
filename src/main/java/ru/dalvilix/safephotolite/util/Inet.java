package ru.dalvilix.safephotolite.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Inet {

    private Activity activity;

    public Inet(Activity activity) {
        this.activity = activity;
    }

    /**
     * A Wi-Fi link that is still connecting counts as connected.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnectedOrConnecting();

    }

    /**
     * Unlike the Wi-Fi check, connecting does not count here. Only an established mobile
     * connection returns true; a device without mobile radio gives false.
     */
    public boolean isMobileConnected() {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return mMobile != null && mMobile.isConnected();
    }
}
