/*
 * Shows a video file in an untitled dialog with a VideoView, media controls and an OK button that
 * dismisses it. The constructor builds the dialog once, and each show(path) call opens it and
 * points the VideoView at the given file.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class DlgVideo {

	private Activity activity;
	private Dialog dialog;

	public void close()
	{
		dialog.dismiss();
	}

	public DlgVideo(Activity activity) {
		this.activity = activity;
		dialog = new Dialog(activity, android.R.style.Theme_Dialog);
		// The title bar is removed before setContentView, the order requestWindowFeature requires.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dlg_video);
		Button bnOk = dialog.findViewById(R.id.msgbox_ok_ok);
		bnOk.setOnClickListener(new OCL() {
			@Override public void onC(View view) {
				dialog.dismiss();
			}
		});
	}

	public void show(String video_full_path) {
		dialog.show();
		VideoView videoView = dialog.findViewById(R.id.surface_view);
		// No start() is called here, so playback is begun from the MediaController controls.
		videoView.setVideoPath(video_full_path);
		MediaController mediaController = new MediaController(activity);
		videoView.setMediaController(mediaController);
		videoView.requestFocus();
	}

}
