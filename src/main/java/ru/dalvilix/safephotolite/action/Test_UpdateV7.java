/*
 * Holds manual routines that decrypt stored media and play it through a MediaPlayer, a VideoView
 * or a video dialog, plus a scan of stored records for repeated UUIDs, all exposed as an Action
 * whose performAction does nothing. A second path runs through the surface and player callbacks.
 * surfaceCreated keeps the holder and calls playVideo, which resets the shared state and builds
 * and prepares the player. onPrepared and onVideoSizeChanged each set a flag, and whichever
 * arrives second starts playback. The playback routines log any failure and show its message in an
 * OK dialog.
 */
package ru.dalvilix.safephotolite.action;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.dialog.DlgVideo;

public class Test_UpdateV7 implements Action<Object>, SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,  
		MediaPlayer.OnVideoSizeChangedListener{
	private static final String TAG = Test_UpdateV7.class.getSimpleName();
    private static final int LOCAL_VIDEO = 4;
    private static final int STREAM_VIDEO = 5;
    private static final int RESOURCES_VIDEO = 6;
	/**
	 * Supplies the context for DAO access, the stored password, view lookup and the error dialogs.
	 */
	private TotalActivity activity;
	/**
	 * Null until surfaceCreated runs; playVideo attaches it as the display and startVideoPlayback
	 * resizes it, so both depend on that callback coming first.
	 */
	private SurfaceHolder holder;
	private SurfaceView mPreview;
	private MediaPlayer mMediaPlayer;

	private String path;

	/**
	 * Together with mIsVideoReadyToBePlayed this gates startVideoPlayback: both must be true, and
	 * doCleanUp clears both before each new player.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;	
	/**
	 * The playback routines read only element 0; an empty list makes get(0) throw, and the catch
	 * turns that into the error dialog.
	 */
	List<DFile> dFiles;

	/**
	 * Filled by onVideoSizeChanged and applied to the surface in startVideoPlayback; reset to 0 by
	 * doCleanUp.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	
	private TotalActivity getActivity(){
		return activity;
	}
	public Test_UpdateV7(TotalActivity activity, 
			List<DFile> dFiles) {
		this.activity=activity;
		this.dFiles=dFiles;
	}
	/**
	 * Runs a round trip on fixed paths with the same password for both calls, so the third file
	 * holds the decryption of the encrypted copy of the first; exceptions propagate to the caller.
	 */
	public void encryptThenDecryptTestFile() throws Exception{
		File file0f = new File("mnt/sdcard/Documents/enc_test/small.3gp");
		File fileEncf = new File("mnt/sdcard/Documents/enc_test/enc_video.3gp");
		File fileDecf = new File("mnt/sdcard/Documents/enc_test/dec_video.3gp");
		
		CryptoSwitcher.encryptF2F("333333", file0f, fileEncf);
		CryptoSwitcher.decryptF2F("333333", fileEncf, fileDecf);			
	}
	/**
	 * The player here is local, so only the anonymous listener can start it once asynchronous
	 * preparation finishes.
	 */
	public void playNetworkVideoAsync(){
		final MediaPlayer mediaPlayer = new MediaPlayer();
	      try {
	           String url = "mnt//sdcard2//4.3gp";
	           mediaPlayer.setDataSource(url);
	           mediaPlayer.prepareAsync();
	           mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	                 @Override
	                 public void onPrepared(MediaPlayer mp) {
	                     mediaPlayer.start();
	                 }
	           });
	      } catch (Exception e) {
				// Errors thrown while setting the source or preparing are logged, and their
				// message is shown in a dialog with no callback.
				L.e(TAG, e);	
	    		DlgOk.show(getActivity(), e.getMessage(), null);          
	      }
	}
	/**
	 * Needs a non-empty dFiles. An empty list throws from get(0), and that is caught and shown in
	 * the dialog like any other failure. The decrypted copy is written to the app's private
	 * decrypted-media temp directory under a fresh UUID, then handed to the player by file
	 * descriptor.
	 */
	public void playDecryptedFileWithMediaPlayer(){
        try {
			DFile dFile = dFiles.get(0);
				
			DFileUtil util = new DFileUtil(getActivity());
			File file = util.getFile(dFile );				
			File tempFile = new File(FileUtil.getInternalTempDecryptedPhotoDIR(getActivity()), util.getNewUUID());
			CryptoSwitcher.decryptF2F(SavePass.get_pass(getActivity()), file, tempFile);
			FileInputStream ins=new FileInputStream(tempFile);

            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(ins.getFD());
            // prepare blocks until the player is ready, so start can follow at once without a
            // prepared listener.
            mp.prepare();
            mp.start();				
			
		} catch (Exception e) {
			L.e(TAG, e);	
    		DlgOk.show(getActivity(), e.getMessage(), null);	
		}
	}
    /**
     * Decrypts the first file into the app's private decrypted-media temp directory and points the
     * VideoView at that copy.
     */
    public void play3gpInActivity2() throws Exception{
		try {
			DFile dFile = dFiles.get(0);
				
			DFileUtil util = new DFileUtil(getActivity());
			File file = util.getFile(dFile );				
			// Unlike play3gp, this writes into the decrypted-media temp directory, not the general
			// temp directory.
			File tempFile = new File(FileUtil.getInternalTempDecryptedPhotoDIR(getActivity()), util.getNewUUID());
			CryptoSwitcher.decryptF2F(SavePass.get_pass(getActivity()), file, tempFile);
			
		    final VideoView videoView = getActivity().findViewById(R.id.surface_view);
		    videoView.setVideoPath(tempFile.getAbsolutePath());
		    // The MediaController gives the user play and pause controls over the VideoView.
		    videoView.setMediaController(new MediaController(getActivity()));
		    videoView.requestFocus();
		} catch (Exception e) {
			L.e(TAG, e);	
    		DlgOk.show(getActivity(), e.getMessage(), null);	
		}
    }    
    /**
     * Points the same VideoView at a fixed unencrypted path, with no decryption step.
     */
    public void play3gpInActivity() throws Exception{
		try {
		    final VideoView videoView = getActivity().findViewById(R.id.surface_view);
		    videoView.setVideoPath("mnt//sdcard2//4.3gp");
		    videoView.setMediaController(new MediaController(getActivity()));
		    videoView.requestFocus();
		} catch (Exception e) {
			L.e(TAG, e);	
    		DlgOk.show(getActivity(), e.getMessage(), null);	
		}
    }
    /**
     * Decrypts the first file into the general internal temp directory under a new UUID and passes
     * the copy's absolute path to the video dialog.
     */
    public void play3gp() throws Exception{
		try {
			DlgVideo dlgVideo = new DlgVideo(getActivity());
			DFile dFile = dFiles.get(0);
				
			DFileUtil util = new DFileUtil(getActivity());
			File file = util.getFile(dFile );				
			File tempFile = new File(FileUtil.getInternalTempDir(getActivity()), util.getNewUUID());
			CryptoSwitcher.decryptF2F(SavePass.get_pass(getActivity()), file, tempFile);
			
		    dlgVideo.show(tempFile.getAbsolutePath());
		} catch (Exception e) {
			L.e(TAG, e);	
    		DlgOk.show(getActivity(), e.getMessage(), null);	
		}
    }
	/**
	 * Loads every stored record and checks for repeats with a linear contains on a list, so the
	 * cost grows with the square of the count. For UUIDs a, b, a it logs "double uuid" for a and
	 * returns before any icon UUID is checked.
	 */
	public void checkDuplicateUuids() throws Exception {
		DFileUtil dFileUtil = new DFileUtil(getActivity());
		List<DFile> dFiles = dFileUtil.dao().list();
		List<String> uuids=new ArrayList<String>(dFiles.size());
		for (DFile dFile : dFiles) {
			String uuid = dFile.getUuid();
			if(uuids.contains(uuid)){
				L.d(TAG, uuid, 0,"double uuid");
				return;
			}
			uuids.add(uuid);
		}
		L.d(TAG, 1,"no double uuid");
	
		// icon uuids are checked against the file uuids collected above as well
		for (DFile dFile : dFiles) {
			String uuid = dFile.getIconUuid();
			if(uuids.contains(uuid)){
				L.d(TAG, uuid, 0,"double iconUuid");
				return;
			}
			uuids.add(uuid);
		}
		L.d(TAG, 1,"no double iconUuid");
		
	}

	@Override
	public int getIcon() {
		// These two values are what an action list shows for this entry.
		return R.drawable.download;
	}
	@Override
	public CharSequence getName() {
		return "Update v7";
	}
	@Override
	public void performAction(Object... params) {
	}
	
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called");

	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
		
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
        // A zero width or height is ignored, so the size flag stays false and the surface is never
        // given a zero size.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged called");
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		this.holder = holder;
        playVideo();		
	}
    /**
     * Nulls the field after release, so a second call does nothing.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Clears size and both flags so a new player waits for fresh prepared and size callbacks
     * before starting.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }	
    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        // Sizes the surface to the video's reported dimensions before starting, so frames are
        // drawn at their native size.
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        mMediaPlayer.start();
    }	
    private void playVideo() {
    	try {
    	    doCleanUp();
    	    path="/sdcard2/4.3gp";
    	
    	    mMediaPlayer = new MediaPlayer();
    	    mMediaPlayer.setDataSource(path);
    	    mMediaPlayer.setDisplay(holder);
    		mMediaPlayer.prepare();
    	    mMediaPlayer.setOnBufferingUpdateListener(this);
    	    mMediaPlayer.setOnCompletionListener(this);
    	    mMediaPlayer.setOnPreparedListener(this);
    	    mMediaPlayer.setOnVideoSizeChangedListener(this);
    	    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	} catch (IOException e) {
		L.e(TAG, e);	
		DlgOk.show(getActivity(), e.getMessage(), null);
    	}
		
	}
	
	
}
