package ru.dalvilix.safephotolite.util.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class Sound {
    private static final String TAG = Sound.class.getSimpleName();

    /**
     * Plays a raw resource once with a new MediaPlayer per call, released when it completes;
     * earlier sounds are not stopped. A sound that cannot be opened is not played.
     */
    public static void play(Context context, int id) {
        Log.d(TAG, "play: ");
        start(MediaPlayer.create(context, id));
    }

    public static void play(Context context, Uri uri) {
        Log.d(TAG, "play: ");
        start(MediaPlayer.create(context, uri));
    }

    /** Starts the player and releases it when it completes; a null player (cannot be opened) plays nothing. */
    private static void start(MediaPlayer mp) {
        if (mp == null) {
            return;
        }
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    /**
     * Plays the sound chosen as the default alarm, through its settings Uri.
     */
    public static void playDEFAULT_ALARM(Context context) {
        Log.d(TAG, "playDEFAULT_ALARM: ");
        play(context, Settings.System.DEFAULT_ALARM_ALERT_URI);
    }

    public static void playDEFAULT_RINGTONE(Context context) {
        Log.d(TAG, "playDEFAULT_RINGTONE: ");
        play(context, Settings.System.DEFAULT_RINGTONE_URI);
    }

    public static void playDEFAULT_NOTIFICATION(Context context) {
        Log.d(TAG, "playDEFAULT_NOTIFICATION: ");
        play(context, Settings.System.DEFAULT_NOTIFICATION_URI);
    }
}
