// Stand-in for com.yandex.mobile.ads.common.ImpressionData (Yandex Mobile Ads SDK, not served
// here). No impression ever happens, so it carries nothing.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
