// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not served here).
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {

    private AdRequest() {
    }

    /** No device is registered as a test device here. */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
