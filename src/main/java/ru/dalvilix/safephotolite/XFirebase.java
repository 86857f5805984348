/*
 * Wraps FRC with the app's remote config keys. onAppCreate builds a map of seven keys with
 * starting values and passes it to FRC.onAppCreate. Each static getter reads one of those keys
 * through getRemoteConfig().
 */
package ru.dalvilix.safephotolite;

import com.vs.firebase_remote_config.FRC;

import java.util.HashMap;
import java.util.Map;

public class XFirebase extends FRC {
	
	public static void onAppCreate() {
		// Keys here must match the strings used in the getters exactly. Otherwise the getter and
		// the map refer to different entries.
		Map<String, Object> d = new HashMap<>();
		d.put("privacy_policy_url", "https://app.example/privacy-policy");
		d.put("site_url", "https://app.example");
		d.put("goo_else_yan_ads", false);
		d.put("ads_banner_1_on", true);
		// This is stored as an Integer, but ads_banner_1_on_if_files_count_x reads it back through
		// getLong.
		d.put("ads_banner_1_on_if_files_count_x", 100);
		d.put("is_limit_ru_functions", false);
		d.put("is_limit_not_ru_functions", false);
		FRC.onAppCreate(d);
	}
	
	public static String privacy_policy_url() {
		return getRemoteConfig().getString("privacy_policy_url");
	}
	
	public static String site_url() {
		return getRemoteConfig().getString("site_url");
	}
	
	public static boolean goo_else_yan_ads() {
		return getRemoteConfig().getBoolean("goo_else_yan_ads");
	}
	
	public static boolean ads_banner_1_on() {
		return getRemoteConfig().getBoolean("ads_banner_1_on");
	}
	
	public static long ads_banner_1_on_if_files_count_x() {
		return getRemoteConfig().getLong("ads_banner_1_on_if_files_count_x");
	}
	
	public static boolean is_limit_ru_functions() {
		return getRemoteConfig().getBoolean("is_limit_ru_functions");
	}
	
	public static boolean is_limit_not_ru_functions() {
		return getRemoteConfig().getBoolean("is_limit_not_ru_functions");
	}
	
}
