/*
 * Drives the media viewer through the real activity. Each test starts the program with PIN 1234 on
 * a freshly opened database, stores generated files in the root folder, opens one by clicking its
 * gallery tile, then works its page by touch events, clicks and dialog buttons. The viewer is the
 * MediaPagerFragment in the activity's main container; page() is its current child fragment and
 * view() looks ids up inside that page, so both are read again after every move. Test files are
 * made in memory: PNG through Bitmap, GIF through ImageIO, WAV by hand and MP4 through jcodec. An
 * H.264 decoder is registered for video tests.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.vs.crypt.CryptoSwitcher;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileFav;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.fragment.media.AudioExoPlayerFragment2;
import ru.dalvilix.safephotolite.fragment.media.GifFragment;
import ru.dalvilix.safephotolite.fragment.media.ImageFragment;
import ru.dalvilix.safephotolite.fragment.media.MediaPagerFragment;
import ru.dalvilix.safephotolite.fragment.media.UnknownFragment;
import ru.dalvilix.safephotolite.fragment.media.VideoExoPlayerFragment2;
import ru.dalvilix.safephotolite.fragment.photo_edit.CropFragment;
import ru.dalvilix.safephotolite.fragment.photo_edit.PaintFragment;

/** The viewer opened from the gallery: its pages and the actions on them. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Set by start(); stop() pauses and stops its activity after each test that got that far.
     */
    private Program app;

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.controller.pause().stop();
        }
        // Drops the database singleton after every test, matching start()'s drop before one.
        dropDatabase();
    }

    @Test
    public void imagePageShowsThePictureAndATapTogglesTheToolbarWhichHidesAgainByItself() throws Exception {
        start();
        // A 40 by 30 red PNG; the ImageView's bitmap keeps the width 40 and is red at pixel (5,
        // 5).
        open(put("a.png", png(40, 30, Color.RED)));
        Fragment page = page();
        assertTrue(page instanceof ImageFragment);
        Bitmap shown = ((BitmapDrawable) this.<ImageView>view(R.id.img).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(5, 5));

        View toolbar = view(R.id.wviewer_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The toolbar starts shown. A tap hides it, a second tap shows it again, and it then hides
        // by itself, which waitFor lets happen by advancing the looper's clock.
        tap(view(R.id.img));
        assertEquals(View.GONE, toolbar.getVisibility());
        // Real time passes between the two taps, not only looper time.
        Thread.sleep(350);
        tap(view(R.id.img));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        waitFor(() -> toolbar.getVisibility() == View.GONE);
    }

    @Test
    public void aFlingGoesToTheNextOrPreviousFileWrappingRound() throws Exception {
        start();
        // Files are put as b, c and then a. The flings expect the order a, b, c with wrapping: -1
        // goes from a to b to c and back to a, and 1 from a goes to c.
        put("b.gif", gif(8, 8));
        put("c.wav", wav(800));
        open(put("a.png", png(8, 8, Color.RED)));

        fling(-1);
        assertTrue(page() instanceof GifFragment);
        // lastClicked follows the page, so after the first fling it is the gif.
        assertEquals("b.gif", app.activity.lastClicked().getName());
        fling(-1);
        assertTrue(page() instanceof AudioExoPlayerFragment2);
        fling(-1);
        assertTrue(page() instanceof ImageFragment);
        assertEquals("a.png", pager().getDFile().getName());
        fling(1);
        assertTrue(page() instanceof AudioExoPlayerFragment2);
        assertEquals("c.wav", pager().getDFile().getName());
    }

    @Test
    public void aSwipeDuringALoadOrAfterAFailedLoadStillMovesTheViewer() throws Exception {
        start();
        put("b.png", png(8, 8, Color.GREEN));
        put("c.png", png(8, 8, Color.BLUE));
        DFile d = put("d.png", png(8, 8, Color.BLUE));
        open(put("a.png", png(8, 8, Color.RED)));
        Fragment a = page();

        // Two strokes without waiting, so the second comes while the first load runs. The viewer
        // still ends on c, shown as a blue bitmap.
        stroke(-1);
        stroke(-1);
        waitFor(() -> page() != a && page() != null && page().isResumed()
                && this.<ImageView>view(R.id.img).getDrawable() instanceof BitmapDrawable);
        assertEquals("c.png", pager().getDFile().getName());
        assertEquals(Color.BLUE, ((BitmapDrawable) this.<ImageView>view(R.id.img).getDrawable()).getBitmap().getPixel(5, 5));

        // Deleting d's stored file makes its load fail with a dialog. After the dialog is
        // dismissed, a fling from d still moves on, wrapping to a.
        assertTrue(app.activity.dfu.getFile(d).delete());
        stroke(-1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        fling(-1);
        assertEquals("a.png", pager().getDFile().getName());
    }

    @Test
    public void fromTheFavouritesTheViewerSwipesOnlyThemAndGoesBackToThem() throws Exception {
        start();
        DFile a = put("a.png", png(8, 8, Color.RED));
        put("b.png", png(8, 8, Color.RED));
        DFile c = put("c.gif", gif(8, 8));
        // Marks a and c as favourites with DFileFav.ON and saves them; b stays out.
        for (DFile f : new DFile[] {a, c}) {
            f.setExtra(DFileFav.ON);
            app.activity.dfu.save(f);
        }
        click(app.activity.findViewById(R.id.dirs_options));
        // Entry 4 of the gallery's options menu shows the favourites, so the viewer's order holds
        // only a and c.
        chooseAction(4);
        open(a);

        fling(-1);
        assertEquals("c.gif", pager().getDFile().getName());
        fling(-1);
        assertEquals("a.png", pager().getDFile().getName());
        // Closing returns to a gallery still listing the favourites: two items, with c second.
        click(view(R.id.wviewer_cancel));
        assertGallery();
        IOFragment io = app.gallery();
        waitFor(() -> io.x.gridView.getAdapter() != null && io.x.items.size() == 2);
        assertEquals("c.gif", io.x.items.get(1).getName());
    }

    @Test
    public void gifPageShowsTheGif() throws Exception {
        start();
        open(put("g.gif", gif(30, 20)));
        assertTrue(page() instanceof GifFragment);
        // The drawable is a GifDrawable whose intrinsic size is the 30 by 20 of the generated
        // file.
        GifDrawable shown = (GifDrawable) this.<ImageView>view(R.id.img).getDrawable();
        assertEquals(30, shown.getIntrinsicWidth());
        assertEquals(20, shown.getIntrinsicHeight());
    }

    @Test
    public void aGifPageForAFileThatIsNoGifDropsTheExtensionAndSaysSo() throws Exception {
        start();
        // A PNG stored under a .gif name. The viewer ends on an unknown page, the row's name loses
        // ".gif" to become "n", and a dialog starts with the not-gif text.
        DFile f = put("n.gif", png(8, 8, Color.RED));
        open(f);
        waitFor(() -> page() instanceof UnknownFragment);
        assertEquals("n", app.activity.dfu.dao().find(f.getFileId()).getName());
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith(app.activity.getString(R.string.not_gif_file)));
    }

    @Test
    public void videoPagePlaysASmallVideoAtOnce() throws Exception {
        start();
        // Without it the host offers no decoder for the generated H.264 video.
        addAvcDecoder();
        // mp4(0) adds no padding, so the file is small and plays as soon as it opens.
        open(put("v.mp4", mp4(0)));
        assertTrue(page() instanceof VideoExoPlayerFragment2);
        assertPlaying();
    }

    @Test
    public void videoPageShowsALargeVideoWithItsSizeAndPlaysItOnTap() throws Exception {
        start();
        addAvcDecoder();
        // A 15,000,000-byte free box makes the file large. The page shows the name, the size as 15
        // Mb and a decrypt estimate of about 3 seconds, and no player exists until vPlay is
        // clicked.
        open(put("big.mp4", mp4(15_000_000)));
        assertEquals("big.mp4", this.<TextView>view(R.id.progress_text_3).getText().toString());
        assertEquals(app.activity.getString(R.string.size) + "   15 Mb", this.<TextView>view(R.id.progress_text_1).getText().toString());
        assertEquals(app.activity.getString(R.string.decrypt) + "   ~3 " + app.activity.getString(R.string.seconds),
                this.<TextView>view(R.id.progress_text_2).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.exo).getVisibility());
        assertNull(this.<StyledPlayerView>view(R.id.exo).getPlayer());

        click(view(R.id.vPlay));
        assertPlaying();
    }

    @Test
    public void aMediaFileThePlayerCannotReadShowsTheErrorAndLeavesForTheGallery() throws Exception {
        start();
        // Text bytes under a video name. The error dialog comes without a tap and names the file,
        // and its positive button returns to the gallery.
        open(put("bad.mp4", "not a video".getBytes()));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertPlayError(ShadowDialog.getLatestDialog(), "bad.mp4");

        // Under an audio name, the page waits for a tap on its stub before it decrypts and fails.
        open(put("bad.mp3", "not a sound".getBytes()));
        tap(view(R.id.stub));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertPlayError(ShadowDialog.getLatestDialog(), "bad.mp3");
    }

    @Test
    public void audioPageDecryptsOnTapAndPlays() throws Exception {
        start();
        open(put("s.wav", wav(8000)));
        // Audio is not decrypted on opening: there is no player yet, the stub is shown, and the
        // name is on the page.
        assertTrue(page() instanceof AudioExoPlayerFragment2);
        StyledPlayerView exo = view(R.id.exo);
        assertNull(exo.getPlayer());
        assertEquals(View.VISIBLE, view(R.id.stub).getVisibility());
        assertEquals("s.wav", this.<TextView>view(R.id.progress_text_3).getText().toString());

        // The tap decrypts and prepares the player. Pressing play runs the one second of samples
        // that wav(8000) makes, ending at position 1000 ms with a sample rate of 8000.
        tap(view(R.id.stub));
        waitFor(() -> exo.getPlayer() != null && exo.getPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals(View.VISIBLE, exo.getVisibility());
        exo.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play_pause).performClick();
        ExoPlayer player = (ExoPlayer) exo.getPlayer();
        waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(8000, player.getAudioFormat().sampleRate);
    }

    @Test
    public void anAudioFileCutShortIsNotPlayedAndItsPageStaysToTapAgain() throws Exception {
        start();
        DFile f = put("s.wav", wav(8000));
        File stored = app.activity.dfu.getFile(f);
        // Cuts the last byte of the stored encrypted file. After the tap the progress goes away,
        // no player is made, and the page's top view stays visible for another tap.
        byte[] whole = Files.readAllBytes(stored.toPath());
        Files.write(stored.toPath(), Arrays.copyOf(whole, whole.length - 1));
        open(f);

        tap(view(R.id.stub));
        waitFor(() -> view(R.id.progressBar_container).getVisibility() == View.GONE);
        assertNull(this.<StyledPlayerView>view(R.id.exo).getPlayer());
        assertEquals(View.VISIBLE, view(R.id.top).getVisibility());
    }

    @Test
    public void unknownPageOpensTheFileAsAPhoto() throws Exception {
        start();
        // A PNG with no extension opens as an unknown page. vPhoto renames it to plain.jpeg and
        // shows it as an image, and the internal temp folder holds no files afterwards.
        DFile f = put("plain", png(40, 30, Color.BLUE));
        open(f);
        assertTrue(page() instanceof UnknownFragment);
        Fragment unknown = page();
        click(view(R.id.vPhoto));
        waitFor(() -> page() != unknown && page() != null && page().isResumed());
        assertEquals("plain.jpeg", app.activity.dfu.dao().find(f.getFileId()).getName());
        assertTrue(page() instanceof ImageFragment);
        Bitmap shown = ((BitmapDrawable) this.<ImageView>view(R.id.img).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(5, 5));
        assertEquals(0, FileUtil.getInternalTempDir(app.activity).listFiles(File::isFile).length);
    }

    @Test
    public void closeAndBackLeaveTheViewerForTheGallery() throws Exception {
        start();
        DFile a = put("a.png", png(8, 8, Color.RED));
        DFile g = put("g.gif", gif(8, 8));
        DFile u = put("u", png(8, 8, Color.RED));
        DFile s = put("s.wav", wav(800));

        // Each page type leaves by its own control: the toolbar's cancel for image and gif, vClose
        // for the unknown page, and back for audio.
        open(a);
        click(view(R.id.wviewer_cancel));
        assertGallery();
        open(g);
        click(view(R.id.wviewer_cancel));
        assertGallery();
        open(u);
        click(view(R.id.vClose));
        assertGallery();
        open(s);
        app.activity.onBackPressed();
        assertGallery();
    }

    @Test
    public void starTurnsTheFavouriteOnAndOffInTheRow() throws Exception {
        start();
        // On image and gif pages, the toolbar star sets extra to "1" and shows the filled icon. A
        // second click clears extra to null and shows the border icon.
        for (DFile f : new DFile[] {put("a.png", png(8, 8, Color.RED)), put("g.gif", gif(8, 8))}) {
            open(f);
            ImageView star = view(R.id.wviewer_star);
            assertEquals(R.drawable.ic_baseline_star_border_24, icon(star));
            click(star);
            assertEquals("1", app.activity.dfu.dao().find(f.getFileId()).getExtra());
            assertEquals(R.drawable.ic_baseline_star_24, icon(star));
            click(star);
            assertNull(app.activity.dfu.dao().find(f.getFileId()).getExtra());
            assertEquals(R.drawable.ic_baseline_star_border_24, icon(star));
            back();
        }
    }

    @Test
    public void videoAndAudioPagesShowTheSavedStarAndTurnItOff() throws Exception {
        start();
        // Audio and video pages use their own star. A file saved as a favourite opens filled, and
        // vStarFF clears it.
        for (DFile f : new DFile[] {put("s.wav", wav(800)), put("v.mp4", mp4(0))}) {
            f.setExtra(DFileFav.ON);
            app.activity.dfu.save(f);
            open(f);
            ImageView star = view(R.id.vStar);
            assertEquals(R.drawable.ic_baseline_star_24, icon(star));
            click(view(R.id.vStarFF));
            assertNull(app.activity.dfu.dao().find(f.getFileId()).getExtra());
            assertEquals(R.drawable.ic_baseline_star_border_24, icon(star));
            back();
        }
    }

    @Test
    public void shareDecryptedSendsThePlainCopyThroughTheFileProvider() throws Exception {
        start();
        byte[] png = png(8, 8, Color.RED);
        byte[] gif = gif(8, 8);
        // Share item 0 sends a decrypted copy, so reading the Uri gives back the exact bytes that
        // were stored.
        open(put("a.png", png));
        assertArrayEquals(png, read(share(0, "a.png")));
        back();
        open(put("g.gif", gif));
        assertArrayEquals(gif, read(share(0, "g.gif")));
    }

    @Test
    public void shareEncryptedSendsTheStoredBytes() throws Exception {
        start();
        for (DFile f : new DFile[] {put("a.png", png(8, 8, Color.RED)), put("g.gif", gif(8, 8))}) {
            // Item 1 sends the encrypted file as stored, named with an added .splc.
            open(f);
            byte[] stored = Files.readAllBytes(app.activity.dfu.getFile(f).toPath());
            assertArrayEquals(stored, read(share(1, f.getName() + ".splc")));
            back();
        }
    }

    @Test
    public void shareReEncryptedUsesTheTypedPasswordAndRefusesAnEmptyOneOrAFullDisk() throws Exception {
        start();
        byte[] png = png(8, 8, Color.RED);
        byte[] gif = gif(8, 8);
        open(put("a.png", png));
        // Item 2 asks for a password. An empty one is refused, and a non-empty one is refused
        // while the host reports no free space; each refusal shows its message and starts nothing.
        reEncrypt("");
        assertRefused(R.string.pass_warn_empty);
        reEncrypt("pw1");
        assertRefused(R.string.file_size_exceeds_available_memory_export);

        // Registers free space for the data directory. The same password is then accepted, and the
        // shared copy decrypts with it.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        reEncrypt("pw1");
        assertArrayEquals(png, decrypt(shared("a.png.splc"), "pw1"));
        back();
        open(put("g.gif", gif));
        reEncrypt("pw2");
        assertArrayEquals(gif, decrypt(shared("g.gif.splc"), "pw2"));
    }

    @Test
    public void deleteAsksThenShowsTheNextFileAndLeavesAfterTheLast() throws Exception {
        start();
        DFile a = put("a.png", png(8, 8, Color.RED));
        put("b.png", png(8, 8, Color.RED));
        DFile g = put("g.gif", gif(8, 8));
        File stored = app.activity.dfu.getFile(a);
        open(a);

        // The question names the file, and the negative button keeps its row.
        click(view(R.id.wviewer_delete));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(message(ask).contains("a.png"));
        press(ask, Dialog.BUTTON_NEGATIVE);
        assertNotNull(app.activity.dfu.dao().find(a.getFileId()));

        // After a confirmed delete, the row and the stored file are gone, a success toast shows
        // and the page moves to b. Deleting b moves to the gif, and deleting the last file leaves
        // for the gallery.
        delete();
        assertNull(app.activity.dfu.dao().find(a.getFileId()));
        assertFalse(stored.exists());
        assertEquals(app.activity.getString(R.string.action_success), ShadowToast.getTextOfLatestToast());
        assertEquals("b.png", pager().getDFile().getName());
        delete();
        assertTrue(page() instanceof GifFragment);

        click(view(R.id.wviewer_delete));
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertGallery();
        assertNull(app.activity.dfu.dao().find(g.getFileId()));
    }

    @Test
    public void editMenuOpensCropPaintAndRename() throws Exception {
        start();
        DFile a = put("a.png", png(8, 8, Color.RED));
        DFile g = put("g.gif", gif(8, 8));

        open(a);
        // Edit menu entries: 0 opens crop, 1 opens paint, and 2 opens a rename dialog filled with
        // the current name.
        editItem(0);
        app.idle();
        assertTrue(screen() instanceof CropFragment);

        back();
        open(g);
        editItem(1);
        app.idle();
        assertTrue(screen() instanceof PaintFragment);

        back();
        open(a);
        editItem(2);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals(app.activity.getString(R.string.rename), shadowOf((android.app.AlertDialog) rename).getTitle().toString());
        assertEquals("a.png", findEdit(rename.getWindow().getDecorView()).getText().toString());
    }

    @Test
    public void lockNowLeavesForTheGalleryAndShowsThePad() throws Exception {
        start();
        DFile a = put("a.png", png(8, 8, Color.RED));
        DFile g = put("g.gif", gif(8, 8));
        // From either page, lock now returns to the gallery with the PIN pad over it, and the PIN
        // clears the pad.
        for (DFile f : new DFile[] {a, g}) {
            open(f);
            click(view(R.id.wviewer_passlock));
            app.idle();
            assertTrue(app.padShown());
            assertNotNull(app.gallery());
            app.type("1234");
            assertFalse(app.padShown());
        }
    }

    private void start() throws Exception {
        // The database singleton is cleared before starting, so the program opens its database
        // afresh.
        dropDatabase();
        app = Program.startUnlocked("1234");
    }

    /**
     * Tests share one class loader, so the database singleton would carry one test's rows into
     * the next: it is dropped before and after each test.
     */
    private static void dropDatabase() throws Exception {
        Field instance = DatabaseDaoFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private DFile put(String name, byte[] plain) throws Exception {
        // Stores the bytes as a file in the root folder, where open later finds its tile.
        DFile f = app.activity.dfu.createFile(app.activity.dfu.getRoot().getFileId(), name);
        app.activity.dfu.setFileBytes(f, plain);
        return f;
    }

    /** Taps the file's tile in the gallery and waits for its page. */
    private void open(DFile f) throws Exception {
        app.idle();
        IOFragment io = app.gallery();
        // Asks the gallery to reload, waits until the adapter's items include the file, then finds
        // the file's position by id.
        io.update();
        waitFor(() -> io.x.gridView.getAdapter() != null
                && io.x.items.stream().anyMatch(e -> e.getFileId() == f.getFileId()));
        GridView grid = io.x.gridView;
        int pos = 0;
        while (io.x.items.get(pos).getFileId() != f.getFileId()) {
            pos++;
        }
        // Clicks with a freshly built tile view for that position, then waits until the viewer's
        // page is resumed.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        waitFor(() -> page() != null && page().isResumed());
        app.idle();
    }

    private Fragment screen() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.at_fl_act);
    }

    private MediaPagerFragment pager() {
        // Null when the main container shows anything other than the viewer, for example after it
        // has closed.
        return screen() instanceof MediaPagerFragment ? (MediaPagerFragment) screen() : null;
    }

    private Fragment page() {
        MediaPagerFragment p = pager();
        // Null when the viewer is gone or detached, so waitFor conditions can compare pages
        // without their own check.
        return p == null || !p.isAdded() ? null : p.getCurrentFragmentX();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast to whatever view type the caller assigns; a wrong type fails at the
        // caller.
        return (T) page().getView().findViewById(id);
    }

    /** Clicks a view and lets the half-second guard against repeated clicks pass. */
    private static void click(View v) {
        v.performClick();
        // 600 ms of looper time also runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void back() throws Exception {
        app.activity.onBackPressed();
        assertGallery();
    }

    private void assertGallery() throws Exception {
        app.idle();
        assertNotNull(app.gallery());
    }

    /** A finger's tap on the middle of the view, given to the window as the screen gives it. */
    private void tap(View v) {
        // Coordinates are the view's center in window space, as dispatchTouchEvent on the activity
        // takes them. Up follows down 50 ms later, and 600 ms of looper time lets the tap's
        // delayed handling run.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A fast horizontal stroke across the page: direction -1 right to left, 1 left to right. */
    private void fling(int direction) throws Exception {
        Fragment old = page();
        stroke(direction);
        // Waits for a different, resumed page, so callers see the new file's fragment.
        waitFor(() -> page() != old && page() != null && page().isResumed());
    }

    /** The stroke of fling, leaving the load it starts running. */
    private void stroke(int direction) {
        // Starts at x = 280 for direction -1 or 40 for 1, moves 50 px per step in four 10 ms
        // moves, and lifts 240 px from the start at 50 ms. For -1: 280, then 230, 180, 130, 80,
        // and up at 40.
        float x = 160 - direction * 120;
        long t = SystemClock.uptimeMillis();
        app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        for (int i = 1; i <= 4; i++) {
            app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + direction * 50 * i, 200 + i, 0));
        }
        app.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + direction * 240, 205, 0));
    }

    /** Shares the page's file by the share menu's item and returns the shared Uri. */
    private Uri share(int item, String name) {
        shareMenu(item);
        return shared(name);
    }

    /** Shares the page's file re-encrypted, typing the password into the dialog. */
    private void reEncrypt(String password) {
        shareMenu(2);
        Dialog ask = ShadowDialog.getLatestDialog();
        findEdit(ask.getWindow().getDecorView()).setText(password);
        press(ask, Dialog.BUTTON_POSITIVE);
    }

    private void shareMenu(int item) {
        // Clears earlier started activities, so shared() reads only this share's intent and a
        // refusal can be checked by finding none.
        shadowOf(app.activity).clearNextStartedActivities();
        click(view(R.id.wviewer_share));
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The share menu is recognised by its title; its items are 0 decrypted, 1 encrypted and 2
        // re-encrypted.
        assertEquals(app.activity.getString(R.string.before_share), ((TextView) menu.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        menu.getListView().performItemClick(null, item, item);
    }

    private void assertRefused(int message) {
        assertEquals(app.activity.getString(message), message(ShadowDialog.getLatestDialog()));
        // No chooser was started.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    private Uri shared(String name) {
        // Expects a chooser wrapping ACTION_SEND_MULTIPLE with exactly one stream Uri from the
        // app's file provider, whose last segment is the expected name.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        Uri uri = uris.get(0);
        assertEquals("ru.dalvilix.safephotolite.fileprovider", uri.getAuthority());
        assertEquals(name, uri.getLastPathSegment());
        // the import side tells encrypted from decrypted copies by this folder
        assertEquals(name.endsWith(".splc") ? "share_images_e" : "share_images_d", uri.getPathSegments().get(0));
        return uri;
    }

    private byte[] read(Uri uri) throws Exception {
        try (java.io.InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] decrypt(Uri uri, String password) throws Exception {
        // The shared bytes go to a cache file first, because decryptF2F works from file to file.
        File enc = new File(app.activity.getCacheDir(), "enc");
        Files.write(enc.toPath(), read(uri));
        File dec = new File(app.activity.getCacheDir(), "dec");
        CryptoSwitcher.decryptF2F(password, enc, dec);
        return Files.readAllBytes(dec.toPath());
    }

    /** Deletes the page's file, confirming, and waits for the page that follows. */
    private void delete() throws Exception {
        // The old page is kept so the wait ends only on the page that follows it.
        Fragment old = page();
        click(view(R.id.wviewer_delete));
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        waitFor(() -> page() != old && page() != null && page().isResumed());
    }

    private void editItem(int item) {
        click(view(R.id.wviewer_edit));
        chooseAction(item);
    }

    /** Taps an entry of the actions menu last shown. */
    private static void chooseAction(int item) {
        // The actions menu is a platform AlertDialog whose view is a ListView. The entry's title
        // is clicked on a freshly built row, which runs the adapter's listener.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) shadowOf(menu).getView();
        click(list.getAdapter().getView(item, null, list).findViewById(com.vs.dialog.R.id.lir_title));
    }

    /** The page's player shows and plays the video, its frames going to the decoder. */
    private void assertPlaying() throws Exception {
        // Checks that the player view is shown over the hidden thumbnail, that the decoder
        // received input, that the width is the 64 pixels mp4 makes, and that no player error
        // occurred.
        StyledPlayerView exo = view(R.id.exo);
        waitFor(() -> exo.getPlayer() != null && exo.getPlayer().isPlaying());
        assertEquals(View.VISIBLE, exo.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.thumbnail).getVisibility());
        ExoPlayer player = (ExoPlayer) exo.getPlayer();
        waitFor(() -> player.getVideoDecoderCounters() != null && player.getVideoDecoderCounters().queuedInputBufferCount > 0);
        assertEquals(64, player.getVideoFormat().width);
        assertNull(player.getPlayerError());
    }

    private void assertPlayError(Dialog error, String name) throws Exception {
        // The error must name the file; pressing positive leaves for the gallery.
        String text = message(error);
        assertTrue(text, text.contains(app.activity.getString(R.string.play_file_error)));
        assertTrue(text, text.contains(name));
        press(error, Dialog.BUTTON_POSITIVE);
        assertGallery();
    }

    private static int icon(ImageView v) {
        // The drawable resource id the icon was created from, which tells the star and star-border
        // icons apart.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void press(Dialog d, int which) {
        // Handles both platform and androidx AlertDialogs, then runs what the click posts.
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static EditText findEdit(View v) {
        // Depth-first, returning the first EditText met, or null if there is none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds of real time, advancing the main looper by 100 ms
        // each round so delayed UI work moves forward while background threads finish.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static byte[] png(int w, int h, int color) {
        // An opaque bitmap of one colour, compressed to PNG at quality 100.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static byte[] gif(int w, int h) throws Exception {
        // Left half red and right half blue, encoded by ImageIO's GIF writer.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, x < w / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    /** One second of 16-bit mono PCM at the given rate, as a WAV file. */
    private static byte[] wav(int rate) {
        // For rate 8000: 44 header bytes plus 16,000 data bytes, with a RIFF size of 36 + 16,000.
        // The fmt chunk declares PCM, one channel, 8000 Hz, 16,000 bytes a second and 2-byte
        // frames of 16 bits, and the data chunk holds 8000 samples.
        ByteBuffer b = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + rate * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            // A sine wave with a peak of 8000 fills the samples.
            b.putShort((short) (Math.sin(i / 4.0) * 8000));
        }
        return b.array();
    }

    /** Ten 64x48 frames of H.264 at 10 fps, then a "free" box of the given size when not 0. */
    private byte[] mp4(int padding) throws Exception {
        // jcodec encodes ten identical 64 by 48 frames at 10 fps into a cache file, one second of
        // video.
        File f = new File(app.activity.getCacheDir(), "made.mp4");
        SequenceEncoder enc = SequenceEncoder.createSequenceEncoder(f, 10);
        Picture pic = Picture.create(64, 48, ColorSpace.RGB);
        for (int i = 0; i < 10; i++) {
            enc.encodeNativeFrame(pic);
        }
        enc.finish();
        byte[] video = Files.readAllBytes(f.toPath());
        if (padding == 0) {
            return video;
        }
        // The appended box is padding bytes long in all: a 4-byte size, the 4-byte type "free" and
        // padding minus 8 zero bytes. For 15,000,000 the file therefore grows by exactly that
        // amount.
        ByteBuffer b = ByteBuffer.allocate(video.length + padding);
        b.put(video).putInt(padding).put("free".getBytes());
        return b.array();
    }

    /** The host has no H.264 decoder: registers one that hands its input on as output. */
    private static void addAvcDecoder() {
        // Declares a decoder for video/avc at Baseline profile up to level 5.1, with flexible YUV
        // 420 output.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Its codec copies each input buffer to the output, and both buffer sizes are 64 KiB.
        ShadowMediaCodec.addDecoder("test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }
}
