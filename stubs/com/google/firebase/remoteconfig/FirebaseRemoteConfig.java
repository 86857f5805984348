// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config, not
// served here). It keeps the defaults the app sets and returns them by key. There is no server:
// a fetch completes as failed and leaves the values as they are.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mValues = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseRemoteConfig();
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<>(true);
    }

    /** Values are kept as strings and parsed on read, so 100 reads back as a long too. */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        mValues.clear();
        for (Map.Entry<String, Object> e : defaults.entrySet())
            mValues.put(e.getKey(), String.valueOf(e.getValue()));
        return new Task<>(true);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return new Task<>(false);
    }

    public Task<Boolean> activate() {
        return new Task<>(true);
    }

    public synchronized String getString(String key) {
        String v = mValues.get(key);
        return v == null ? "" : v;
    }

    public synchronized boolean getBoolean(String key) {
        String v = getString(key).trim().toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("y") || v.equals("on");
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
