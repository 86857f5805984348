/*
 * Drives the gallery screen end to end under Robolectric. Each test seeds folders and files
 * through the activity's dfu store, then reloads the grid. It then acts as a user would, by
 * tapping cells, buttons, action lists and dialogs, and checks both the names listed and what the
 * store holds afterwards. The helpers share one flow: a tap or click is followed by idling the
 * main looper and, where the grid may reload, by reloaded(), which polls until the AsyncTask pool
 * is empty and the progress bar is hidden. Dialog helpers work on the most recently shown dialog,
 * so each step must open its dialog before the next helper reads it.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vs.dialog.dlgactions.Act;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import ru.dalvilix.safephotolite.action.PasteEntriesAction2;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.fragment.media.MediaPagerFragment;
import ru.dalvilix.safephotolite.fragment.photo_edit.CropFragment;
import ru.dalvilix.safephotolite.fragment.photo_edit.PaintFragment;
import ru.dalvilix.safephotolite.fragment.updates.UpdatesFragment;
import ru.dalvilix.safephotolite.util.action.ActionResult;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;
import ru.dalvilix.safephotolite.util.view.DigitTextView2;

/**
 * Robolectric runs the activity, main looper, toasts and dialogs inside the JVM, so the tests can
 * step the looper themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Replaced in sortsByDateTypeAndSizeAndKeepsTheChoice after a relaunch, so helpers read
     * app.activity afresh on every call instead of keeping it.
     */
    private Program app;
    /**
     * Taken once in start(); entries created under it are not listed until reload() runs.
     */
    private DFile root;

    @Before
    public void start() throws Exception {
        // Setting the PIN on the first launch restarts the activity; the tests use the new one.
        Program.startUnlocked("1234");
        // The tests drive this second launch, and typing the same PIN takes it past the lock.
        app = Program.start();
        app.type("1234");
        root = app.activity.dfu.getRoot();
    }

    @Test
    public void opensFoldersShowsThePathAndGoesUpByButtonAndBack() throws Exception {
        // Two levels deep, so that the level-up button and back can each be checked for going up
        // exactly one level.
        DFile album = app.activity.dfu.createDir("album", root);
        app.activity.dfu.createDir("sub", album);
        reload();

        tap("album");
        assertEquals(List.of("sub"), shown());
        assertTrue(path().endsWith("album"));
        tap("sub");
        assertTrue(shown().isEmpty());
        // The path lists both folder names in order, album before sub.
        assertTrue(path().matches(".*album.*sub"));

        click(R.id.dirs_level_up);
        reloaded();
        assertEquals(List.of("sub"), shown());
        back();
        reloaded();
        assertEquals(List.of("album"), shown());
        // At the root the path label is a single backslash.
        assertEquals("\\", path());
    }

    @Test
    public void backAtTheRootWarnsOnceThenLeaves() {
        // The first press at the root only shows the toast and keeps the activity; only a second
        // press finishes it.
        back();
        assertEquals(app.activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
        back();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void backWarnsAtTheRootAfterViewingAFileThere() throws Exception {
        // Viewing a file and coming back must leave the root gallery in a state where back still
        // warns instead of leaving at once.
        file(root, "a.jpg", png(8, 8));
        reload();
        tap("a.jpg");
        back();
        reloaded();
        // Back from the viewer returns to the gallery fragment, so io() is not null again.
        assertNotNull(io());

        back();
        assertEquals(app.activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void tappingAFileOpensTheViewerOnIt() throws Exception {
        file(root, "a.jpg", png(8, 8));
        file(root, "b.jpg", png(8, 8));
        reload();

        // b.jpg is the second file, so this checks that the viewer opens at the tapped position
        // and not at the first file.
        tap("b.jpg");
        assertEquals("b.jpg", viewed());
    }

    @Test
    public void longPressSelectsTheCountShowsSelectAllAndCancel() throws Exception {
        app.activity.dfu.createDir("album", root);
        file(root, "a.jpg", png(8, 8));
        file(root, "b.jpg", png(8, 8));
        reload();

        // A long press enters selection mode with the pressed item selected; later plain taps add
        // to the selection instead of opening the item.
        longPress("a.jpg");
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.actionBarSelect).getVisibility());
        assertEquals(1, count());
        tap("b.jpg");
        assertEquals(2, count());

        click(R.id.selectCancel);
        assertEquals(View.GONE, app.activity.findViewById(R.id.actionBarSelect).getVisibility());
        assertEquals(0, io().x.selector.getCount());

        // Select all counts folders too: one folder plus two files gives 3.
        click(R.id.dirs_options);
        act(R.string.select_all);
        assertEquals(3, count());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.actionBarSelect).getVisibility());
    }

    @Test
    public void createsAFolderAndRefusesAnEmptyOrTakenName() throws Exception {
        addFolder("album");
        assertNotNull(app.activity.dfu.isEntryExists(root.getFileId(), "album"));
        assertEquals(List.of("album"), shown());

        // An empty name is refused with a message, and nothing is created.
        addFolder("");
        assertEquals(app.activity.getString(R.string.can_not_be_empty), message(latest()));
        addFolder("album");
        assertTrue(message(latest()).contains(app.activity.getString(R.string.exist_already)));
        // After both refused attempts the root still holds only the first album.
        assertEquals(1, app.activity.dfu.list(root).size());
    }

    @Test
    public void renamesAFolderAndAFileButNotToATakenName() throws Exception {
        app.activity.dfu.createDir("album", root);
        DFile a = file(root, "a.jpg", png(8, 8));
        reload();

        rename("album", "trips");
        // Folders stay ahead of files after a rename.
        assertEquals(List.of("trips", "a.jpg"), shown());
        rename("a.jpg", "beach.jpg");
        assertEquals(List.of("trips", "beach.jpg"), shown());
        assertEquals("beach.jpg", app.activity.dfu.dao().find(a.getFileId()).getName());

        // A file may not take a folder's name, so the name check covers both kinds, and the stored
        // name stays beach.jpg.
        rename("beach.jpg", "trips");
        assertTrue(message(latest()).contains(app.activity.getString(R.string.exist)));
        assertEquals("beach.jpg", app.activity.dfu.dao().find(a.getFileId()).getName());
    }

    @Test
    public void deletesSelectedFilesAndFoldersWithTheirContents() throws Exception {
        DFile album = app.activity.dfu.createDir("album", root);
        DFile inside = file(album, "in.jpg", png(8, 8));
        DFile a = file(root, "a.jpg", png(8, 8));
        DFile kept = file(root, "kept.jpg", png(8, 8));
        reload();

        // album holds in.jpg, so deleting the folder must also remove its child's row and its file
        // on disk.
        select("album", "a.jpg");
        click(R.id.selectOptions);
        act(R.string.delete);
        // Delete asks for confirmation first; only the positive button runs it.
        positive(latest());
        reloaded();

        assertEquals(List.of("kept.jpg"), shown());
        assertEquals(app.activity.getString(R.string.action_success), ShadowToast.getTextOfLatestToast());
        for (DFile gone : new DFile[]{album, inside, a}) {
            assertNull(app.activity.dfu.dao().find(gone.getFileId()));
        }
        // getFile maps an entry to its file on disk. The files of the removed entries are gone,
        // while kept.jpg's file remains.
        assertFalse(app.activity.dfu.getFile(inside).exists());
        assertFalse(app.activity.dfu.getFile(a).exists());
        assertTrue(app.activity.dfu.getFile(kept).exists());
    }

    @Test
    public void movesSelectedEntriesToAFolderPickedInTheTree() throws Exception {
        DFile dest = app.activity.dfu.createDir("dest", root);
        DFile album = app.activity.dfu.createDir("album", root);
        DFile a = file(root, "a.jpg", png(8, 8));
        reload();

        select("album", "a.jpg");
        click(R.id.selectMove);
        // The first item of the move menu opens the folder tree picker read below.
        item(0);
        AlertDialog picker = (AlertDialog) latest();
        ListView tree = (ListView) shadowOf(picker).getView();
        // Rows are built from the tree's adapter, and clicking the one titled dest starts the
        // move.
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            View row = tree.getAdapter().getView(i, null, tree);
            if ("dest".equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
                row.performClick();
            }
        }
        reloaded();

        assertEquals(List.of("dest"), shown());
        assertEquals(dest.getFileId(), app.activity.dfu.dao().find(a.getFileId()).getParentFileId());
        assertEquals(dest.getFileId(), app.activity.dfu.dao().find(album.getFileId()).getParentFileId());
        // Moving changes only the parent id; the file's data on disk is still there.
        assertTrue(app.activity.dfu.getFile(a).exists());
        tap("dest");
        assertEquals(List.of("album", "a.jpg"), shown());
    }

    @Test
    public void aPasteThatThrowsIsReportedAsFailed() throws Exception {
        DFile dest = app.activity.dfu.createDir("dest", root);
        // Made without content, unlike entries made through file(). The test expects the paste to
        // fail on it.
        DFile lost = app.activity.dfu.createFile(root.getFileId(), "lost.jpg");
        // A one-element array lets the callback lambda store the result. The action reports back
        // asynchronously, so waitUntil polls for it.
        ActionResult[] result = {null};

        new PasteEntriesAction2(app.activity, dest, List.of(lost), true, r -> result[0] = r).performAction();
        waitUntil(() -> result[0] != null);

        assertFalse(result[0].ok);
    }

    @Test
    public void sortsByNameWithFoldersFirst() throws Exception {
        file(root, "a.jpg", png(8, 8));
        app.activity.dfu.createDir("m", root);
        file(root, "Z.jpg", png(8, 8));
        app.activity.dfu.createDir("B", root);
        reload();

        // Folders come first, and each group is ordered by name ignoring case: B before m, a.jpg
        // before Z.jpg.
        assertEquals(List.of("B", "m", "a.jpg", "Z.jpg"), shown());
    }

    @Test
    public void sortsByDateTypeAndSizeAndKeepsTheChoice() throws Exception {
        // Sizes and dates are picked so each order differs. Date, newest first: small 3000, mid
        // 2000, big 1000. Type by extension: mp4, png, txt. Size, largest first: big 5000, mid
        // 1000, small 10.
        DFile small = file(root, "small.txt", new byte[10]);
        // The new timestamp only takes effect in the store after save().
        small.setLastModified(3000);
        app.activity.dfu.save(small);
        DFile big = file(root, "big.png", new byte[5000]);
        big.setLastModified(1000);
        app.activity.dfu.save(big);
        DFile mid = file(root, "mid.mp4", new byte[1000]);
        mid.setLastModified(2000);
        app.activity.dfu.save(mid);
        reload();

        sortBy(1);
        assertEquals(List.of("small.txt", "mid.mp4", "big.png"), shown());
        sortBy(2);
        assertEquals(List.of("mid.mp4", "big.png", "small.txt"), shown());
        sortBy(3);
        assertEquals(List.of("big.png", "mid.mp4", "small.txt"), shown());

        // Relaunching reads the sort choice back from the prefs; index 3 is the size order chosen
        // last.
        app = Program.start();
        app.type("1234");
        reloaded();
        assertEquals(3, new AppPrefs(app.activity).get_sort_type_dfile_index());
        assertEquals(List.of("big.png", "mid.mp4", "small.txt"), shown());
    }

    @Test
    public void favouritesFilterShowsStarredThenNotStarredThenAll() throws Exception {
        DFile starred = file(root, "star.jpg", png(8, 8));
        // An extra of "1" marks the entry as a favourite, as the star toggle test below also
        // shows.
        starred.setExtra("1");
        app.activity.dfu.save(starred);
        file(root, "plain.jpg", png(8, 8));
        reload();

        click(R.id.dirs_options);
        act(R.string.favourites);
        reloaded();
        assertEquals(List.of("star.jpg"), shown());

        click(R.id.dirs_options);
        act(R.string.not_favourites);
        reloaded();
        assertEquals(List.of("plain.jpg"), shown());

        // Level up at the root leaves the filter, so both files show again, in name order.
        click(R.id.dirs_level_up);
        reloaded();
        assertEquals(List.of("plain.jpg", "star.jpg"), shown());
    }

    @Test
    public void showsTheInfoOfTheSelectedEntry() throws Exception {
        DFile a = file(root, "a.jpg", png(8, 8));
        reload();

        select("a.jpg");
        click(R.id.selectOptions);
        act(R.string.information);

        Dialog info = latest();
        assertTrue(message(info).startsWith(app.activity.getString(R.string.file)));
        assertTrue(message(info).contains("a.jpg"));
        // The size shown is the on-disk length of the file, formatted by XIO.formatSize.
        assertTrue(message(info).contains(XIO.formatSize(app.activity.dfu.getFile(a).length())));
    }

    @Test
    public void storageInfoTellsTheFileCountAndSizeOfTheHomeFolder() throws Exception {
        DFile album = app.activity.dfu.createDir("album", root);
        DFile a = file(album, "a.jpg", new byte[100]);
        DFile b = file(root, "b.jpg", new byte[3000]);
        reload();
        // The expected size adds the files on disk from both the root and the subfolder. The
        // expected count is "2" with one folder and two files, so folders are not counted.
        long size = app.activity.dfu.getFile(a).length() + app.activity.dfu.getFile(b).length();

        click(R.id.dirs_options);
        act(R.string.attention);
        // A progress dialog shows while the count runs; waiting for a newer dialog yields the
        // result dialog.
        Dialog progress = latest();
        app.idle();
        waitUntil(() -> latest() != progress);

        assertEquals(app.activity.getString(R.string.home_folder_structure_description_2,
                FileUtil.getExternalAppFilesDir(app.activity).getAbsolutePath(), "2", XIO.formatSize(size)), message(latest()));
    }

    @Test
    public void editMenuOpensCropAndPaintOnTheSelectedImage() throws Exception {
        file(root, "a.jpg", png(8, 8));
        DFile b = file(root, "b.jpg", png(8, 8));
        reload();

        editMenu("b.jpg");
        act(R.string.crop_and_rotate);
        Fragment crop = app.activity.getCurrentFragmentX();
        assertTrue(crop instanceof CropFragment);
        // argUUID is read by reflection to check that the editor received b and not the first
        // image.
        assertEquals(b.getUuid(), ReflectionHelpers.getField(crop, "argUUID"));

        // Return to the gallery before opening the second editor from the same menu.
        app.activity.launchIO();
        app.idle();
        editMenu("b.jpg");
        act(R.string.paint);
        Fragment paint = app.activity.getCurrentFragmentX();
        assertTrue(paint instanceof PaintFragment);
        assertEquals(b.getUuid(), ReflectionHelpers.getField(paint, "argUUID"));
    }

    @Test
    public void editMenuOpensTrimOnTheSelectedVideo() throws Exception {
        file(root, "a.jpg", png(8, 8));
        file(root, "clip.mp4", new byte[100]);
        reload();

        editMenu("clip.mp4");
        act(R.string.trim_video);
        // Trim opens the media viewer on the clip itself.
        assertEquals("clip.mp4", viewed());
    }

    @Test
    public void editMenuStarTogglesTheVideosFavourite() throws Exception {
        DFile clip = file(root, "clip.mp4", new byte[100]);
        reload();

        editMenu("clip.mp4");
        act(R.string.favourites);
        assertEquals("1", app.activity.dfu.dao().find(clip.getFileId()).getExtra());
        // Starring keeps the gallery on screen instead of opening another fragment.
        assertTrue(app.activity.getCurrentFragmentX() instanceof IOFragment);

        editMenu("clip.mp4");
        act(R.string.favourites);
        // Starring again clears the extra to null rather than setting another value.
        assertNull(app.activity.dfu.dao().find(clip.getFileId()).getExtra());
    }

    @Test
    public void whatsNewBadgeOpensTheUpdatesAndThenHides() throws Exception {
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.dirs_updates).getVisibility());
        click(R.id.dirs_updates);
        assertTrue(app.activity.getCurrentFragmentX() instanceof UpdatesFragment);

        // Once the updates screen has been opened, the badge stays hidden on return.
        app.activity.launchIO();
        app.idle();
        assertEquals(View.GONE, app.activity.findViewById(R.id.dirs_updates).getVisibility());
    }

    @Test
    public void buyProShowsTheOfferAndTheAppStaysUnpaid() {
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.dirs_help).getVisibility());
        click(R.id.dirs_help);

        AlertDialog offer = (AlertDialog) latest();
        assertTrue(offer.isShowing());
        assertTrue(message(offer).contains(app.activity.getString(R.string.upgrade_to_pro)));
        assertEquals(app.activity.getString(R.string.buy), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        // Pressing buy under test leaves the app unpaid, so the pro button stays visible.
        assertFalse(app.activity.billing.isPROPurchased(app.activity));
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.dirs_help).getVisibility());
    }

    @Test
    public void gridShowsThumbnailsForImagesAndVideosAndAnIconForAudio() throws Exception {
        file(root, "a.jpg", png(40, 30));
        DFile clip = file(root, "clip.mp4", new byte[100]);
        // A plain copy in the cache gives Robolectric's retriever a path to serve a 24 by 18 frame
        // from. cacheThumbnail then stores that thumbnail under the clip's stored path.
        File plain = new File(app.activity.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write(new byte[100]);
        }
        ShadowMediaMetadataRetriever.addFrame(plain.getAbsolutePath(), 1, Bitmap.createBitmap(24, 18, Bitmap.Config.ARGB_8888));
        ThumbnailCache.cacheThumbnail(app.activity, app.activity.dfu.getFile(clip).getAbsolutePath(), plain);
        file(root, "song.mp3", new byte[100]);
        file(root, "notes.txt", new byte[100]);
        reload();

        // Thumbnails load in the background, so poll until the cell holds a bitmap with the
        // image's own width, 40.
        waitUntil(() -> bitmap(thumb("a.jpg")) != null && bitmap(thumb("a.jpg")).getWidth() == 40);
        assertEquals(30, bitmap(thumb("a.jpg")).getHeight());
        waitUntil(() -> bitmap(thumb("clip.mp4")) != null && bitmap(thumb("clip.mp4")).getWidth() == 24);
        assertEquals(R.drawable.ic_slow_motion_video_white_48dp, shadowOf(overlay("clip.mp4").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.audio, shadowOf(overlay("song.mp3").getDrawable()).getCreatedFromResId());
        // Audio cells still get a bitmap under the audio overlay.
        assertNotNull(bitmap(thumb("song.mp3")));
        assertEquals(R.drawable.empty, shadowOf(overlay("notes.txt").getDrawable()).getCreatedFromResId());
        // Files that are neither images nor media show their name without the extension.
        assertEquals("notes", ((TextView) cell("notes.txt").findViewById(R.id.nameOfNotImage)).getText().toString());
    }

    // ---- steps ----

    private IOFragment io() {
        // May be null while another fragment is current; tap() and reloaded() check for that.
        return app.gallery();
    }

    /**
     * Creates the entry, then writes its content through the store, and returns the DFile for
     * later checks by id.
     */
    private DFile file(DFile dir, String name, byte[] plain) throws Exception {
        DFile f = app.activity.dfu.createFile(dir.getFileId(), name);
        app.activity.dfu.setFileBytes(f, plain);
        return f;
    }

    /**
     * Encodes a solid red bitmap of w by h as PNG, so the gallery decodes it to exactly those
     * sizes; PNG is lossless, so the quality value has no effect.
     */
    private static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void reload() throws Exception {
        // Asks the gallery to refresh from the store, then waits for the load to settle.
        io().update();
        reloaded();
    }

    /**
     * Waits until the background work has ended and the grid has finished loading (the loader
     * hides its progress bar), twice in a row, so a result still to be posted is not missed.
     */
    private void reloaded() {
        // The counter sits in an array so the lambda can change it; any failed check resets it to
        // zero, so two passing checks must come in a row.
        int[] settled = {0};
        waitUntil(() -> {
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean done = io() != null && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                    && io().mAQuery.id(R.id.progress).getView().getAlpha() == 0f;
            settled[0] = done ? settled[0] + 1 : 0;
            return settled[0] >= 2;
        });
        // Runs whatever the last background result posted to the main looper.
        app.idle();
    }

    /**
     * Reads the fragment's item list in display order, not the views, so it also covers entries
     * that are off screen.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (DFile f : io().x.items) {
            names.add(f.getName());
        }
        return names;
    }

    private String path() {
        return ((TextView) app.activity.findViewById(R.id.dirs_path)).getText().toString();
    }

    private int count() {
        return ((DigitTextView2) app.activity.findViewById(R.id.selectCount)).getValue();
    }

    private GridView grid() {
        return app.activity.findViewById(R.id.grid_view);
    }

    private View cell(String name) {
        int pos = shown().indexOf(name);
        assertTrue(name, pos >= 0);
        // Grid children are counted from the first visible position, so the cell must be on
        // screen; a missing name or cell fails with the name as the message.
        View v = grid().getChildAt(pos - grid().getFirstVisiblePosition());
        assertNotNull(name, v);
        return v;
    }

    private void tap(String name) {
        // Position and id come from the listed order, as a real grid click would pass them.
        grid().performItemClick(cell(name), shown().indexOf(name), 0);
        app.idle();
        // The tap may have replaced the gallery, for example with the viewer; only wait for a
        // reload when the gallery is still there.
        if (io() != null) {
            reloaded();
        }
    }

    private void longPress(String name) {
        // Calls the listener directly and only idles, so no grid reload is awaited.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), cell(name), shown().indexOf(name), 0);
        idle();
    }

    private void select(String... names) {
        // The first name starts selection mode; the rest are added with plain taps.
        longPress(names[0]);
        for (int i = 1; i < names.length; i++) {
            tap(names[i]);
        }
    }

    private void editMenu(String name) {
        select(name);
        // With one entry selected, this button opens the edit action list for it.
        click(R.id.selectRename);
    }

    private void rename(String name, String to) {
        editMenu(name);
        act(R.string.rename);
        edit(to);
        reloaded();
    }

    private void addFolder(String name) {
        click(R.id.dirs_add);
        act(R.string.directory);
        edit(name);
        reloaded();
    }

    /**
     * which is the index in the sort list: as the test shows, 1 is date, 2 is type and 3 is size.
     */
    private void sortBy(int which) {
        click(R.id.dirs_options);
        act(R.string.sort);
        item(which);
        reloaded();
    }

    private String viewed() {
        Fragment f = app.activity.getCurrentFragmentX();
        assertTrue(f instanceof MediaPagerFragment);
        MediaPagerFragment pager = (MediaPagerFragment) f;
        // The pager's file list is private, so it is read by reflection and indexed by the
        // position the pager was opened at.
        List<DFile> files = ReflectionHelpers.getField(pager.mL, "mMapIndexPath");
        return files.get(pager.argPosition).getName();
    }

    private ImageView thumb(String name) {
        return cell(name).findViewById(R.id.image);
    }

    private ImageView overlay(String name) {
        return cell(name).findViewById(R.id.imageType);
    }

    private static Bitmap bitmap(ImageView v) {
        Drawable d = v.getDrawable();
        // Null while no bitmap has been set, so waitUntil checks can poll it.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private void back() {
        app.activity.onBackPressed();
        app.idle();
    }

    /** A user's taps come more than 500 ms apart; the screen's click listener drops quicker ones. */
    private void click(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.activity.findViewById(id).performClick();
        // Only idles; callers whose click reloads the grid follow it with reloaded().
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog latest() {
        // Every dialog helper reads this, so it must be the dialog the step before just opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the latest action list whose title is the given string. */
    private void act(int name) {
        ListView list = (ListView) shadowOf((AlertDialog) latest()).getView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by title text, so an action is found by its string whatever its place in the
            // list.
            if (((Act) adapter.getItem(i)).name.equals(app.activity.getString(name))) {
                adapter.getView(i, null, list).findViewById(R.id.lir_title).performClick();
                idle();
                return;
            }
        }
        // Reached only when no row has that title.
        fail("no action " + app.activity.getString(name));
    }

    /** Taps an item of the latest plain list dialog. */
    private void item(int which) {
        // This list dialog is the AppCompat AlertDialog, unlike the framework dialogs cast
        // elsewhere.
        ListView list = ((androidx.appcompat.app.AlertDialog) latest()).getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle();
    }

    /** Types the text into the latest edit dialog and presses OK. */
    private void edit(String text) {
        AlertDialog d = (AlertDialog) latest();
        // The dialog's view may nest the field, so findEdit searches it.
        findEdit(shadowOf(d).getView()).setText(text);
        positive(d);
    }

    private void positive(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search returning the first EditText found, or null when the tree holds none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static String message(Dialog d) {
        if (d instanceof AlertDialog) {
            // Framework AlertDialogs give their message through the shadow; any other dialog is
            // read from the android message view.
            return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        }
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void waitUntil(BooleanSupplier done) {
        // Polls every 10 ms for up to 30 seconds of real time, running main-looper tasks before
        // each check, so results that background threads post to the looper get handled.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the condition never held within the 30 seconds.
        fail("timed out");
    }
}
