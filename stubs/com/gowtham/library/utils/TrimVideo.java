// Stand-in for com.gowtham.library.utils.TrimVideo (video trimmer, not served here). Its screen
// (TrimVideoActivity) trims nothing: it hands back the whole video as the trimmed file.
package com.gowtham.library.utils;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

public class TrimVideo {

    static final String EXTRA_VIDEO_URI = "trim_video_uri";
    static final String EXTRA_TRIMMED_PATH = "trimmed_video_path";

    public static ActivityBuilder activity(String uri) {
        return new ActivityBuilder(uri);
    }

    public static String getTrimmedVideoPath(Intent data) {
        return data.getStringExtra(EXTRA_TRIMMED_PATH);
    }

    public static class ActivityBuilder {
        private final String mUri;

        ActivityBuilder(String uri) {
            mUri = uri;
        }

        /** The stand-in screen shows no seek bar either way. */
        public ActivityBuilder setHideSeekBar(boolean hide) {
            return this;
        }

        public void start(Fragment fragment, ActivityResultLauncher<Intent> launcher) {
            launcher.launch(new Intent(fragment.requireContext(), TrimVideoActivity.class)
                    .putExtra(EXTRA_VIDEO_URI, mUri));
        }
    }
}
