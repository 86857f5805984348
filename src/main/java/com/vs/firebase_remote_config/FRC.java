/*
 * Sets up Firebase Remote Config at app start. It applies a one-hour minimum fetch interval and
 * the given defaults, starts a fetch, and activates the fetched values once the fetch succeeds.
 * The work is asynchronous, so the method returns before the fetch ends, and failures are only
 * logged.
 */
package com.vs.firebase_remote_config;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Map;

public class FRC{

    public static FirebaseRemoteConfig getRemoteConfig() {
        return FirebaseRemoteConfig.getInstance();
    }

    public static void onAppCreate(Map<String, Object> map) {

        try {
            Log.d("FRC", "onAppCreate: ");

            // At 3600 seconds, a fetch made within an hour of the last one uses cached values and
            // does not reach the server.
            getRemoteConfig().setConfigSettingsAsync(
                    new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(3600)
                            .build()
            );
            // The map's values are what the getters return until fetched values are activated.
            getRemoteConfig().setDefaultsAsync(map);

            // The argument is this fetch's cache expiration in seconds and matches the interval
            // set above.
            getRemoteConfig().fetch(3600)
                    .addOnCompleteListener(task -> {
                        try {
                            if (task.isSuccessful()) {
                                Log.d("FRC", "Fetch Succeeded");
                                // activate makes the fetched values visible to the getters. It
                                // returns a task that is not awaited here.
                                getRemoteConfig().activate();
                                Log.d("FRC", "After activate");
                            } else {
                                Log.d("FRC", "Fetch Failed");
                            }

                        } catch (Exception e) {
                            Log.e("FRC", "fetch.addOnCompleteListener.onComplete: ", e);
                        }
                    });

            Log.d("FRC", "onAppCreate: 8");
        } catch (Exception e) {
            Log.e("FRC", "onAppCreate: ", e);
        }
    }
}
