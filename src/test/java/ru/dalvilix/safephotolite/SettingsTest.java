/*
 * Drives the settings screen through the real activity, as a user would. Each test starts the
 * program with a PIN, opens settings from the gallery's options menu, clicks rows and answers
 * dialogs, then checks the stored preferences, files or started intents. Dialogs are reached as
 * the latest one shown and worked through press, pick, editText and message, and the main looper
 * is idled after each click so posted work runs. Background jobs such as re-encryption, backup and
 * restore are awaited with waitFor, which polls a condition while idling the looper. Two
 * Robolectric shadows change what the host reports about storage: one adds a second external
 * storage, the other gives Environment a data directory linked to the app's own.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.fragment.about.AdAboutAppFragment;
import ru.dalvilix.safephotolite.fragment.settings.SettingsFragment;
import ru.dalvilix.safephotolite.fragment.updates.UpdatesFragment;
import ru.dalvilix.safephotolite.util.camera.CameraFactory;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Written by store and expected back from decrypt. Its exact bytes do not matter, only that
     * they survive each re-encryption or restore.
     */
    private static final byte[] PLAIN = "photo bytes".getBytes();

    @Before
    public void freshProcess() {
        // A static field can keep a value from an earlier test; clearing it makes each test start
        // with no camera set.
        ReflectionHelpers.setStaticField(CameraFactory.class, "camera", null);
    }

    @After
    public void realAsyncTasks() {
        // Undoes the executor override of interruptedReencryptionResumesAtTheNextStart and the
        // second storage of homeFolderMovesToAnotherStorageOnlyWhileEmpty, even when those tests
        // fail, so later tests run background tasks normally and see one storage.
        ShadowPausedAsyncTask.overrideExecutor(null);
        TwoStorages.second = null;
    }

    @Test
    public void cameraModeChoiceSelectsTheCameraThatTakesThePicture() {
        Program app = settings();
        // Position 1 of the camera-mode list is the internal camera: the row then reads
        // camera_mode_description built with camera_mode_internal, and the preference holds 1.
        click(app, R.id.cameraModeContainer);
        pick(1);
        assertEquals(app.activity.getString(R.string.camera_mode_description, app.activity.getString(R.string.camera_mode_internal)), text(app, R.id.cameraMode));
        assertEquals(1, app.activity.prefs.get_camera_mode());

        // Leaves settings for the gallery, opens the add menu and chooses the cameras entry. The
        // capture intent started for a result must write its picture under a share_x_images path,
        // the internal camera's output.
        click(app, R.id.cancel);
        app.activity.findViewById(R.id.dirs_add).performClick();
        app.idle();
        menuItem(app.activity.getString(R.string.cameras));
        Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath().contains("share_x_images"));
    }

    @Test
    public void hideFromRecentAppsIsAnsweredNoToShowAndAppliedAtTheNextStart() {
        ActivityManager.AppTask task = appTask();
        Program app = settings();
        assertEquals(app.activity.getString(R.string.on), text(app, R.id.hide_from_recent));

        click(app, R.id.hide_from_recentContainer);
        assertEquals(app.activity.getString(R.string.hide_from_recent) + "?", message());
        // The dialog asks whether to hide from recents. Pressing its negative button at once
        // excludes the current task from recents and turns the row to off.
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(task).isExcludedFromRecents());
        assertEquals(app.activity.getString(R.string.off), text(app, R.id.hide_from_recent));

        // A new task is registered before the restart, so the saved choice is applied to it during
        // start, before any PIN is typed.
        ActivityManager.AppTask nextTask = appTask();
        Program next = Program.start();
        assertTrue(shadowOf(nextTask).isExcludedFromRecents());

        // Unlocks the restarted program. The row still reads off, and the positive button brings
        // the task back into recents and turns the row on.
        next.type("1234");
        openSettings(next);
        assertEquals(app.activity.getString(R.string.off), text(next, R.id.hide_from_recent));
        click(next, R.id.hide_from_recentContainer);
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(shadowOf(nextTask).isExcludedFromRecents());
        assertEquals(app.activity.getString(R.string.on), text(next, R.id.hide_from_recent));
    }

    @Test
    public void screenshotsRowClearsAndSetsFlagSecureAtOnce() {
        Program app = settings();
        assertEquals(app.activity.getString(R.string.off), text(app, R.id.allowScreenshots));
        // The row starts at off with FLAG_SECURE set. The positive answer clears the flag on the
        // current window at once, without a restart; the negative answer sets it again and stores
        // false.
        click(app, R.id.allowScreenshotsContainer);
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(secure(app));
        assertEquals(app.activity.getString(R.string.on), text(app, R.id.allowScreenshots));

        click(app, R.id.allowScreenshotsContainer);
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(secure(app));
        assertFalse(app.activity.prefs.get_allow_screenshots());
    }

    @Test
    public void homeFolderRowShowsPathFileCountAndSize() throws Exception {
        Program app = Program.startUnlocked("1234");
        // Two files in one folder. The row is expected to report 2 as the count, together with the
        // home path and the size XIO computes for the same folder.
        store(app, "album", "a.txt");
        store(app, "album", "b.txt");
        openSettings(app);
        File home = FileUtil.getExternalAppFilesDir(app.activity);
        // The row's text is filled in after settings opens, so the test waits until it carries the
        // home path before comparing the whole string.
        Program.waitUntil(() -> text(app, R.id.homeFolder).contains(home.getAbsolutePath()));
        assertEquals(app.activity.getString(R.string.home_folder_structure_description_2, home.getAbsolutePath(), "2",
                XIO.getMemorySize_Entry_Formated(home)), text(app, R.id.homeFolder));
    }

    @Test
    @Config(shadows = TwoStorages.class)
    public void homeFolderMovesToAnotherStorageOnlyWhileEmpty() throws Exception {
        // addExternalDir creates the second storage folder. TwoStorages returns it as the second
        // entry of getExternalFilesDirs, which the location list offers at position 1.
        TwoStorages.second = ShadowEnvironment.addExternalDir("sd2");
        Program app = settings();
        File first = FileUtil.getExternalAppFilesDir(app.activity);

        click(app, R.id.homeFolderLocationChangeContainer);
        // While the home folder holds no files, choosing the second storage moves home to its
        // files subfolder, and the row ends with the new path.
        pick(1);
        File moved = FileUtil.getExternalAppFilesDir(app.activity);
        assertEquals(new File(TwoStorages.second, "files"), moved);
        assertTrue(text(app, R.id.homeFolderLocationChange).endsWith(moved.getAbsolutePath()));

        // Once a file is stored, choosing the first storage is refused with a message naming both
        // folders, and home stays on the second storage.
        store(app, "album", "a.txt");
        click(app, R.id.homeFolderLocationChangeContainer);
        pick(0);
        assertEquals(app.activity.getString(R.string.move_files_to_new_home_folder_first, moved.getAbsolutePath(), first.getAbsolutePath()), message());
        assertEquals(moved, FileUtil.getExternalAppFilesDir(app.activity));
    }

    @Test
    public void fontSizeStepsResizeTheGalleryNames() throws Exception {
        Program app = Program.startUnlocked("1234");
        app.activity.dfu.createDir("album", app.activity.dfu.getRoot());
        // Small is step 0 and big is step 2 of the font-size list. Each call reopens settings,
        // picks the step and measures a gallery cell's name.
        float small = galleryNameSize(app, 0, R.string.small);
        float big = galleryNameSize(app, 2, R.string.big);
        assertEquals(21f, big - small, 0.01f);
    }

    @Test
    public void lockIntervalChosenInSettingsLocksThePadAfterIt() throws Exception {
        Program app = settings();
        click(app, R.id.lockIntervalSecContainer);
        // Picks whichever position of SavePass.get_lock_intervals() holds "1", so the test does
        // not depend on the list's order.
        pick(Arrays.asList(SavePass.get_lock_intervals()).indexOf("1"));
        assertTrue(text(app, R.id.lockIntervalSec).startsWith("1 " + app.activity.getString(R.string.seconds)));

        // Stops the activity for a little over the chosen one second; on resume the PIN pad must
        // be shown again.
        app.controller.pause().stop();
        Thread.sleep(1100);
        app.controller.start().resume();
        assertTrue(app.padShown());
    }

    @Test
    public void changedPinReencryptsEveryFileAndUnlocksThePad() throws Exception {
        Program app = Program.startUnlocked("1234");
        DFile file = store(app, "album", "a.txt");
        openSettings(app);
        // Success means the PIN store holds the new PIN and the stored file now decrypts with it.
        changePin(app, "5678");
        assertEquals(app.activity.getString(R.string.action_success), message());
        assertEquals("5678", SavePass.get_pass(app.activity));
        assertArrayEquals(PLAIN, decrypt(app, file, "5678"));
        // The lock button shows the pad. The old PIN leaves the pad shown, and only the new PIN
        // opens it.
        click(app, R.id.pass_lock);
        app.type("1234");
        assertTrue(app.padShown());
        app.type("5678");
        assertFalse(app.padShown());
    }

    @Test
    public void reencryptionErrorsAreReportedForThatRunOnly() throws Exception {
        Program app = Program.startUnlocked("1234");
        store(app, "album", "a.txt");
        // A file of PLAIN bytes dropped into the home folder beside the stored ones. It is not an
        // encrypted file, and the test expects the run to report an exception for it.
        File stray = new File(FileUtil.getExternalAppFilesDir(app.activity), "stray");
        Files.write(stray.toPath(), PLAIN);
        openSettings(app);

        changePin(app, "5678");
        String done = app.activity.getString(R.string.action_success);
        // The report is the success text, a blank line, then error details that include an
        // exception's name.
        assertTrue(message().startsWith(done + "\n\n"));
        assertTrue(message().contains("Exception"));
        press(Dialog.BUTTON_POSITIVE);

        // With the stray file gone, the next change reports only the success text, so errors from
        // the first run are not kept.
        assertTrue(stray.delete());
        changePin(app, "2468");
        assertEquals(done, message());
    }

    @Test
    public void interruptedReencryptionResumesAtTheNextStart() throws Exception {
        Program app = Program.startUnlocked("1234");
        DFile file = store(app, "album", "a.txt");
        openSettings(app);
        // An executor that drops every task: the re-encryption started by the PIN change never
        // runs. The condition () -> true makes changePin return at once instead of waiting for a
        // report.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        changePin(app, "5678", () -> true);
        // The file is still under the old PIN, although the new PIN was confirmed.
        assertArrayEquals(PLAIN, decrypt(app, file, "1234"));

        // Restores the real executor before restarting. Unlocking with the new PIN starts the
        // pending re-encryption, which reports success, re-encrypts the file and leaves the stored
        // old PIN as an empty string.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Program next = Program.start();
        next.type("5678");
        waitFor(() -> app.activity.getString(R.string.action_success).equals(message()));
        assertArrayEquals(PLAIN, decrypt(next, file, "5678"));
        assertEquals("", next.activity.prefs.get_pass_change__old_pass());
    }

    @Test
    @Config(shadows = DeviceDataDir.class)
    public void backupRestoresFoldersNamesAndFilesIntoAClearedStore() throws Exception {
        // Called before the program starts, so backup and restore find the app's data under the
        // directory the DeviceDataDir shadow returns.
        DeviceDataDir.link();
        Program app = Program.startUnlocked("1234");
        DFile file = store(app, "album", "a.txt");
        File home = backup(app);

        // Empties all tables and the stored PIN, so the next start behaves as a first launch: 5678
        // is typed twice to set a new PIN, and the root folder is empty.
        DatabaseDaoFactory.getInstance(app.activity).clearAllTables(app.activity);
        SavePass.set_pass(app.activity, "");
        Program next = Program.start();
        next.type("5678");
        next.type("5678");
        DFileUtil dfu = next.activity.dfu;
        assertTrue(dfu.list(dfu.getRoot()).isEmpty());

        openSettings(next);
        // Restoring with 1234, the PIN at backup time, brings back the old PIN, the album folder
        // and the file with its uuid. It also removes the two backup files from home.
        restore(next, "1234");
        waitFor(() -> next.activity.getString(R.string.backup_restored).equals(message()));

        assertEquals("1234", SavePass.get_pass(next.activity));
        DFile album = dfu.isEntryExists(dfu.getRoot().getFileId(), "album");
        assertNotNull(album);
        DFile restored = dfu.isEntryExists(album.getFileId(), "a.txt");
        assertEquals(file.getUuid(), restored.getUuid());
        assertArrayEquals(PLAIN, decrypt(next, restored, "1234"));
        assertFalse(new File(home, "backupf1").exists());
        assertFalse(new File(home, "backupf2").exists());
    }

    @Test
    @Config(shadows = DeviceDataDir.class)
    public void aRestoreWithAWrongPasswordIsRefusedAndChangesNothing() throws Exception {
        DeviceDataDir.link();
        Program app = Program.startUnlocked("3917");
        DFile file = store(app, "album", "a.txt");
        File home = backup(app);

        // 1111 does not match the backup's PIN 3917. The restore fails and leaves the PIN, the
        // rows, the file's encryption and both backup files as they were.
        restore(app, "1111");
        waitFor(() -> message().startsWith(app.activity.getString(R.string.backup_restore_failed)));

        assertEquals("3917", SavePass.get_pass(app.activity));
        DFileUtil dfu = app.activity.dfu;
        DFile album = dfu.isEntryExists(dfu.getRoot().getFileId(), "album");
        assertEquals(file.getUuid(), dfu.isEntryExists(album.getFileId(), "a.txt").getUuid());
        assertArrayEquals(PLAIN, decrypt(app, file, "3917"));
        assertTrue(new File(home, "backupf1").exists());
        assertTrue(new File(home, "backupf2").exists());
    }

    @Test
    public void linksAndShareStartTheirIntents() {
        Program app = settings();
        click(app, R.id.siteContainer);
        // Each link row starts an ACTION_VIEW intent whose data is the expected address; viewed
        // consumes the next started activity and checks its action.
        assertEquals(Uri.parse("https://app.example"), viewed(app));
        click(app, R.id.privacyPolicyContainer);
        assertEquals(Uri.parse("https://app.example/privacy-policy"), viewed(app));
        click(app, R.id.allApps);
        assertEquals(Uri.parse(app.activity.getString(R.string.help_all_apps_link_market)), viewed(app));

        // Share opens a chooser wrapping an ACTION_SEND whose text ends with the app's browser
        // link string.
        click(app, R.id.shareContainer);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.activity.getString(R.string.help_safephotolite_link_browser)));
    }

    @Test
    public void clearCacheEmptiesTheThumbnailFolder() throws Exception {
        Program app = settings();
        File picture = new File(app.activity.getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Writes a small PNG so the thumbnail cache has a real picture to store under "key";
        // clearing the cache removes that thumbnail file.
        ThumbnailCache.cacheThumbnail(app.activity, "key", picture);
        assertTrue(ThumbnailCache.getThumbnail("key", app.activity).exists());

        click(app, R.id.clearCacheContainer);
        assertFalse(ThumbnailCache.getThumbnail("key", app.activity).exists());
    }

    @Test
    public void updatesShowTheHistoryAndBackReturnsToSettings() throws Exception {
        Program app = settings();
        click(app, R.id.updatesContainer);
        assertTrue(screen(app) instanceof UpdatesFragment);
        assertEquals(Html.fromHtml(app.activity.getString(R.string.updates_history)).toString(), text(app, R.id.updates));
        // Opening the updates screen also records the current version code as the app version
        // preference.
        assertEquals(String.valueOf(App.getAppVersionCode(app.activity)), app.activity.prefs.get_app_version());

        // Back from updates returns to settings, while about closes through its cancel button.
        app.activity.onBackPressed();
        app.idle();
        assertTrue(screen(app) instanceof SettingsFragment);
    }

    @Test
    public void aboutShowsNameAndVersionAndBackReturnsToSettings() throws Exception {
        Program app = settings();
        click(app, R.id.aboutContainer);
        assertTrue(screen(app) instanceof AdAboutAppFragment);
        assertEquals(App.getAppName(app.activity), text(app, R.id.title));
        assertEquals(app.activity.getString(R.string.version) + ": " + App.getAppVersionName(app.activity), text(app, R.id.description));

        click(app, R.id.cancel);
        assertTrue(screen(app) instanceof SettingsFragment);
    }

    /** A second writable storage beside the first, as a phone with an SD card has. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoStorages extends ShadowContextImpl {
        /**
         * Set by homeFolderMovesToAnotherStorageOnlyWhileEmpty and cleared in realAsyncTasks; null
         * gives a single storage.
         */
        static File second;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is whatever the base shadow gives for the type, so the second
            // storage only ever adds to the list.
            File first = getExternalFilesDir(type);
            return second == null ? new File[]{first} : new File[]{first, second};
        }
    }

    /** A device keeps the app's data in <data directory>/data/<package>; the host puts it elsewhere. */
    @Implements(Environment.class)
    public static class DeviceDataDir extends ShadowEnvironment {
        /**
         * Set by link() before the program starts; getDataDirectory returns it to all code in the
         * test.
         */
        static File dataDirectory;

        static void link() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // Creates <temp>/device-data/data and, inside it, a symbolic link named after the
            // package that points at the real data directory. <data directory>/data/<package> then
            // resolves to the app's own files.
            dataDirectory = RuntimeEnvironment.getTempDirectory().create("device-data").toFile();
            File data = new File(dataDirectory, "data");
            assertTrue(data.mkdirs());
            Files.createSymbolicLink(new File(data, context.getPackageName()).toPath(), new File(context.getApplicationInfo().dataDir).toPath());
        }

        @Implementation
        protected static File getDataDirectory() {
            return dataDirectory;
        }
    }

    private static Program settings() {
        // Starts with PIN 1234 already set and unlocked, then opens the settings screen.
        Program app = Program.startUnlocked("1234");
        openSettings(app);
        return app;
    }

    private static void openSettings(Program app) {
        // Settings is reached through the gallery's options button and the entry with the settings
        // title in the list dialog it opens.
        app.activity.findViewById(R.id.dirs_options).performClick();
        app.idle();
        menuItem(app.activity.getString(R.string.settings));
        app.idle();
        assertTrue(screen(app) instanceof SettingsFragment);
    }

    private static void menuItem(String name) {
        // Rows are built fresh through the adapter, with no recycled view. Clicking a fresh row's
        // title runs the listener the adapter attached to it. Fails the test if no row has the
        // given title.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(com.vs.dialog.R.id.lir_title);
            if (name.contentEquals(title.getText())) {
                title.performClick();
                idleMain();
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    private static Fragment screen(Program app) {
        // The fragment shown in the activity's main container, such as SettingsFragment,
        // UpdatesFragment or AdAboutAppFragment.
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.at_fl_act);
    }

    private static View view(Program app, int id) {
        // Looks the id up only inside the current screen fragment's view.
        return screen(app).getView().findViewById(id);
    }

    private static void click(Program app, int id) {
        // Idling after each click makes work the click posts, such as opening a dialog, finish
        // before the test looks.
        view(app, id).performClick();
        app.idle();
    }

    private static String text(Program app, int id) {
        return ((TextView) view(app, id)).getText().toString();
    }

    private static void press(int which) {
        // Dialogs may be androidx or platform AlertDialogs, so the button is fetched through
        // whichever class the latest dialog is. The main looper then runs what the click posted.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        idleMain();
    }

    private static void pick(int position) {
        // Chooses an entry of the latest androidx AlertDialog's list by position. The row view
        // passed is null, so only the list's item click listener matters.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, position, position);
        idleMain();
    }

    private static String message() {
        // Returns an empty string, not null, when no dialog has been shown or the dialog has no
        // message view. waitFor conditions can therefore call it before the report appears.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null ? null : d.findViewById(android.R.id.message);
        return v == null ? "" : v.getText().toString();
    }

    private static EditText editText() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that checks a view before its children and returns the first match of
        // the type; null when none is found.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds in all, idling the main looper
        // each round so results posted from background threads are delivered. The final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleMain();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Settings → create a backup with a comment; returns the folder that holds it. */
    private static File backup(Program app) throws Exception {
        // Home is read before settings opens. The created-backup message must name this path, and
        // both backup files must appear in it.
        File home = FileUtil.getExternalAppFilesDir(app.activity);
        openSettings(app);
        click(app, R.id.backupCreateContainer);
        // This comment is what restore later expects at the end of the backup's description.
        editText().setText("before the trip");
        press(Dialog.BUTTON_POSITIVE);
        waitFor(() -> app.activity.getString(R.string.backup_created, home.getAbsolutePath()).equals(message()));
        assertTrue(new File(home, "backupf1").exists());
        assertTrue(new File(home, "backupf2").exists());
        return home;
    }

    /** Settings → restore that backup with a password other than the PIN, answering each step. */
    private static void restore(Program app, String password) {
        // Confirms the restore, sees the backup's comment and confirms, types the password and
        // confirms, then accepts the warning shown because the password differs from the current
        // PIN. The outcome arrives later, so callers wait for it.
        click(app, R.id.backupRestoreContainer);
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(message().endsWith("before the trip"));
        press(Dialog.BUTTON_POSITIVE);
        editText().setText(password);
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(app.activity.getString(R.string.backup_pass_warn_mismatch), message());
        press(Dialog.BUTTON_POSITIVE);
    }

    private static DFile store(Program app, String dirName, String name) throws Exception {
        DFileUtil dfu = app.activity.dfu;
        // Reuses the folder if the root already has one of that name, so several files can go into
        // one album; otherwise creates it.
        DFile dir = dfu.isEntryExists(dfu.getRoot().getFileId(), dirName);
        if (dir == null) dir = dfu.createDir(dirName, dfu.getRoot());
        DFile file = dfu.createFile(dir.getFileId(), name);
        dfu.setFileBytes(file, PLAIN);
        return file;
    }

    private static byte[] decrypt(Program app, DFile file, String pin) throws Exception {
        // Decrypts the stored file into a cache file named dec with the given PIN, overwriting any
        // earlier one, and returns its bytes.
        File dec = new File(app.activity.getCacheDir(), "dec");
        CryptoSwitcher.decryptF2F(pin, app.activity.dfu.getFile(file), dec);
        return Files.readAllBytes(dec.toPath());
    }

    /** Answers the warning, enters the new PIN twice and waits for the re-encryption's report. */
    private static void changePin(Program app, String pin) throws InterruptedException {
        String done = app.activity.getString(R.string.action_success);
        String failed = app.activity.getString(R.string.action_failed);
        changePin(app, pin, () -> message().startsWith(done) || message().startsWith(failed));
    }

    private static void changePin(Program app, String pin, BooleanSupplier done) throws InterruptedException {
        // Clicks the change-password row, accepts the warning, types the PIN and confirms, types
        // it again and confirms, then waits for done. The two-argument overload above waits for a
        // report starting with the success or failure text.
        click(app, R.id.changePasswordContainer);
        press(Dialog.BUTTON_POSITIVE);
        editText().setText(pin);
        press(Dialog.BUTTON_POSITIVE);
        editText().setText(pin);
        press(Dialog.BUTTON_POSITIVE);
        waitFor(done);
    }

    private static ActivityManager.AppTask appTask() {
        // Registers one fresh AppTask as the activity manager's only task, so the code under test
        // changes this task and the test can check it.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        return task;
    }

    private static boolean secure(Program app) {
        // True when the activity's window has FLAG_SECURE, which blocks screenshots.
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private static Uri viewed(Program app) {
        // Consumes the next started activity and fails unless it is ACTION_VIEW.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    private static float galleryNameSize(Program app, int step, int label) throws InterruptedException {
        // The fontSize row must read the label for the chosen step. Cancel returns to the gallery,
        // whose grid is awaited until its one folder is listed. The size is then read from the
        // name view of a newly built cell.
        openSettings(app);
        click(app, R.id.fontSizeContainer);
        pick(step);
        assertEquals(app.activity.getString(label), text(app, R.id.fontSize));
        click(app, R.id.cancel);
        GridView grid = app.gallery().getView().findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        View cell = grid.getAdapter().getView(0, null, grid);
        return ((TextView) cell.findViewById(R.id.name)).getTextSize();
    }
}
