/*
 * Tests the ways a picture or video reaches the encrypted store. One path is the system camera
 * started from the add menu: stored, cancelled, and in the mode that writes beside the share file.
 * The other is the in-app camera: TakePictureService and its MainActivity, and a video event
 * handled directly by the service. enterNewFolder creates and opens a folder so new files land in
 * it. capture opens the add menu, picks the cameras entry and returns the started capture intent.
 * shoot acts as the camera app, and picture decrypts a stored row with the PIN to check its
 * content.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.vs.crypt.EncrypterMy;

import net.sourceforge.ralsario.EventBus.VideoTakenEvent;
import net.sourceforge.ralsario.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.util.camera.CameraFactory;
import ru.dalvilix.safephotolite.videocam.TakePictureService;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Used both to unlock and, in picture, to decrypt stored files.
     */
    private static final String PIN = "1234";

    @Test
    public void aSystemCameraPictureIsStoredInTheCurrentFolder() throws Exception {
        Program app = Program.startUnlocked(PIN);
        DFile trip = enterNewFolder(app, "trip to the lake");

        Intent capture = capture(app);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The EXIF tag makes the shot rotated. The stored picture is only checked to decode, not
        // for its orientation.
        shoot(app, out, ExifInterface.ORIENTATION_ROTATE_90);
        // Delivers the camera app's result to the activity, as onActivityResult would receive it.
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
        app.idle();

        List<DFile> files = app.activity.dfu.getChilds_NotDirectory(trip);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().endsWith(".jpg"));
        assertNotNull(picture(app, files.get(0)));
        // The dialog names the target folder by its path relative to the root.
        assertEquals(app.activity.getString(R.string.picture_saved_to, app.activity.dfu.getRelativePath(trip)),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(names(app.gallery().x.items).contains(files.get(0).getName()));
        // The external temp folder must be empty afterwards, so no plain copy of the shot stays
        // behind.
        assertEquals(0, FileUtil.getExternalTempDir(app.activity).list().length);
    }

    @Test
    public void aCancelledCaptureSavesNothing() throws Exception {
        Program app = Program.startUnlocked(PIN);
        DFile root = app.activity.dfu.getRoot();
        // A count taken before, so the cancelled result can be checked to add no file.
        int before = app.activity.dfu.getChilds_NotDirectory(root).size();

        shadowOf(app.activity).receiveResult(capture(app), Activity.RESULT_CANCELED, null);
        app.idle();
        assertEquals(before, app.activity.dfu.getChilds_NotDirectory(root).size());
        // The latest dialog, the add menu unless another one opened, must be closed after a
        // cancel.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theCacheModeTakesThePictureBesideTheShareFile() throws Exception {
        Program app = Program.startUnlocked(PIN);
        // Switches the capture to the mode whose output file sits in the share file's folder.
        app.activity.prefs.set_camera_mode(CameraFactory.INTERNAL_CAMERA_MODE);
        DFile box = enterNewFolder(app, "shoebox");

        Intent capture = capture(app);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // After the shot this folder holds exactly one file, which must be gone once the result
        // has been handled.
        File shareDir = VsShareProvider.getShareFile(app.activity).getParentFile();
        shoot(app, out, ExifInterface.ORIENTATION_NORMAL);
        assertEquals(1, shareDir.list().length);
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
        app.idle();

        List<DFile> files = app.activity.dfu.getChilds_NotDirectory(box);
        assertEquals(1, files.size());
        assertNotNull(picture(app, files.get(0)));
        assertEquals(0, shareDir.list().length);
    }

    @Test
    public void theInAppCameraPictureIsEncryptedIntoTheCurrentFolder() throws Exception {
        Program app = Program.startUnlocked(PIN);
        DFile album = enterNewFolder(app, "camera roll");

        // The button starts TakePictureService. Robolectric only records started services, so the
        // test builds the service itself from the recorded intent.
        app.activity.findViewById(R.id.videoCamera).performClick();
        Intent serviceIntent = shadowOf(app.activity).getNextStartedService();
        assertEquals(TakePictureService.class.getName(), serviceIntent.getComponent().getClassName());
        // The service is destroyed in finally, so it is torn down even when an assertion fails.
        IntentServiceController<TakePictureService> service = Robolectric.buildIntentService(TakePictureService.class, serviceIntent).create();
        try {
            // The service starts MainActivity for a result. Creating it is enough for it to set
            // RESULT_OK.
            ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(MainActivity.class.getName(), camera.intent.getComponent().getClassName());
            MainActivity cam = Robolectric.buildActivity(MainActivity.class, camera.intent).create().get();
            assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());

            // The in-app camera's working folder under the cache dir. The wait ends once the
            // folder holds the encrypted row and the working folder is empty.
            File cameraCache = new File(app.activity.getCacheDir(), "vs_camera");
            Program.waitUntil(() -> app.activity.dfu.getChilds_NotDirectory(album).size() == 1 && cameraCache.list().length == 0);
            DFile row = app.activity.dfu.getChilds_NotDirectory(album).get(0);
            // The stored picture must decode 320 pixels wide.
            assertEquals(320, picture(app, row).getWidth());
            // The row exists but isn't listed yet. It appears only after the camera activity's
            // result is delivered below.
            assertFalse(names(app.gallery().x.items).contains(row.getName()));

            shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
            // After the result, the gallery's list shows the new row.
            Program.waitUntil(() -> names(app.gallery().x.items).contains(row.getName()));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void anInAppVideoStaysStoredWhenTheEndSoundCannotBeOpened() throws Exception {
        Program app = Program.startUnlocked(PIN);
        DFile album = enterNewFolder(app, "clips");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.activity);
        // With the end sound turned on, the service tries to play it. The video must be stored
        // anyway.
        prefs.edit().putBoolean("preference_play_sound_crypt_end", true).apply();
        // The clip is a JPEG written under a .mp4 name in the camera's working folder.
        File clip = new File(app.activity.getCacheDir(), "vs_camera/VID_1.mp4");
        clip.getParentFile().mkdirs();
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream o = new FileOutputStream(clip)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }

        IntentServiceController<TakePictureService> service = Robolectric.buildIntentService(TakePictureService.class).create();
        try {
            // Delivers the event directly with the clip's path and the target folder's id, instead
            // of going through the event bus.
            service.get().onMessageEvent(new VideoTakenEvent(clip.getAbsolutePath(), album.getFileId()));
        } finally {
            service.destroy();
        }
        assertEquals(1, app.activity.dfu.getChilds_NotDirectory(album).size());
        // The service must count one finished encryption in this preference, and must also delete
        // the plain clip.
        assertEquals(1, prefs.getInt("preference_camera_crypt_finish", 0));
        assertFalse(clip.exists());
    }

    /**
     * Creates the folder under the root, waits for the gallery to list it, taps it by position,
     * and waits until the empty folder is the current one.
     */
    private DFile enterNewFolder(Program app, String name) throws Exception {
        DFile dir = app.activity.dfu.createDir(name, app.activity.dfu.getRoot());
        app.gallery().update();
        Program.waitUntil(() -> names(app.gallery().x.items).contains(name));
        int position = names(app.gallery().x.items).indexOf(name);
        // The position comes from the items list, so it assumes the grid shows rows in that order.
        // No view is passed.
        app.gallery().x.gridView.performItemClick(null, position, 0);
        Program.waitUntil(() -> app.gallery().x.items.isEmpty() && app.activity.getCurDir().getFileId() == dir.getFileId());
        return dir;
    }

    /**
     * Walks every row of the add menu and clicks the one whose title equals the cameras label. The
     * click handler is on the title view.
     */
    private Intent capture(Program app) {
        app.activity.findViewById(R.id.dirs_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = (ListView) shadowOf(dialog).getView();
        String cameras = app.activity.getString(R.string.cameras);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index.
            TextView title = lv.getAdapter().getView(i, null, lv).findViewById(R.id.lir_title);
            if (cameras.contentEquals(title.getText())) {
                title.performClick();
            }
        }
        app.idle();
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // The started activity must be an image capture. The returned intent carries the
        // EXTRA_OUTPUT uri that shoot writes to.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        return started.intent;
    }

    /** The camera app: writes a 40 x 30 JPEG, EXIF orientation as given, to the Uri it was handed. */
    private void shoot(Program app, Uri out, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 120, 40));
        // The JPEG is written to a file first because ExifInterface edits by path. Its bytes are
        // then copied to the uri.
        File taken = new File(app.activity.getCacheDir(), "camera-app.jpg");
        try (OutputStream o = new FileOutputStream(taken)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // Normal orientation leaves the EXIF tag unset.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(taken.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        try (OutputStream o = app.activity.getContentResolver().openOutputStream(out)) {
            o.write(Files.readAllBytes(taken.toPath()));
        }
    }

    private Bitmap picture(Program app, DFile row) throws Exception {
        File dir = new File(app.activity.getCacheDir(), "test-dec");
        dir.mkdirs();
        // Decrypts the row's stored file with the PIN, using test-dec as the folder argument.
        // BitmapFactory returns null for bytes that aren't an image.
        byte[] jpeg = EncrypterMy.decryptF2B(PIN, app.activity.dfu.getFile(row), dir);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static String message(AlertDialog dialog) {
        TextView m = dialog.findViewById(android.R.id.message);
        // An empty string when the dialog has no message view, so assertEquals reports a mismatch
        // instead of throwing a null pointer exception.
        return m == null ? "" : m.getText().toString();
    }

    private static List<String> names(List<DFile> rows) {
        List<String> names = new ArrayList<>();
        for (DFile f : rows) {
            names.add(f.getName());
        }
        return names;
    }

}
