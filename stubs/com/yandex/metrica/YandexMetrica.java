// Stand-in for com.yandex.metrica.YandexMetrica (AppMetrica SDK, not served here).
// Nothing is collected or sent.
package com.yandex.metrica;

import android.content.Context;

public class YandexMetrica {

    public static void activate(Context context, YandexMetricaConfig config) {
    }
}
