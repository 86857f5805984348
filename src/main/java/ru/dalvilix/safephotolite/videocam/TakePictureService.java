/*
 * Moves captured photos and videos into the app's own file store once other components announce
 * them over EventBus. The service registers on the default bus in onCreate and unregisters in
 * onDestroy, so events reach it only while an instance exists. Each handler creates a DFile entry
 * under the given gallery folder id and passes the captured file to DFileUtil.setFile. It then
 * deletes the original and, if the user preference is on, plays a notification sound. The video
 * path also caches a thumbnail and records its outcome in a shared preference.
 */
package ru.dalvilix.safephotolite.videocam;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

import net.sourceforge.ralsario.EventBus.PictureTakenEvent;
import net.sourceforge.ralsario.EventBus.VideoTakenEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;
import ru.dalvilix.safephotolite.util.sound.Sound;

public class TakePictureService extends IntentService {
    private static final String TAG = "TakePictureService";
    private static final long TIME_DELTA_TIMER = 86400000L;

    public TakePictureService() {
        super("safephotelite TakePictureService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // Returning START_NOT_STICKY without calling super means the intent is never queued, so
        // onHandleIntent is not reached; the service is also not recreated after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops new events from being dispatched to a service
        // that is shutting down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * ASYNC runs the handler on EventBus's background pool, so the file work does not block the
     * poster and two events may be processed at the same time.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(PictureTakenEvent event) {
        Log.d(TAG, "onMessageEvent: ");
        Log.d(TAG, "onMessageEvent: path: " + event.path);
        Log.d(TAG, "onMessageEvent: i: " + event.galleryDirPathDFileId);
        try {
            Log.d(TAG, "onMessageEvent: " + event.path);
            DFileUtil util = new DFileUtil(getBaseContext());
            File file = new File(event.path);
            DFile dFile = util.createFile(event.galleryDirPathDFileId, file.getName());
            util.setFile(dFile, file);
            // The source is deleted only after setFile returns, so any earlier exception leaves it
            // on disk; this path does no cleanup of the created entry.
            XFile.delete(file);
            if (PreferenceManager.getDefaultSharedPreferences(
                    getBaseContext()).getBoolean("preference_play_sound_crypt_end", false
            )) {
                Sound.playDEFAULT_NOTIFICATION(getApplicationContext());
            }
            Log.d(TAG, "onMessageEvent: saved");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(VideoTakenEvent event) {
        Log.d(TAG, "onMessageEvent: ");
        Log.d(TAG, "onMessageEvent: path: " + event.path);
        Log.d(TAG, "onMessageEvent: i: " + event.galleryDirPathDFileId);
        File imageFile = new File(event.path);
        // Declared outside the try so the catch can remove a partly created entry; it stays null
        // if createFile itself threw.
        DFile dFile = null;
        try {
            DFileUtil dFileUtil = new DFileUtil(getBaseContext());
            dFile = dFileUtil.createFile(
                    event.galleryDirPathDFileId,
                    imageFile.getName()
            );
            dFileUtil.setFile(dFile, imageFile);
            String absolutePath = dFileUtil.getFile(dFile).getAbsolutePath();
            // The thumbnail is built from the source file, so this must run before the delete
            // below.
            ThumbnailCache.cacheThumbnail(getBaseContext(),absolutePath,imageFile);
            XFile.delete(imageFile);
            Log.d(TAG, "onMessageEvent: post VideoTakenEncryptedEvent");
            // Outcome flag for readers of this preference: 1 here on success, 2 in the catch on
            // failure.
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                    .putInt("preference_camera_crypt_finish", 1).apply();
            if (PreferenceManager.getDefaultSharedPreferences(
                    getBaseContext()).getBoolean("preference_play_sound_crypt_end", false
            )) {
                Sound.playDEFAULT_NOTIFICATION(getApplicationContext());
            }
            Log.d(TAG, "onMessageEvent: end");
        } catch (Exception e) {
            Log.e(TAG, "", e);
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                    .putInt("preference_camera_crypt_finish", 2).apply();
            // Each cleanup step has its own try, so a failure removing the entry still lets the
            // source file be deleted.
            try {
                Log.d(TAG, "onMessageEvent: remove(dFile)");
                DFileUtil dFileUtil = new DFileUtil(getBaseContext());
                dFileUtil.remove(dFile);
            } catch (Exception e2) {
                Log.e(TAG, "", e2);
            }
            try {
                Log.d(TAG, "onMessageEvent: delete(imageFile)");
                XFile.delete(imageFile);
            } catch (Exception e2) {
                Log.e(TAG, "", e2);
            }
        }
    }

}
