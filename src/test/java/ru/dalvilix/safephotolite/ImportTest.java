/*
 * Tests for the import paths, run in Robolectric: the device gallery list, the document picker,
 * and files handed in by SEND, SEND_MULTIPLE and VIEW intents, including the program's own share
 * folders. HostFiles is the host side of each test. It serves rows and bytes from the static FILES
 * map under the "media" and "com.example.files" authorities, and each entry is backed by a real
 * file on external storage. The helpers click through the program's dialogs, then poll with
 * Program.waitUntil until a vault row appears whose stored file decrypts with PIN to the expected
 * bytes. setUp must clear FILES and register the providers before the program starts, because
 * FILES outlives a test.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.vs.crypt.EncrypterMy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.fragment.gallery_import_plain.ImportPlainFragment;
import ru.dalvilix.safephotolite.util.image.VideoInfo;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

/**
 * Each test starts from a fresh unlocked program, and the program's vault root holds only what
 * that test imports.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * startUnlocked sets this as the lock code on first launch, and stored() decrypts every
     * imported file with it. A row therefore counts as imported only if it is kept under this
     * value; one test also encrypts with it to mimic a file from the program's own encrypted share
     * folder.
     */
    private static final String PIN = "1234";
    private Program app;

    @Before
    public void setUp() throws Exception {
        // FILES is static, so entries from an earlier test would otherwise show up in this test's
        // queries and gallery lists.
        HostFiles.FILES.clear();
        // "media" is MediaStore's authority, so queries on MediaStore.Images/Video
        // EXTERNAL_CONTENT_URI reach HostFiles; "com.example.files" stands for another app's
        // document provider.
        Robolectric.setupContentProvider(HostFiles.class, "media");
        Robolectric.setupContentProvider(HostFiles.class, "com.example.files");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This registers a million available blocks, so the small test files pass the free-space
        // check; the oversize test lowers it to 1.
        freeSpace(1_000_000);
        // a device creates the manifest's providers at process start, Robolectric on first use
        ShadowContentResolver.getProvider(Uri.parse("content://ru.dalvilix.safephotolite.com.squareup.picasso"));
        // startUnlocked types the PIN twice and idles, so every test begins with the gallery
        // shown.
        app = Program.startUnlocked(PIN);
    }

    @Test
    public void galleryPhotosAreListedNewestFirstAndTheChosenOneImported() throws Exception {
        // The two images have different sizes, so their JPEG bytes differ and waitForRow can tell
        // which one was stored.
        byte[] old = jpeg(40, 30);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1, "harbour.jpg", old, 1_000);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2, "sunrise.jpg", jpeg(30, 20), 2_000);

        ImportPlainFragment list = openDeviceGallery(R.string.photo);
        // sunrise's date of 2_000 s is newer than harbour's 1_000 s, so it is expected at position
        // 0.
        assertEquals("sunrise.jpg", ((VideoInfo) list.x.adapter.getItem(0)).name);
        assertEquals("harbour.jpg", ((VideoInfo) list.x.adapter.getItem(1)).name);

        clickItem(list.x.gridView, 1);
        list.getView().findViewById(R.id.selectOk).performClick();

        waitForRow("harbour.jpg", old);
        // isEntryExists returns null when the root has no row of that name, so only the clicked
        // item was imported.
        assertNull(app.activity.dfu.isEntryExists(root(), "sunrise.jpg"));
        // The gallery's item list may be re-sorted on another thread; Program.ok treats a
        // ConcurrentModificationException as not yet done.
        Program.waitUntil(() -> app.gallery() != null && names(app.gallery().x.items).contains("harbour.jpg"));
    }

    @Test
    public void aGalleryVideoGetsItsThumbnail() throws Exception {
        // The bytes are not a real video; the thumbnail can only come from the frame registered
        // with the shadow retriever for this URI.
        byte[] clip = "not really a video".getBytes("UTF-8");
        Uri uri = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7, "kite.mp4", clip, 5_000);
        // the host's decoder: the frame Robolectric's retriever hands back for getFrameAtTime()
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app.activity, uri), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        ImportPlainFragment list = openDeviceGallery(R.string.video);
        clickItem(list.x.gridView, 0);
        list.getView().findViewById(R.id.selectOk).performClick();

        DFile row = waitForRow("kite.mp4", clip);
        // The thumbnail exists as a file only after the import has finished and the frame was
        // written for the row's stored file path.
        Program.waitUntil(() -> ThumbnailCache.getThumbnail(app.activity.dfu.getFile(row).getAbsolutePath(), app.activity).isFile());
    }

    @Test
    public void theDeviceGalleryRefusesAFileLargerThanTheFreeSpaceAndCancelGoesBack() throws Exception {
        // One available block is smaller than the 5_000 byte file, so the gallery's size check
        // must refuse it before anything is written.
        freeSpace(1);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3, "oversize.jpg", new byte[5_000], 1_000);

        ImportPlainFragment list = openDeviceGallery(R.string.photo);
        clickItem(list.x.gridView, 0);
        list.getView().findViewById(R.id.selectOk).performClick();
        Program.waitUntil(() -> message(ShadowAlertDialog.getLatestAlertDialog()).contains(app.activity.getString(R.string.file_size_exceeds_available_memory_import)));
        assertNull(app.activity.dfu.isEntryExists(root(), "oversize.jpg"));
        // Dismisses the size warning; the second opening then checks that cancel returns to the
        // gallery fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();

        list = openDeviceGallery(R.string.photo);
        list.getView().findViewById(R.id.cancel).performClick();
        app.idle();
        assertNotNull(app.gallery());
    }

    @Test
    public void anyFileThroughThePickerIsImportedPlainWhenItIsNotEncrypted() throws Exception {
        byte[] minutes = "meeting minutes".getBytes("UTF-8");
        Uri doc = hostFile("content://com.example.files/document/minutes.txt", "minutes.txt", minutes);

        pickFile(doc);
        // The negative button of the dialog shown after a pick takes the plain path. The positive
        // one, used in the next test, leads to the password prompt.
        answer(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        waitForRow("minutes.txt", minutes);
    }

    @Test
    public void aPickedEncryptedFileNeedsItsPasswordReportsAWrongOneAndIsKeptUnderThePin() throws Exception {
        byte[] plain = "secret notes".getBytes("UTF-8");
        // The file is encrypted under "other", not the PIN, so only that password opens it; the
        // stored copy must still decrypt with the PIN.
        Uri doc = hostFile("content://com.example.files/document/diary.txt", "diary.txt", encrypted(plain, "other"));

        pickFile(doc);
        answer(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // An empty password is rejected with the pass_warn_empty message before any decryption is
        // attempted.
        typeAndOk("");
        assertEquals(app.activity.getString(R.string.pass_warn_empty), message(ShadowAlertDialog.getLatestAlertDialog()));
        app.idle();
        assertNull(app.activity.dfu.isEntryExists(root(), "diary.txt"));

        pickFile(doc);
        answer(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        typeAndOk("wrong");
        Program.waitUntil(() -> message(ShadowAlertDialog.getLatestAlertDialog()).contains(app.activity.getString(R.string.details)));
        // The vault was empty at the start, so an empty list means the wrong password left no
        // partial row.
        assertTrue(rows().isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();

        pickFile(doc);
        answer(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The third attempt uses the right password; waitForRow then decrypts the stored file with
        // the PIN and expects the plain bytes.
        typeAndOk("other");
        waitForRow("diary.txt", plain);
    }

    @Test
    public void anImageSharedAtLaunchIsImportedAndItsCopyRemoved() throws Exception {
        byte[] photo = jpeg(20, 20);
        Uri uri = hostFile("content://com.example.files/photos/7", "beach.jpg", photo);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);

        // A second TotalActivity is built with the SEND intent, as when the program is launched
        // from a share; rows and temp copies are read through this instance.
        TotalActivity shared = Robolectric.buildActivity(TotalActivity.class, send).setup().get();
        app.idle();
        answer(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        waitForRow(shared, "beach.jpg", photo);
        // copies counts the subfolders of the internal temp folder that still hold a file of this
        // name, so 0 means the working copy was removed.
        Program.waitUntil(() -> copies(shared, "beach.jpg") == 0);
        // The host's original file must survive, so the import deletes only its own copy.
        assertTrue(HostFiles.FILES.get(uri.toString()).file.exists());
    }

    @Test
    public void aSharedImageThatCannotBeOpenedIsRefusedAndNotImported() throws Exception {
        java.util.List<DFile> before = rows();

        // photos/404 has no FILES entry, so HostFiles.openFile throws FileNotFoundException and
        // the send must be refused with an error message.
        send(Uri.parse("content://com.example.files/photos/404"), "image/jpeg");

        assertTrue(message(ShadowDialog.getLatestDialog()).contains(app.activity.getString(R.string.error_handle_send_image)));
        app.idle();
        // Comparing names before and after shows that nothing was added by the failed send.
        assertEquals(names(before), names(rows()));
    }

    @Test
    public void severalSharedImagesAreImportedTogether() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        byte[] dune = jpeg(10, 10);
        byte[] cliff = jpeg(12, 12);
        uris.add(hostFile("content://com.example.files/photos/1", "dune.jpg", dune));
        uris.add(hostFile("content://com.example.files/photos/2", "cliff.jpg", cliff));

        // newIntent delivers SEND_MULTIPLE to the running activity; one answer to the dialog
        // imports both files.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        app.idle();
        answer(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        waitForRow("dune.jpg", dune);
        waitForRow("cliff.jpg", cliff);
    }

    @Test
    public void viewIsTakenOnlyWhenItNamesThisApp() throws Exception {
        byte[] doc = "a document".getBytes("UTF-8");
        Uri uri = hostFile("content://com.example.files/docs/9", "letter.txt", doc);

        Dialog before = ShadowDialog.getLatestDialog();
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
        app.idle();
        // An implicit VIEW shows no new dialog, so the latest dialog is still the same object.
        assertSame(before, ShadowDialog.getLatestDialog());

        // The same VIEW with this app's TotalActivity set as its component is taken up and leads
        // to the import dialog.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, uri).setComponent(new ComponentName(app.activity, TotalActivity.class)));
        app.idle();
        answer(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        waitForRow("letter.txt", doc);
    }

    @Test
    public void aFileInsideTheAppDataFolderIsRefused() throws Exception {
        File inside = new File(app.activity.getApplicationInfo().dataDir, "files/vault-secret.jpg");
        inside.getParentFile().mkdirs();
        Files.write(inside.toPath(), jpeg(8, 8));
        // Going up with "../" from external storage reaches the file inside the app data folder.
        // The URI's path therefore looks like it starts in external storage, but it resolves into
        // private data.
        File sneaky = new File(Environment.getExternalStorageDirectory(), "../" + relative(inside));

        send(Uri.fromFile(sneaky), "image/jpeg");
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains(app.activity.getString(R.string.error_handle_send_image)));
        app.idle();
        assertNull(app.activity.dfu.isEntryExists(root(), "vault-secret.jpg"));

        // A file really on external storage is accepted, so the refusal above depends on where the
        // path resolves, not on the file scheme.
        File outside = new File(Environment.getExternalStorageDirectory(), "Download/postcard.jpg");
        outside.getParentFile().mkdirs();
        byte[] postcard = jpeg(8, 8);
        Files.write(outside.toPath(), postcard);
        send(Uri.fromFile(outside), "image/jpeg");
        answer(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        waitForRow("postcard.jpg", postcard);
    }

    @Test
    public void theAppsOwnShareFoldersTellDecryptedFromEncrypted() throws Exception {
        java.util.List<DFile> before = rows();
        byte[] clip = "decrypted video".getBytes("UTF-8");
        // A file in share_d_images is imported with no dialog at all; waitForNewRow finds it by
        // content among rows whose uuid was not there before.
        File d = shareFile("share_d_images", "clip.mp4", clip);
        send(FileProvider.getUriForFile(app.activity, "ru.dalvilix.safephotolite.fileprovider", d), "video/mp4");
        waitForNewRow(before, clip);

        before = rows();
        byte[] photo = jpeg(16, 16);
        // Bytes encrypted with the PIN in share_e_images bring up the password prompt; the stored
        // row must hold the decrypted photo.
        File e = shareFile("share_e_images", "photo.jpg", encrypted(photo, PIN));
        send(FileProvider.getUriForFile(app.activity, "ru.dalvilix.safephotolite.fileprovider", e), "image/jpeg");
        typeAndOk(PIN);
        waitForNewRow(before, photo);

        // Another provider's URI whose path contains share_images_d is not one of the program's
        // share folders. It gets the ordinary question whether the data is encrypted.
        Uri lookalike = hostFile("content://com.example.files/share_images_d/3", "look.jpg", jpeg(8, 8));
        send(lookalike, "image/jpeg");
        assertEquals(app.activity.getString(R.string.import_data_encrypted), message(ShadowDialog.getLatestDialog()));
    }

    // -- the program's steps

    private ImportPlainFragment openDeviceGallery(int item) throws Exception {
        // dirs_add opens the list of import actions; chooseAction then picks one by its displayed
        // label.
        app.activity.findViewById(R.id.dirs_add).performClick();
        chooseAction(app.activity.getString(item));
        app.idle();
        ImportPlainFragment f = (ImportPlainFragment) app.activity.getCurrentFragmentX();
        // The loop ends as soon as the adapter has items. If FILES is empty, nothing can appear,
        // so it returns at once instead of running out the timeout.
        Program.waitUntil(() -> f.x.adapter.getCount() > 0 || HostFiles.FILES.isEmpty());
        return f;
    }

    private void pickFile(Uri doc) {
        app.activity.findViewById(R.id.dirs_add).performClick();
        chooseAction(app.activity.getString(R.string.other));
        app.idle();
        // The picker intent is only peeked so its action can be checked and the result delivered
        // for it.
        Intent picker = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        // Taking the intent off the queue makes the next pickFile peek its own picker, not this
        // stale one.
        shadowOf(app.activity).getNextStartedActivityForResult();
        app.idle();
    }

    private void send(Uri uri, String type) {
        // The intent goes to the already running activity through onNewIntent, not to a new
        // instance.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri));
        app.idle();
    }

    private void chooseAction(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content view is the ListView of actions; its rows are built straight from
        // the adapter because the list may not be laid out.
        ListView lv = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView title = lv.getAdapter().getView(i, null, lv).findViewById(R.id.lir_title);
            // contentEquals compares the label with the title's CharSequence, which may be styled
            // text.
            if (name.contentEquals(title.getText())) {
                // The click goes to the title view itself, so this relies on each row's title
                // handling the click.
                title.performClick();
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    private void clickItem(GridView grid, int position) {
        // A freshly built row view is passed with id 0, which is enough to fire the grid's item
        // click listener at that position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    private void answer(Dialog dialog, int button) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        app.idle();
    }

    private void typeAndOk(String text) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title first makes a wrong dialog fail here rather than at a confusing later
        // step.
        assertEquals(app.activity.getString(R.string.enter_pass), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        findEdit(dialog.getWindow().getDecorView()).setText(text);
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * A depth-first search returns the first EditText under the view, or null when there is none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static String message(Dialog dialog) {
        TextView m = dialog.findViewById(android.R.id.message);
        // An empty string instead of null lets callers use contains() on dialogs that have no
        // message view.
        return m == null ? "" : m.getText().toString();
    }

    // -- what the job produced

    private long root() throws Exception {
        return app.activity.dfu.getRoot().getFileId();
    }

    private DFile waitForRow(String name, byte[] bytes) throws Exception {
        return waitForRow(app.activity, name, bytes);
    }

    /** Waits for the row and for its file to hold the bytes, encrypted with the PIN. */
    private DFile waitForRow(TotalActivity a, String name, byte[] bytes) throws Exception {
        // The root id is read once; the condition then needs the row and its decrypted contents to
        // match, so a file still being written keeps the wait going.
        long root = root();
        Program.waitUntil(() -> a.dfu.isEntryExists(root, name) != null && holds(a.dfu.isEntryExists(root, name), bytes));
        return a.dfu.isEntryExists(root, name);
    }

    private void waitForNewRow(java.util.List<DFile> before, byte[] bytes) throws Exception {
        // Rows are told apart by uuid, so a new row is found whatever name it was given.
        java.util.List<String> old = new ArrayList<>();
        for (DFile f : before) {
            old.add(f.getUuid());
        }
        Program.waitUntil(() -> {
            for (DFile f : rows()) {
                if (!old.contains(f.getUuid()) && holds(f, bytes)) {
                    return true;
                }
            }
            return false;
        });
    }

    private boolean holds(DFile row, byte[] bytes) {
        try {
            return Arrays.equals(bytes, stored(row));
        } catch (Exception e) {
            return false;
        }
    }

    private java.util.List<DFile> rows() throws Exception {
        return app.activity.dfu.getChilds_NotDirectory(app.activity.dfu.getRoot());
    }

    private byte[] stored(DFile row) throws Exception {
        // Decrypted bytes are written through a scratch folder in the cache, kept apart from the
        // program's own folders.
        File dir = new File(app.activity.getCacheDir(), "test-dec");
        dir.mkdirs();
        return EncrypterMy.decryptF2B(PIN, app.activity.dfu.getFile(row), dir);
    }

    private static java.util.List<String> names(java.util.List<DFile> rows) {
        java.util.List<String> names = new ArrayList<>();
        for (DFile f : rows) {
            names.add(f.getName());
        }
        return names;
    }

    private static int copies(Activity a, String name) throws Exception {
        int n = 0;
        // listFiles returns null when the temp folder does not exist; that case counts as no
        // copies.
        File[] dirs = FileUtil.getInternalTempDir(a).listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (new File(dir, name).exists()) {
                n++;
            }
        }
        return n;
    }


    // -- the host's part

    private static void freeSpace(int blocks) {
        // The arguments are total, free and available blocks: 2_000_000 blocks in all, with the
        // given number free and available, for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, blocks, blocks);
    }

    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The colour comes from the size, so for example 40x30 gives rgb(200, 150, 90). Each
        // channel stays within 0..255 only for sides up to 51.
        b.eraseColor(Color.rgb(w * 5, h * 5, 90));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private byte[] encrypted(byte[] plain, String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The result has the same format as a file encrypted by the program, so the import paths
        // must handle it as an encrypted file.
        EncrypterMy.encrypt(password, new java.io.ByteArrayInputStream(plain), out);
        return out.toByteArray();
    }

    private File shareFile(String folder, String name, byte[] bytes) throws Exception {
        // The file is placed under the cache directory in the named folder, where the tests build
        // the program's share folders for FileProvider.
        File f = new File(new File(app.activity.getCacheDir(), folder), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private String relative(File inside) throws Exception {
        // For storage at /a/b/sdcard and a file at /a/data/files/x.jpg, this gives
        // ../data/files/x.jpg relative to /a/b. Adding it to sdcard/../ then leads back to the
        // file.
        return Environment.getExternalStorageDirectory().getCanonicalFile().getParentFile().toPath()
                .relativize(inside.getCanonicalFile().toPath()).toString();
    }

    private static Uri media(Uri collection, long id, String name, byte[] bytes, long dateSeconds) throws Exception {
        // The date is kept in milliseconds: 2_000 s becomes 2_000_000 ms, and value() gives
        // DATE_MODIFIED back as 2_000 s.
        return hostFile(ContentUris.withAppendedId(collection, id).toString(), name, bytes, dateSeconds * 1000);
    }

    private static Uri hostFile(String uri, String name, byte[] bytes) throws Exception {
        return hostFile(uri, name, bytes, System.currentTimeMillis());
    }

    private static Uri hostFile(String uri, String name, byte[] bytes, long date) throws Exception {
        // The folder number is the count of entries before this one, so two entries with the same
        // name get separate files.
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + HostFiles.FILES.size() + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        HostFiles.Entry e = new HostFiles.Entry();
        e.name = name;
        e.file = f;
        e.date = date;
        // Putting the same URI again replaces its entry, and the old file stays on disk.
        HostFiles.FILES.put(uri, e);
        return Uri.parse(uri);
    }

    /** The device's MediaStore and other apps' document providers: rows and bytes of files on the external storage. */
    public static class HostFiles extends ContentProvider {
        /**
         * The LinkedHashMap keeps insertion order, so query rows come back in the order the files
         * were added. Keys are full URI strings.
         */
        static final Map<String, Entry> FILES = new LinkedHashMap<>();

        static class Entry {
            String name;
            File file;
            /**
             * This date is in milliseconds.
             */
            long date;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // With no projection, the columns are name, size, modification time in milliseconds
            // and path.
            String[] cols = projection != null ? projection : new String[]{
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, "last_modified", MediaStore.MediaColumns.DATA};
            MatrixCursor c = new MatrixCursor(cols);
            for (Map.Entry<String, Entry> e : FILES.entrySet()) {
                // The query matches the URI itself or anything under it, so the collection URI
                // lists every item. The added "/" keeps photos/1 from matching photos/10.
                if (e.getKey().equals(uri.toString()) || e.getKey().startsWith(uri + "/")) {
                    Object[] row = new Object[cols.length];
                    for (int i = 0; i < cols.length; i++) {
                        row[i] = value(Uri.parse(e.getKey()), e.getValue(), cols[i]);
                    }
                    c.addRow(row);
                }
            }
            return c;
        }

        private static Object value(Uri uri, Entry e, String col) {
            switch (col) {
                case MediaStore.MediaColumns._ID:
                    // parseId reads the last path segment as a number, so asking for _ID on a URI
                    // such as document/minutes.txt throws NumberFormatException.
                    return ContentUris.parseId(uri);
                case MediaStore.MediaColumns.DISPLAY_NAME:
                    return e.name;
                case MediaStore.MediaColumns.SIZE:
                    return e.file.length();
                case MediaStore.MediaColumns.DATE_MODIFIED:
                    // MediaStore's DATE_MODIFIED is in seconds, while last_modified gives the
                    // stored milliseconds unchanged.
                    return e.date / 1000;
                case "last_modified":
                    return e.date;
                case MediaStore.MediaColumns.DATA:
                    return e.file.getAbsolutePath();
                default:
                    // Any column not handled here is returned as null.
                    return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only an exact URI opens a file; anything else, such as photos/404, throws
            // FileNotFoundException.
            Entry e = FILES.get(uri.toString());
            if (e == null) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI, so callers get the type only from the intent.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update change nothing
            // and return 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
