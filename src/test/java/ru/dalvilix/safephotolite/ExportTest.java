/*
 * Checks the selection bar's export and share flows against a host documents provider. setUp
 * registers a provider that serves real folders by path, starts the program, and discards the
 * intents started so far. Each test stores files through the DAO, selects them in the grid, and
 * walks the action lists and password dialogs. It then either answers the folder picker with a
 * temporary folder or reads the URIs out of the share chooser's intent. Results are checked by
 * reading that folder directly, or by decrypting with the PIN or the typed password.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vs.crypt.CryptoSwitcher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.import_.DataImportAction2.EncryptionMode;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final String PIN = "1234";
    private static final byte[] ONE = "first photo".getBytes();
    private static final byte[] TWO = "second photo".getBytes();
    private static final byte[] THREE = "third photo".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Program app;
    private File picked;

    /** The host's document tree: a SAF provider serving a folder on this machine. */
    public static class Tree extends DocumentsProvider {
        static final String AUTHORITY = "host.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            // Document ids are absolute paths, so the new document's id is just its path under the
            // parent.
            File f = new File(parentId, name);
            try {
                // Any failure, whether a false return or an IOException, ends in
                // FileNotFoundException.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile())
                    return f.getPath();
            } catch (IOException ignored) {
            }
            throw new FileNotFoundException(f.getPath());
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // The trailing slash keeps sibling prefixes apart: /x/b is not a child of /x/bc, while
            // /x/b/c is a child of /x/b.
            return id.startsWith(parentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // parseMode turns the mode string the resolver passes ("r", "w", "rw" and so on) into
            // open flags.
            return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        picked = tmp.newFolder("picked");
        // The provider is exported with grantUriPermissions and the documents permission for
        // reading and writing, so tree URIs handed back to the app can be used.
        ProviderInfo info = new ProviderInfo();
        info.authority = Tree.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Tree.class).create(info);
        app = Program.startUnlocked(PIN);
        // Setting the PIN restarts the activity; only what the export starts is looked at.
        shadowOf(app.activity).clearNextStartedActivities();
    }

    @Test
    public void exportsDecryptedCopiesKeepingTheFolderTree() throws Exception {
        // A folder holding one file, plus a file at the root, so the export must recreate album/
        // in the picked folder.
        DFile album = dir("album");
        put(album, "a.jpg", ONE);
        put(root(), "b.jpg", TWO);
        select("album", "b.jpg");

        // Mode 0 exports decrypted copies; its extra confirmation is pressed inside export().
        export(0);
        pickFolder();

        assertEquals(app.activity.getString(R.string.success), message(awaitReport()));
        assertArrayEquals(ONE, read(new File(picked, "album/a.jpg")));
        assertArrayEquals(TWO, read(new File(picked, "b.jpg")));
    }

    @Test
    public void exportsCopiesEncryptedWithTheCurrentPasswordUnderRandomNames() throws Exception {
        put(root(), "a.jpg", ONE);
        select("a.jpg");

        export(1);
        // After mode 1, two dialogs follow: the first is answered with its negative button, the
        // second with its positive one.
        button(AlertDialog.BUTTON_NEGATIVE);
        button(AlertDialog.BUTTON_POSITIVE);
        pickFolder();

        assertEquals(app.activity.getString(R.string.success), message(awaitReport()));
        String[] names = picked.list();
        assertEquals(1, names.length);
        // A 36-character name of hex digits and dashes, followed by the original name and ".splc".
        assertTrue(names[0], names[0].matches("[0-9a-f-]{36}\\.jpg\\.splc"));
        // The copy is encrypted with the current password, so the PIN decrypts it back to the
        // original bytes.
        assertArrayEquals(ONE, decrypt(PIN, new File(picked, names[0])));
    }

    @Test
    public void exportsCopiesReEncryptedWithANewPassword() throws Exception {
        put(root(), "a.jpg", ONE);
        select("a.jpg");

        export(2);
        // Mode 2 asks for a new password; two more positive presses follow before the folder
        // picker.
        type("secret");
        button(AlertDialog.BUTTON_POSITIVE);
        button(AlertDialog.BUTTON_POSITIVE);
        pickFolder();

        assertEquals(app.activity.getString(R.string.success), message(awaitReport()));
        // Re-encrypted copies keep their original name, unlike mode 1.
        assertArrayEquals(ONE, decrypt("secret", new File(picked, "a.jpg")));
    }

    @Test
    public void exportsEveryChildOfEachSelectedFolder() throws Exception {
        DFile first = dir("first");
        put(first, "a.jpg", ONE);
        put(first, "b.jpg", TWO);
        DFile second = dir("second");
        put(second, "c.jpg", THREE);
        put(second, "d.jpg", ONE);
        // Selecting folders exports all their children into matching subfolders.
        select("first", "second");

        export(0);
        pickFolder();

        assertEquals(app.activity.getString(R.string.success), message(awaitReport()));
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), sorted(new File(picked, "first").list()));
        assertEquals(Arrays.asList("c.jpg", "d.jpg"), sorted(new File(picked, "second").list()));
        assertArrayEquals(THREE, read(new File(picked, "second/c.jpg")));
    }

    @Test
    public void sharesDecryptedCopiesThroughTheFileProvider() throws Exception {
        put(root(), "a.jpg", ONE);
        put(root(), "b.jpg", TWO);
        select("a.jpg", "b.jpg");

        List<Uri> uris = share(0);

        assertEquals(2, uris.size());
        assertArrayEquals(ONE, open(uris.get(0)));
        assertArrayEquals(TWO, open(uris.get(1)));
        // The activity's own check must see the shared copy as plain.
        assertEquals(EncryptionMode.NOT_ENCRYPTED, app.activity.getEncryptionMode_forImage(uris.get(0)));
    }

    @Test
    public void sharedEncryptedCopiesAreMarkedEncryptedForTheImport() throws Exception {
        put(root(), "a.jpg", ONE);
        select("a.jpg");

        Uri current = share(1).get(0);
        assertArrayEquals(ONE, decrypt(PIN, open(current)));
        assertEquals(EncryptionMode.ENCRYPTED, app.activity.getEncryptionMode_forImage(current));

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        select("a.jpg");
        // Share mode 2 asks for a password; the copy must decrypt with that password, not the PIN.
        Uri reEncrypted = shareReEncrypted("secret");
        assertArrayEquals(ONE, decrypt("secret", open(reEncrypted)));
        assertEquals(EncryptionMode.ENCRYPTED, app.activity.getEncryptionMode_forImage(reEncrypted));
    }

    @Test
    public void aCancelledPickerReportsFailureAndAnEmptySharePasswordIsRefused() throws Exception {
        put(root(), "a.jpg", ONE);
        select("a.jpg");

        export(0);
        idle();
        Intent picker = shadowOf(app.activity).getNextStartedActivity();
        // Cancelling the folder picker must end the export with a failure report.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith(app.activity.getString(R.string.fail)));
        // The progress view is hidden again, and nothing was written to the picked folder.
        assertEquals(0f, app.activity.findViewById(R.id.progress).getAlpha(), 0f);
        assertEquals(0, picked.list().length);
        button(AlertDialog.BUTTON_POSITIVE);

        app.activity.findViewById(R.id.selectShare).performClick();
        idle();
        item(2);
        // An empty password for re-encrypted sharing is refused with a warning, and no chooser is
        // started.
        type("");
        assertEquals(app.activity.getString(R.string.pass_warn_empty), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    private DFileUtil dfu() {
        return app.activity.dfu;
    }

    private DFile root() throws Exception {
        return dfu().getRoot();
    }

    private DFile dir(String name) throws Exception {
        return dfu().createDir(name, root());
    }

    private void put(DFile dir, String name, byte[] bytes) throws Exception {
        dfu().setFileBytes(dfu().createFile(dir.getFileId(), name), bytes);
    }

    /** Leaves select mode, reloads the grid, then long-clicks the first entry and clicks the others. */
    private void select(String... names) throws Exception {
        IOFragment gallery = app.gallery();
        // A click on the cancel button leaves any earlier select mode first; otherwise the
        // long-click below would hit a grid already in select mode.
        if (gallery.x.selector.selectMode)
            app.activity.findViewById(R.id.selectCancel).performClick();
        gallery.update();
        GridView grid = gallery.x.gridView;
        // Waits up to 100 rounds of 50 ms for the reloaded grid to get an adapter.
        for (int i = 0; i < 100 && grid.getAdapter() == null; i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        for (int n = 0; n < names.length; n++) {
            int pos = indexOf(gallery, names[n]);
            View cell = grid.getAdapter().getView(pos, null, grid);
            // The first long-click enters select mode, and later plain taps add files to the
            // selection.
            if (n == 0)
                grid.getOnItemLongClickListener().onItemLongClick(grid, cell, pos, pos);
            else
                grid.performItemClick(cell, pos, pos);
        }
        idle();
    }

    private int indexOf(IOFragment gallery, String name) {
        for (int i = 0; i < gallery.x.items.size(); i++) {
            if (gallery.x.items.get(i).getName().equals(name))
                return i;
        }
        throw new AssertionError("not in the grid: " + name);
    }

    /** Selection bar: move / export, then the export mode. */
    private void export(int mode) {
        // The move button opens the action list whose second entry is export; the mode list
        // follows.
        app.activity.findViewById(R.id.selectMove).performClick();
        idle();
        item(1);
        item(mode);
        if (mode == 0)
            button(AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers the folder picker with the host's tree. */
    private void pickFolder() {
        idle();
        Intent picker = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Uses the picked folder's path as the tree's document id, which matches how Tree names
        // documents.
        Uri tree = DocumentsContract.buildTreeDocumentUri(Tree.AUTHORITY, picked.getPath());
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    }

    private List<Uri> share(int mode) {
        app.activity.findViewById(R.id.selectShare).performClick();
        idle();
        item(mode);
        return sent();
    }

    private Uri shareReEncrypted(String pass) {
        app.activity.findViewById(R.id.selectShare).performClick();
        idle();
        item(2);
        type(pass);
        return sent().get(0);
    }

    private List<Uri> sent() {
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND_MULTIPLE intent, and its stream extra holds the shared
        // URIs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void item(int pos) {
        // A null view is enough, because the list's item listener reads only the position.
        latest().getListView().performItemClick(null, pos, pos);
        idle();
    }

    /** Presses a button of the latest dialog, a platform or an AndroidX one alike. */
    private void button(int which) {
        // button1 is the positive button; any other value is treated as the negative button2.
        int id = which == AlertDialog.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2;
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** Types into the latest dialog's text field and presses OK. */
    private void type(String text) {
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    private static EditText editText(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        }
        return null;
    }

    /** Waits for the dialog that reports the end of the background copy. */
    private Dialog awaitReport() throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200; i++) {
            idle();
            // A report counts as arrived once the latest dialog differs from the one seen before
            // the wait. Up to 200 rounds of idling and 50 ms sleeps are allowed.
            if (ShadowDialog.getLatestDialog() != before)
                return ShadowDialog.getLatestDialog();
            Thread.sleep(50);
        }
        fail("no report");
        return null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs what is due on the main thread, then lets the buttons' double-click guard pass. */
    private void idle() {
        // idleFor moves the paused main looper's clock forward 600 ms and runs whatever falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private byte[] open(Uri uri) throws IOException {
        // Reads through the app's resolver, so share URIs are served by the app's file provider.
        try (InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] decrypt(String pass, File f) throws Exception {
        // Every call writes to the same "dec" file, overwriting the previous result.
        File out = new File(tmp.getRoot(), "dec");
        CryptoSwitcher.decryptF2F(pass, f, out);
        return read(out);
    }

    private byte[] decrypt(String pass, byte[] bytes) throws Exception {
        File in = tmp.newFile();
        Files.write(in.toPath(), bytes);
        return decrypt(pass, in);
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        // A null comparator sorts the names in natural order, so the check does not depend on
        // listing order.
        list.sort(null);
        return list;
    }
}
