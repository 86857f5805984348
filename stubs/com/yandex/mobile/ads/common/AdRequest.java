// Stand-in for com.yandex.mobile.ads.common.AdRequest (Yandex Mobile Ads SDK, not served here).
package com.yandex.mobile.ads.common;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
