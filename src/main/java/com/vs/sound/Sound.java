/*
 * Silences the device ringer and posts a task that turns it back on after duration milliseconds.
 */
package com.vs.sound;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class Sound {

    private static final String TAG = "Sound";

    public static void muteDeviceAllSoundsForAPeriod(Context context, long duration) {
        Log.d(TAG, "muteDeviceAllSoundsForAPeriod: ");
        Log.d(TAG, "startVideoRecording: mute phone");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one. The restore always sets RINGER_MODE_NORMAL, whatever mode was set before the
        // call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startVideoRecording: unmute phone");
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }, duration);
    }
}
