/*
 * Drives the app's editing and viewing screens end to end under Robolectric. Each test starts an
 * unlocked program, stores encrypted files in the current folder through the DAO, and works the
 * gallery by clicking real views, dialog rows and dialog buttons. Where a job makes a file, the
 * test snapshots the folder's children beforehand, takes the one new child, and decrypts it with
 * the program's password. Background work and timers are awaited by pumping the main looper in 50
 * ms steps. Results of pickers and of the trimmer screen are fed back as activity results. A small
 * content provider maps a cache folder onto a document tree, so the trim flow can create its
 * temporary plain copy there and delete it again.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gowtham.library.utils.TrimVideoActivity;
import com.homesoft.encoder.Mp4FrameMuxer;
import com.homesoft.encoder.Muxer;
import com.homesoft.encoder.MuxerConfig;
import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;
import com.vs.paintview.PaintImageView;
import com.vs.view.InputView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.fragment.bimap2video.Bitmap2VideoFragment;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.fragment.media.MediaPagerFragment;
import ru.dalvilix.safephotolite.fragment.photo_edit.CropFragment;
import ru.dalvilix.safephotolite.fragment.photo_edit.PaintFragment;
import ru.dalvilix.safephotolite.fragment.slides.SlidesFragment;

/** Edits and shows: crop, paint, trim, slideshow, video from photos. */
@RunWith(RobolectricTestRunner.class)
public class EditsTest {

    /**
     * The database is a process-wide singleton that outlives a test: each test starts with the
     * store of its own run and leaves none behind.
     */
    @Before
    @After
    public void freshStore() throws Exception {
        // The singleton sits in a private static field, so it is read and cleared by reflection
        // with a null receiver.
        Field f = DatabaseDaoFactory.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The open database is closed before the field is nulled, so no connection from the
        // previous test stays open.
        if (f.get(null) != null) ((DatabaseDaoFactory) f.get(null)).database.close();
        f.set(null, null);
    }

    @Test
    public void cropFromTheGalleryTurnsThePhotoAndSavesANewJpegBesideIt() throws Exception {
        Program app = Program.startUnlocked("1234");
        // A 16x8 photo: columns 0 to 7 are red and columns 8 to 15 are blue, so the test can tell
        // which way the picture was turned.
        DFile photo = put(app, "a.jpg", jpeg(16, 8, Color.RED, Color.BLUE));
        // Snapshot of the folder's files; made() later diffs against it to find the one file the
        // crop adds.
        List<DFile> before = files(app);

        // The edit entries are reached through the selection bar's rename button, which opens the
        // action list that pick() searches.
        editMenu(app, photo);
        pick(app, app.activity.getString(R.string.crop_and_rotate));
        assertTrue(app.activity.getCurrentFragmentX() instanceof CropFragment);
        click(app, R.id.vRotate);
        click(app, R.id.vSave);

        assertNotNull(app.gallery());
        DFile made = made(app, before);
        // The copy keeps the original's name, so made() tells the two apart by file id and never
        // by name.
        assertEquals("a.jpg", made.getName());
        Bitmap b = image(app, made);
        // One turn swaps the sides: 16x8 becomes 8x16.
        assertEquals(8, b.getWidth());
        assertEquals(16, b.getHeight());
        // The asserts expect the red left half in the top rows and the blue right half in the
        // bottom rows, as a clockwise turn gives. Loose thresholds are used because JPEG
        // compression shifts colours near the edges.
        assertTrue(Color.red(b.getPixel(4, 2)) > 200 && Color.blue(b.getPixel(4, 2)) < 60);
        assertTrue(Color.blue(b.getPixel(4, 13)) > 200 && Color.red(b.getPixel(4, 13)) < 60);
    }

    @Test
    public void paintFromTheGallerySavesThePaintedPhotoAsANewJpeg() throws Exception {
        Program app = Program.startUnlocked("1234");
        DFile photo = put(app, "p.jpg", jpeg(40, 20, Color.GREEN));
        List<DFile> before = files(app);

        editMenu(app, photo);
        pick(app, app.activity.getString(R.string.paint));
        assertTrue(app.activity.getCurrentFragmentX() instanceof PaintFragment);
        // Stroke coordinates are later mapped through this view's image matrix, so the line is
        // given in image pixels.
        PaintImageView piv = app.activity.findViewById(R.id.finger);
        ((SeekBar) app.activity.findViewById(R.id.red)).setProgress(0);
        ((SeekBar) app.activity.findViewById(R.id.blue)).setProgress(255);
        ((SeekBar) app.activity.findViewById(R.id.width)).setProgress(6);
        // The colour bars write straight into the view: with red 0 and blue 255, the stroke colour
        // must come out exactly opaque blue.
        assertEquals(Color.BLUE, piv.getStrokeColor());
        click(app, R.id.emboss);
        // A horizontal line along y = 10, from x = 5 to x = 35, across the 40x20 photo.
        stroke(piv, 5, 10, 35, 10);
        click(app, R.id.save);

        assertNotNull(app.gallery());
        DFile made = made(app, before);
        assertEquals("p.jpg", made.getName());
        Bitmap b = image(app, made);
        assertEquals(40, b.getWidth());
        assertEquals(20, b.getHeight());
        // (20, 2) lies 8 pixels above the line, so the saved image must still be green there while
        // keeping the original 40x20 size.
        assertTrue(Color.green(b.getPixel(20, 2)) > 200);
    }

    @Test
    public void trimFromTheGalleryStoresTheSelectedVideoAgainInItsFolder() throws Exception {
        Program app = Program.startUnlocked("1234");
        // A second video sits in the folder so that the test can check the trim acts on the
        // selected one, b.mp4, and not simply on the first.
        put(app, "a.mp4", mp4(Color.RED));
        DFile video = put(app, "b.mp4", mp4(Color.BLUE));
        List<DFile> before = files(app);
        // Registers enough available blocks on the data directory for the size check before
        // trimming to pass; the refusal test below registers fewer.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_000_000, 1_000_000);
        File tree = tree(app);

        editMenu(app, video);
        pick(app, app.activity.getString(R.string.trim_video));
        MediaPagerFragment viewer = (MediaPagerFragment) app.activity.getCurrentFragmentX();
        // The edit entry opens the chosen file in the media viewer, and the trim button is pressed
        // from there.
        assertEquals(video.getFileId(), viewer.getDFile().getFileId());
        click(app, R.id.vTrim);
        button(app, Dialog.BUTTON_POSITIVE);
        // Answers the folder picker with the tree's root, so the plain copy for the trimmer is
        // written under the cache folder that tree() returned.
        answer(app, Intent.ACTION_OPEN_DOCUMENT_TREE,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(Tree.AUTHORITY, "root")));
        // The trimmer screen is only set up and finished with its own result, without any cut.
        runTrimmer(app);

        assertNotNull(app.gallery());
        DFile made = made(app, before);
        assertEquals("b.mp4", made.getName());
        // The stored result lands in the same folder as its source.
        assertEquals(video.getParentFileId(), made.getParentFileId());
        // With no cut made, the stored copy must carry the same plain bytes as the source.
        assertArrayEquals(plain(app, video), plain(app, made));
        // The temporary plain copy that the trimmer read has been removed from the picked folder
        // again.
        assertEquals(0, new File(tree, "temp").list().length);
    }

    @Test
    public void aCancelledTrimLeavesNoPlainCopyInThePickedFolder() throws Exception {
        Program app = Program.startUnlocked("1234");
        DFile video = put(app, "v.mp4", mp4(Color.RED));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_000_000, 1_000_000);
        File tree = tree(app);

        open(app, video);
        click(app, R.id.vTrim);
        button(app, Dialog.BUTTON_POSITIVE);
        answer(app, Intent.ACTION_OPEN_DOCUMENT_TREE,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(Tree.AUTHORITY, "root")));
        Intent trimmer = started(app, i -> i.getComponent() != null
                && TrimVideoActivity.class.getName().equals(i.getComponent().getClassName()));
        // While the trimmer screen is pending, exactly one plain copy exists in the temporary
        // folder.
        assertEquals(1, new File(tree, "temp").list().length);
        // Cancelling the trimmer must remove that copy too, not only a finished trim.
        shadowOf(app.activity).receiveResult(trimmer, Activity.RESULT_CANCELED, null);
        app.idle();

        assertEquals(0, new File(tree, "temp").list().length);
    }

    @Test
    public void trimIsRefusedWithoutRoomForTheVideoAndAReserve() throws Exception {
        Program app = Program.startUnlocked("1234");
        DFile video = put(app, "v.mp4", mp4(Color.RED));
        List<DFile> before = files(app);
        // Only 100_000 available blocks, against 1_000_000 in the trim tests above; the app must
        // refuse before starting anything.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 100_000, 100_000);

        open(app, video);
        click(app, R.id.vTrim);

        assertEquals(app.activity.getString(R.string.file_size_exceeds_available_memory_export),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A null from started() shows that no activity was started for a result: no folder picker
        // and no trimmer.
        assertNull(started(app, i -> true));
        assertEquals(before.size(), files(app).size());
    }

    @Test
    public void slideshowShowsTheFolderImagesInTurnFromTheFirst() throws Exception {
        Program app = Program.startUnlocked("1234");
        // The three images differ only in height (1, 2 and 3 pixels), so the drawable's intrinsic
        // height shows which one is on screen.
        DFile first = put(app, "1.jpg", jpeg(3, 1, Color.RED));
        put(app, "2.jpg", jpeg(3, 2, Color.GREEN));
        DFile third = put(app, "3.jpg", jpeg(3, 3, Color.BLUE));
        // A video in the same folder; the slideshow must still end up on the third image.
        put(app, "4.mp4", mp4(Color.RED));

        click(app, R.id.dirs_options);
        pick(app, app.activity.getString(R.string.slide_show));
        assertTrue(app.activity.getCurrentFragmentX() instanceof SlidesFragment);
        // lastClicked() first reports the folder itself; the wait lasts until the show has moved
        // on to a file.
        waitFor(app, () -> !shown(app).isDirectory());
        assertEquals(first.getFileId(), shown(app).getFileId());
        // A height of 1 proves the first image, 1.jpg, is displayed.
        assertEquals(1, ((ImageView) app.activity.findViewById(R.id.img)).getDrawable().getIntrinsicHeight());

        click(app, R.id.wviewer_settings);
        // Choosing "1" in the settings list stores a period of 1000 ms.
        pick(app, "1");
        assertEquals(1000, app.activity.prefs.slides_period());
        // With a one-second period, the third image must come up within four seconds.
        waitFor(app, 4000, () -> shown(app).getFileId() == third.getFileId());

        click(app, R.id.wviewer_cancel);
        assertNotNull(app.gallery());
    }

    @Test
    public void videoFromPhotosKeepsTheOrderAndRowsChosenAndStoresAnMp4() throws Exception {
        Program app = Program.startUnlocked("1234");
        DFile red = put(app, "1.jpg", jpeg(16, 8, Color.RED));
        DFile green = put(app, "2.jpg", jpeg(16, 8, Color.GREEN));
        DFile blue = put(app, "3.jpg", jpeg(16, 8, Color.BLUE));
        List<DFile> before = files(app);

        // Selection order is red, green, blue, and the screen lists rows in that order.
        select(app, red, green, blue);
        click(app, R.id.selectOptions);
        pick(app, app.activity.getString(R.string.video_from_photo));
        Bitmap2VideoFragment screen = (Bitmap2VideoFragment) app.activity.getCurrentFragmentX();
        assertEquals(3, screen.x.items.size());

        // Moving row 0 down gives green, red, blue.
        row(app, screen, 0, R.id.vArrowDown);
        // Removing row 2 drops blue, leaving green then red.
        row(app, screen, 2, R.id.vRemove);
        // Row 1 is now red, and its info dialog must name 1.jpg.
        row(app, screen, 1, R.id.vInfo);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.jpg"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        InputView audio = app.activity.findViewById(R.id.vAudioFile);
        // Tapping the audio field opens a dialog; its positive button starts the document picker
        // answered below.
        audio.edit.performClick();
        app.idle();
        button(app, Dialog.BUTTON_POSITIVE);
        Uri song = Uri.parse("content://" + Tree.AUTHORITY + "/document/song.mp3");
        answer(app, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(song));
        assertEquals(song, audio.getTag());
        // The field shows the path of the picked document URI, while the URI itself is kept in the
        // view's tag.
        assertEquals("/document/song.mp3", audio.edit.getText().toString());

        click(app, R.id.vCreateVideo);
        // Creating the video runs in the background; the screen returns to the gallery once it is
        // done.
        waitFor(app, () -> app.gallery() != null);

        DFile made = made(app, before);
        assertTrue(made.getName().endsWith(".mp4"));
        List<Integer> colours = frames(app, made);
        // One frame per remaining row, in row order: green, then red.
        assertEquals(2, colours.size());
        assertEquals(Color.GREEN, (int) colours.get(0));
        assertEquals(Color.RED, (int) colours.get(1));
    }

    @Test
    public void videoFromPhotosIsRefusedForFewerThanTwoImagesAndItsCloseButtonLeaves() throws Exception {
        Program app = Program.startUnlocked("1234");
        DFile photo = put(app, "1.jpg", jpeg(4, 4, Color.RED));
        DFile video = put(app, "2.mp4", mp4(Color.RED));
        DFile other = put(app, "3.jpg", jpeg(4, 4, Color.BLUE));

        // Only a video is selected, so no photo is selected.
        select(app, video);
        click(app, R.id.selectOptions);
        pick(app, app.activity.getString(R.string.video_from_photo));
        assertEquals(app.activity.getString(R.string.no_photo_selected), message());
        assertNotNull(app.gallery());

        click(app, R.id.selectCancel);
        // One photo plus one video counts as a single photo, which is refused with its own
        // message.
        select(app, photo, video);
        click(app, R.id.selectOptions);
        pick(app, app.activity.getString(R.string.video_from_photo));
        assertEquals(app.activity.getString(R.string.only_one_photo_selected), message());
        assertNotNull(app.gallery());

        click(app, R.id.selectCancel);
        // Two photos are the least that opens the screen; its close button must lead back to the
        // gallery.
        select(app, photo, other);
        click(app, R.id.selectOptions);
        pick(app, app.activity.getString(R.string.video_from_photo));
        assertTrue(app.activity.getCurrentFragmentX() instanceof Bitmap2VideoFragment);
        click(app, R.id.dirs_level_up);
        assertNotNull(app.gallery());
    }

    // ---- media

    private static byte[] jpeg(int w, int h, int color) throws Exception {
        return jpeg(w, h, color, color);
    }

    /** Left half in one colour, right half in another. */
    private static byte[] jpeg(int w, int h, int left, int right) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, x < w / 2 ? left : right);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, which is why the pixel checks compare against thresholds
        // and not exact colours.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A one-frame H.264 MP4 made by the muxer stand-in. */
    private static byte[] mp4(int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // The muxer writes to a file, so a temporary file is used and deleted once its bytes are
        // read.
        File f = File.createTempFile("clip", ".mp4");
        new Muxer(null, new MuxerConfig(f, 32, 32, MediaFormat.MIMETYPE_VIDEO_AVC, 1, 1f, 100_000,
                new Mp4FrameMuxer(f.getAbsolutePath(), 1f), 1, null)).mux(Collections.singletonList(b), null);
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    /** The colour (pure red, green or blue) of each frame's centre. */
    private static List<Integer> frames(Program app, DFile video) throws Exception {
        // FrameGrab reads from a channel, so the decrypted video is first written to a temporary
        // file.
        File f = File.createTempFile("made", ".mp4");
        Files.write(f.toPath(), plain(app, video));
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(f));
        List<Integer> res = new ArrayList<>();
        Picture p;
        // getNativeFrame returns frames in decode order and null after the last one, which ends
        // the loop.
        while ((p = grab.getNativeFrame()) != null) {
            Picture rgb = Picture.create(p.getWidth(), p.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(p.getColor(), ColorSpace.RGB).transform(p, rgb);
            // Index of the centre pixel in the packed RGB plane, three bytes per pixel. For a
            // 32x32 frame: (16 * 32 + 16) * 3 = 1584.
            int o = (p.getHeight() / 2 * p.getWidth() + p.getWidth() / 2) * 3;
            byte[] d = rgb.getPlaneData(0);
            // Adds 128 to each byte the code reads from the plane, mapping the signed samples onto
            // 0..255.
            int r = d[o] + 128, g = d[o + 1] + 128, bl = d[o + 2] + 128;
            // The channel with the largest value wins. For example, r = 250, g = 5, b = 5 gives
            // RED; if red does not strictly lead, green wins unless blue is at least as large.
            res.add(r > g && r > bl ? Color.RED : g > bl ? Color.GREEN : Color.BLUE);
        }
        f.delete();
        return res;
    }

    // ---- the store

    private static DFile put(Program app, String name, byte[] bytes) throws Exception {
        // Files go into the folder the activity currently shows, which is the folder the gallery
        // lists.
        DFile f = app.activity.dfu.createFile(app.activity.getCurDir().getFileId(), name);
        app.activity.dfu.setFileBytes(f, bytes);
        // The gallery reloads in the background; waiting until the new id appears in its items
        // keeps later index() lookups from missing the file.
        app.gallery().update();
        waitFor(app, () -> app.gallery().x.items.stream().anyMatch(i -> i.getFileId() == f.getFileId()));
        return f;
    }

    private static List<DFile> files(Program app) throws Exception {
        return app.activity.dfu.getChilds_NotDirectory(app.activity.getCurDir());
    }

    /** The one file the job added to the folder. */
    private static DFile made(Program app, List<DFile> before) throws Exception {
        // Collects each current child whose id is not in the snapshot, then requires exactly one
        // such child.
        List<DFile> res = new ArrayList<>();
        for (DFile f : files(app)) {
            boolean old = false;
            for (DFile b : before) old |= b.getFileId() == f.getFileId();
            if (!old) res.add(f);
        }
        assertEquals(1, res.size());
        return res.get(0);
    }

    private static byte[] plain(Program app, DFile f) throws Exception {
        // Each decrypted copy goes to a cache file named by the file's uuid, decrypted with the
        // password the program holds.
        File out = new File(app.activity.getCacheDir(), "plain-" + f.getUuid());
        CryptoSwitcher.decryptF2F(SavePass.get_pass(app.activity), app.activity.dfu.getFile(f), out);
        return Files.readAllBytes(out.toPath());
    }

    private static Bitmap image(Program app, DFile f) throws Exception {
        byte[] b = plain(app, f);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    // ---- the screens

    private static void click(Program app, int id) throws InterruptedException {
        // Waits for the view first, since a fragment may only attach after the looper runs its
        // transaction.
        waitFor(app, () -> app.activity.findViewById(id) != null);
        app.activity.findViewById(id).performClick();
        app.idle();
    }

    /** Options - select in the gallery, then a tap on each file. */
    private static void select(Program app, DFile... files) throws InterruptedException {
        // Options, then "select", puts the gallery into select mode; each tap then toggles one
        // file.
        click(app, R.id.dirs_options);
        pick(app, app.activity.getString(R.string.select));
        IOFragment g = app.gallery();
        GridView grid = g.x.gridView;
        for (DFile f : files) {
            int i = index(g, f);
            // The adapter builds a fresh cell for the position, and the grid's item listener
            // receives it with that position.
            grid.performItemClick(g.x.adapter.getView(i, null, grid), i, 0);
        }
        app.idle();
    }

    private static void editMenu(Program app, DFile file) throws InterruptedException {
        select(app, file);
        click(app, R.id.selectRename);
    }

    /** Opens the file in the viewer by a tap in the gallery. */
    private static void open(Program app, DFile f) {
        IOFragment g = app.gallery();
        int i = index(g, f);
        g.x.gridView.performItemClick(g.x.adapter.getView(i, null, g.x.gridView), i, 0);
        app.idle();
    }

    private static int index(IOFragment g, DFile f) {
        int i = 0;
        while (g.x.items.get(i).getFileId() != f.getFileId()) i++;
        return i;
    }

    /** Clicks a button of a row on the video-from-photos screen. */
    private static void row(Program app, Bitmap2VideoFragment screen, int position, int id) {
        // Builds a fresh row view from the screen's adapter; its buttons act on the adapter's
        // items.
        GridView grid = app.activity.findViewById(R.id.grid_view);
        screen.x.adapter.getView(position, null, grid).findViewById(id).performClick();
        app.idle();
    }

    private static DFile shown(Program app) {
        try {
            // Wraps the checked exception so the call can be used inside a BooleanSupplier lambda.
            return app.activity.lastClicked();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Draws a line, given in image pixels, with the finger. */
    private static void stroke(PaintImageView v, float x0, float y0, float x1, float y1) {
        // Start, midpoint and end of the line. For (5,10) to (35,10) the midpoint is (20,10).
        float[] p = {x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1};
        // Maps the points from image pixels to view coordinates, which is what the touch events
        // carry.
        v.getImageMatrix().mapPoints(p);
        // One down, two moves and an up, 10 ms apart, all sharing the down time as gesture start.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, p[4], p[5], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, p[4], p[5], 0));
    }

    /** Clicks the row with this text in the latest action list. */
    private static void pick(Program app, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Action lists are plain dialogs, so the ListView is searched for in the window's view
        // tree.
        ListView lv = findList(d.getWindow().getDecorView());
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows are built fresh from the adapter, and the click goes to the title view itself.
            TextView t = a.getView(i, null, lv).findViewById(com.vs.dialog.R.id.lir_title);
            if (text.equals(t.getText().toString())) {
                t.performClick();
                app.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static ListView findList(View v) {
        // Depth-first search: the first ListView found is returned, or null if there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Clicks a button of the latest dialog (the platform's or appcompat's). */
    private static void button(Program app, int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The appcompat and platform AlertDialog classes each have their own getButton, so the
        // dialog's type decides the cast.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        app.idle();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d.findViewById(android.R.id.message);
        return t.getText().toString();
    }

    private static void waitFor(Program app, BooleanSupplier done) throws InterruptedException {
        waitFor(app, 10_000, done);
    }

    /** Drives the main looper until done, for at most ms of real time (timers, threads). */
    private static void waitFor(Program app, long ms, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each 50 ms sleep and looper pass. 10_000 ms allows 200
        // passes, and 4000 ms allows 80; the final assert fails if the condition never held.
        for (long i = 0; i < ms / 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // ---- the host: pickers, the trimmer's screen, a document tree

    /** Answers the picker the program started (by action) with RESULT_OK and data. */
    private static void answer(Program app, String action, Intent data) {
        // Matching is by action alone, so the first intent started for a result with that action
        // is the one answered.
        Intent started = started(app, i -> action.equals(i.getAction()));
        assertNotNull(started);
        shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, data);
        app.idle();
    }

    /** Runs the trimmer's screen the program started and hands its result back. */
    private static void runTrimmer(Program app) {
        Intent started = started(app, i -> i.getComponent() != null
                && TrimVideoActivity.class.getName().equals(i.getComponent().getClassName()));
        assertNotNull(started);
        // setup() runs the trimmer screen's lifecycle, and whatever result it set is passed back
        // unchanged.
        TrimVideoActivity trimmer = Robolectric.buildActivity(TrimVideoActivity.class, started).setup().get();
        shadowOf(app.activity).receiveResult(started, shadowOf(trimmer).getResultCode(),
                shadowOf(trimmer).getResultIntent());
        app.idle();
    }

    /** The next activity started for a result that matches, skipping the others; null if none. */
    private static Intent started(Program app, Predicate<Intent> which) {
        ShadowActivity.IntentForResult s;
        while ((s = shadowOf(app.activity).getNextStartedActivityForResult()) != null) {
            // A request code of -1 marks an intent that was not started for a result. Every entry
            // read on the way, matching or not, is consumed.
            if (s.requestCode != -1 && which.test(s.intent)) return s.intent;
        }
        return null;
    }

    /** A document tree (as the system's picker offers) backed by a folder; returns the folder. */
    private static File tree(Program app) {
        // The folder lives under the activity's cache directory; the static field hands it to the
        // provider instance.
        File dir = new File(app.activity.getCacheDir(), "tree");
        dir.mkdirs();
        Tree.dir = dir;
        // Registers the provider under its authority so the resolver can route document URIs and
        // calls to it.
        Robolectric.buildContentProvider(Tree.class).create(Tree.AUTHORITY);
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = Tree.AUTHORITY;
        // Lists the authority as an answer to the documents-provider interface, so a lookup for
        // document providers finds it.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        return dir;
    }

    /** Document ids are paths under the folder, "root" being the folder itself. */
    public static class Tree extends ContentProvider {
        static final String AUTHORITY = "test.documents";
        static File dir;

        static File file(String id) {
            // Replaces a leading "root" with the folder's own name under its parent. For a folder
            // /cache/tree, "root/temp/x" becomes /cache/tree/temp/x.
            return new File(dir.getParentFile(), id.replaceFirst("^root", dir.getName()));
        }

        static String id(File f) {
            // The inverse of file(): /cache/tree/temp gives "root/temp".
            return "root" + f.getAbsolutePath().substring(dir.getAbsolutePath().length());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File f = file(DocumentsContract.getDocumentId(uri));
            MatrixCursor c = new MatrixCursor(projection);
            // A URI ending in /children lists the folder's entries; any other URI describes the
            // document itself as a single row.
            File[] rows = uri.getPath().endsWith("/children") ? f.listFiles() : new File[]{f};
            for (File r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case DocumentsContract.Document.COLUMN_DOCUMENT_ID: row[i] = id(r); break;
                        case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = r.getName(); break;
                        case DocumentsContract.Document.COLUMN_MIME_TYPE:
                            row[i] = r.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        case DocumentsContract.Document.COLUMN_SIZE: row[i] = r.length(); break;
                        case DocumentsContract.Document.COLUMN_FLAGS: row[i] = 0xff; break;
                        // Columns the switch does not handle are left null.
                        default: row[i] = null;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract's helper methods call into the provider by method name and pass
            // the target document in the "uri" extra.
            Uri uri = extras.getParcelable("uri");
            File f = file(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            try {
                if (method.equals("android:createDocument")) {
                    File made = new File(f, extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    // A directory MIME type creates a folder; any other type creates an empty
                    // file.
                    boolean ok = DocumentsContract.Document.MIME_TYPE_DIR.equals(
                            extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE)) ? made.mkdir() : made.createNewFile();
                    // Creation must succeed; a name that already exists makes mkdir or
                    // createNewFile return false.
                    assertTrue(ok);
                    Uri doc = DocumentsContract.buildDocumentUriUsingTree(uri, id(made));
                    ShadowContentResolver r = shadowOf(getContext().getContentResolver());
                    // Registers streams on the shadow resolver, so that opening the new document
                    // URI reads and writes the real file.
                    r.registerOutputStreamSupplier(doc, () -> stream(() -> new FileOutputStream(made)));
                    r.registerInputStreamSupplier(doc, () -> stream(() -> new FileInputStream(made)));
                    // The caller expects the new document's URI under the same "uri" key.
                    out.putParcelable("uri", doc);
                } else if (method.equals("android:deleteDocument")) {
                    // Deleting must succeed; a false return fails the test.
                    assertTrue(f.delete());
                } else {
                    throw new UnsupportedOperationException(method);
                }
            } catch (java.io.IOException e) {
                // call() cannot throw checked exceptions, so I/O failures are rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return out;
        }

        interface Opener<T> {
            T open() throws java.io.IOException;
        }

        static <T> T stream(Opener<T> o) {
            try {
                return o.open();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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
