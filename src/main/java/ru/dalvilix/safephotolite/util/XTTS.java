/*
 * Starts a TextToSpeech engine with this object as its init listener. On a successful init it
 * switches to US English and, if that language is available, speaks a fixed phrase once. Failures
 * are logged through L, and shutdownTts stops speech and releases the engine.
 */
package ru.dalvilix.safephotolite.util;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class XTTS implements TextToSpeech.OnInitListener {
    private static final String TAG = "XTTS";
    private TextToSpeech tts;
    private Activity activity;

    public XTTS(final Activity ctx) {
        try {
            this.activity = ctx;
            tts = new TextToSpeech(this.activity, this);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    public void shutdownTts() {
        // tts stays null when the constructor failed, and in that case shutdown does nothing.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    private void speakOut() {
        String text = "speak it out speak it out speak it out";

        // QUEUE_FLUSH drops anything already queued before speaking.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {

                int result = tts.setLanguage(Locale.US);

                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    L.d(TAG, "TTS:This Language is not supported", true);
                } else {

                    speakOut();
                }

            } else {
                L.d(TAG, "TTS:Initilization Failed!", true);

            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
