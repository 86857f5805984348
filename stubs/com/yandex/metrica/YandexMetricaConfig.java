// Stand-in for com.yandex.metrica.YandexMetricaConfig (AppMetrica SDK, not served here).
package com.yandex.metrica;

/**
 * The API key and every builder setting are dropped in this stub, unlike AppMetrica, whose config
 * keeps them.
 */
public class YandexMetricaConfig {

    private YandexMetricaConfig() {
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        public Builder withLocationTracking(boolean enabled) {
            return this;
        }

        public Builder withStatisticsSending(boolean enabled) {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
