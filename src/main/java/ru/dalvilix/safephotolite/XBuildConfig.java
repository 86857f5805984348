/*
 * Holds build switches that return constants, except isLimitFunctions. isLimitFunctions is true
 * when XLocale.isRu() holds and is_limit_ru_functions is set, or when it does not hold and
 * is_limit_not_ru_functions is set.
 */
package ru.dalvilix.safephotolite;

import ru.dalvilix.safephotolite.util.XLocale;

public class XBuildConfig {
	
	public static boolean isAllAdsOff() {
		return false;
	}
	
	public static boolean isYandexTestBanner() {
		return false;
	}
	
	public static boolean isLimitFunctions() {
		if (XFirebase.is_limit_ru_functions() && XLocale.isRu()) {
			return true;
		}
		if (XFirebase.is_limit_not_ru_functions() && !XLocale.isRu()) {
			return true;
		}
		return false;
	}
	
	public static String yandexMetricaApiKey() {
		return "YOUR_APPMETRICA_API_KEY";
	}
	
	public static boolean isVen() {
		return false;
	}
	
	public static boolean isLogInRelease() {
		return false;
	}
	
}
