// Stand-in for com.yandex.mobile.ads.common.AdRequestError (Yandex Mobile Ads SDK, not served
// here): the failure every banner load reports.
package com.yandex.mobile.ads.common;

public class AdRequestError {

    private final String mDescription;

    public AdRequestError(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
