// Stand-in for com.yandex.mobile.ads.banner.AdSize (Yandex Mobile Ads SDK, not served here).
package com.yandex.mobile.ads.banner;

public class AdSize {

    public static final AdSize BANNER_320x50 = new AdSize();

    private AdSize() {
    }
}
