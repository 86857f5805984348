/*
 * Shows one audio entry of the parent MediaPagerFragment's list, picked by argPosition. It starts
 * as a preview with an audio icon, the file name, the size and an estimated decrypt time. Tapping
 * the icon runs play, which checks the free usage limit and then decrypts the stored file in the
 * background to a new temp file whose path goes into argPath. Once argPath is set, initPlayer
 * builds an ExoPlayer for it. Above API 23 the player is created in onStart and released in
 * onStop; at API 23 and below this happens in resume and pause.
 */
package ru.dalvilix.safephotolite.fragment.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ajalt.autobundle.BundleArgument;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.Util;
import com.vs.crypt.Decoder;
import com.vs.crypt.EncrypterMy;
import com.vs.lock.SavePass;

import java.io.File;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.XBuildConfig;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.base._OCL3;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileFav;
import ru.dalvilix.safephotolite.util.DateUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgError;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

public class AudioExoPlayerFragment2 extends BaseAutoBundleFragment<AudioExoPlayerFragment2.AudioExoPlayerFragment2_Callback> implements _IError {

    @BundleArgument
    private String argPath;
    @BundleArgument
    int argPosition;
    private StyledPlayerView playerView;
    private ExoPlayer player;

    /**
     * Casts mContext, so the fragment must be hosted by a TotalActivity.
     */
    public TotalActivity _activity() {
        return ((TotalActivity) this.mContext);
    }

    public static AudioExoPlayerFragment2 getInstance(int argPosition) {
        AudioExoPlayerFragment2 fragment = new AudioExoPlayerFragment2();
        fragment.argPosition = argPosition;
        fragment.argPath = null;
        return fragment;
    }

    /**
     * Prepares the preview state. The video-only play and trim controls are hidden, and the stub
     * becomes the audio icon that starts play. Each click handler is wrapped in _OCL3 together
     * with this::e.
     */
    private void init1() throws Exception {
        Log.d("ExoPlayerLib", "init1: ");

        showPreviewUI();

        mView.findViewById(R.id.vPlay).setVisibility(View.GONE);
        mView.findViewById(R.id.vTrim).setVisibility(View.GONE);

        ImageView stub = mView.findViewById(R.id.stub);
        stub.setImageResource(R.drawable.audio);
        stub.setVisibility(View.VISIBLE);
        stub.setOnClickListener(new _OCL3(this::e, this::play));

        mView.findViewById(R.id.vStarFF).setOnClickListener(new _OCL3(this::e, this::on_bn_star));
    }

    private void init_bn_star() {
        L.d("ExoPlayerLib", "init_bn_star");
        // The star icon shows the entry's favorite flag as it stands when the page is built.
        final DFile dfi = getParent().mL.mMapIndexPath.get(argPosition);
        ((ImageView) mView.findViewById(R.id.vStar)).setImageResource(DFileFav.getStarIcon(dfi));
    }

    private void on_bn_star() {

        L.d("ExoPlayerLib", "on_bn_star");
        final TotalActivity activity = _activity();
        DFile dfi = getParent().mL.mMapIndexPath.get(argPosition);
        // Toggles the favorite flag stored in extra: a set flag becomes DFileFav.OFF, and an unset
        // one becomes "1".
        dfi.setExtra(DFileFav.isON(dfi) ? DFileFav.OFF : "1");


        // An id below 1 is treated as a failed save and leaves the icon unchanged.
        long id = activity.dfu.save(dfi);
        if (id < 1) {
            return;
        }
        ((ImageView) mView.findViewById(R.id.vStar)).setImageResource(DFileFav.getStarIcon(dfi));
    }

    @Override
    protected void init() throws Exception {
        Log.d(TAG(), "init: "  + argPosition);

        playerView = mView.findViewById(R.id.exo);
        init_bn_star();

        init1();

        ((ProgressBar) mView.findViewById(R.id.progress)).getIndeterminateDrawable().setColorFilter(Color.parseColor("#66ffffff"),
                PorterDuff.Mode.SRC_IN);


        // INVISIBLE keeps the spinner's space in the layout until play shows it.
        mView.findViewById(R.id.progressBar_container).setVisibility(View.INVISIBLE);

        // forward touches to the pager's swiper, then treat a lifted finger as a click
        mView.findViewById(R.id.top).setOnTouchListener((v, event) -> {
            getParent().swiper.onTouch(v, event);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            // Returning false leaves the event unconsumed, so the view's own handling still runs.
            return false;
        });
        mView.findViewById(R.id.top).setOnClickListener(v -> {

        });
    }

    private void showFileSizeAndDecryptTime(boolean show) throws Exception {
        Log.d("ExoPlayerLib", "showFileSizeAndDecryptTime: ");
        if (show) {
            final DFile dfi = getParent().mL.mMapIndexPath.get(argPosition);

            mView.findViewById(R.id.progress_text_container).setVisibility(View.VISIBLE);

            File file = getParent().mL.activity.dfu.getFile(dfi);
            // The size is counted in whole megabytes of 1,000,000 bytes, and the estimate assumes
            // 5 Mb per second. A 23,000,000-byte file shows 23 Mb and ~4 seconds; anything under 5
            // Mb shows ~0.
            long sizeMb = file.length() / 1000000;
            int decryptSeconds = (int) sizeMb / 5;
            Log.d("ExoPlayerLib", "init1: progress_text_container: l: " + sizeMb);
            Log.d("ExoPlayerLib", "init1: progress_text_container: i: " + decryptSeconds);

            String sizeText = getString(R.string.size) + "   " + sizeMb + " Mb";
            String decryptText = getString(R.string.decrypt) + "   " + "~" + decryptSeconds + " " + getString(R.string.seconds);


            ((TextView) mView.findViewById(R.id.progress_text_3)).setText(dfi.getName());
            ((TextView) mView.findViewById(R.id.progress_text_1)).setText(sizeText);
            ((TextView) mView.findViewById(R.id.progress_text_2)).setText(decryptText);
        }

        // When show is false all three lines are hidden together, but their earlier text stays.
        mView.findViewById(R.id.progress_text_1).setVisibility(show ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.progress_text_2).setVisibility(show ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.progress_text_3).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches to playback: the player view appears and the stub, thumbnail and touch overlay are
     * hidden. Touches on the player view are forwarded to the pager's swiper in the same way as on
     * the overlay.
     */
    private void showExoUI() throws Exception {
        Log.d("ExoPlayerLib", "showExoUI: ");
        mView.findViewById(R.id.exo).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.stub).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.thumbnail).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.top).setVisibility(View.INVISIBLE);
        showFileSizeAndDecryptTime(false);
        mView.findViewById(R.id.exo).setOnTouchListener((v, event) -> {
            getParent().swiper.onTouch(v, event);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });
        mView.findViewById(R.id.exo).setOnClickListener(v -> {

        });
    }

    private void showPreviewUI() throws Exception {
        Log.d("ExoPlayerLib", "showPreviewUI: ");
        mView.findViewById(R.id.exo).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.stub).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.top).setVisibility(View.VISIBLE);
        showFileSizeAndDecryptTime(true);
    }

    /**
     * At API 23 and below the player lives from resume to pause. Above that, onStart and onStop
     * create and release it instead.
     */
    @Override protected void pause() {
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override protected void resume() {
        hideSystemUi();
        // initPlayer does nothing until argPath is set, so calling it here before play is
        // harmless.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initPlayer();
        }
    }

    @Override protected void destroy() {

    }

    /**
     * Releases the player, goes back to the IO screen, and reports the back press as handled.
     */
    public boolean backPressed() throws Exception {
    l("backPressed");
    releasePlayer();
        _activity().launchIO();
        return true;
    }

    @Override protected int layout() {
        return R.layout.fragment_video_exoplayer2;
    }

    interface AudioExoPlayerFragment2_Callback {
    }


    private void play() throws Exception {
        Log.d("ExoPlayerLib", "play: ");
        // A set argPath means the file is already decrypted, so a second tap does nothing.
        if (argPath != null) {
            return;
        }

        final TotalActivity a = getParent().activity();

        // Only in limited builds without PRO. Once the counter reaches free, which is 1, the
        // purchase dialog replaces playback.
        if (XBuildConfig.isLimitFunctions() && !a.billing.isPROPurchased(a)) {
            int count = a.billing.audioShowCounter.limitReachedCount(a, a.billing);
            int free = 1;
            if (count >= free) {
                a.billing.showBuyDlg(a, "upgrade_to_pro_150", getString(R.string.audio) + " - " + getString(R.string.day_limit_reached));
                return;
            }
        }
        {
            final MediaPagerFragment.WebViewTask task = getParent().mL;
            final DFile dFile = task.mMapIndexPath.get(argPosition);


            // The spinner shows and the overlay hides during decryption. fail restores the
            // overlay; success leaves it hidden because the player takes its place.
            mView.findViewById(R.id.progressBar_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.top).setVisibility(View.INVISIBLE);

            new AsyncActionZ(task.activity, AsyncActionZ.DialogProgressStyle.NOT_SHOW) {
                File decrypted;


                @Override
                protected void longTask() throws Exception {
                    // If the fragment is already detached, the task stops without decrypting and
                    // argPath stays null.
                    if (AudioExoPlayerFragment2.this.getActivity() == null) {
                        return;
                    }
                    // The entry is recorded as last clicked, and the input file is then resolved
                    // through lastClicked.
                    task.activity.setLastClickedEntry(dFile);
                    L.d("ExoPlayerLib", "file", task.activity.lastClicked().getName());

                    File dirOut = FileUtil.getInternalTempDecryptedPhotoDIR(task.activity);
                    File fileInput = task.activity.dfu.getFile(task.activity.lastClicked());
                    // Every play writes to a new UUID-named file in the internal temp directory,
                    // so two decrypts never share a file.
                    this.decrypted = XFile.combine(dirOut, EncrypterMy.getNewUUID());
                    Decoder decoder = new Decoder(SavePass.get_pass(AudioExoPlayerFragment2.this.getActivity()), fileInput, decrypted);
                    decoder.decode();
                    // Assigned last, so argPath becomes non-null only after decode returns without
                    // throwing.
                    argPath = decrypted.getAbsolutePath();
                }


                @Override
                protected void success() throws Exception {
                    // showExoUI reveals the player view before initPlayer attaches a player built
                    // from argPath.
                    showExoUI();
                    initPlayer();

                    mView.findViewById(R.id.progressBar_container).setVisibility(View.GONE);

                    // count this audio view towards the daily limit
                    if (!a.billing.isPROPurchased(a) && XBuildConfig.isLimitFunctions()) {
                        // The counter grows only after a successful decrypt, so a failed attempt
                        // does not use up the limit.
                        a.billing.audioShowCounter.increment(a, a.billing);
                    }
                }


                @Override
                protected void fail(Exception e) throws Exception {
                    mView.findViewById(R.id.progressBar_container).setVisibility(View.GONE);
                    mView.findViewById(R.id.top).setVisibility(View.VISIBLE);
                    // The base handling runs only after the spinner and overlay are restored.
                    super.fail(e);
                }
            }.performAction();
        }
    }

    MediaPagerFragment getParent() {
        // Assumes the parent is a MediaPagerFragment. The list, the swiper and the activity are
        // all reached through it.
        return (MediaPagerFragment) getParentFragment();
    }

    private void initPlayer() {
        Log.d(TAG(), "initPlayer: ");
        if (argPath == null) {
            return;
        }
        // At most one player exists. While it does, further calls do nothing, so resume and
        // onStart can both call this.
        if (player == null) {
            Log.d(TAG(), "initPlayer: 1: ");
            player = new ExoPlayer.Builder(_activity()).build();
            playerView.setPlayer(player);

            Uri uri = Uri.fromFile(new File(argPath));
            Log.d("ExoPlayerLib", "initPlayer: uri: " + uri);

            MediaItem mediaItem = MediaItem.fromUri(uri);
            player.setMediaItem(mediaItem);

            player.prepare();

            // On a playback error, the listener builds a message from the entry's name and, if the
            // stored file resolves, its modification date, size and read/write flags such as
            // "-RW". Closing the dialog returns to the IO screen.
            player.addListener(new Player.Listener() {

                @Override
                public void onPlayerError(PlaybackException e) {

                    final DFile dfi = getParent().mL.mMapIndexPath.get(argPosition);

                    String msg = getString(R.string.play_file_error) + "\n\n";
                    msg += getString(R.string.name);
                    msg += ":\n" + dfi.getName();
                    File tmpFile = null;
                    // If the lookup throws, the failure is logged and the message leaves out the
                    // file details.
                    try {
                        tmpFile = getParent().activity().dfu.getFile(dfi);
                    } catch (Exception e1) {
                        Log.e("ExoPlayerLib", "", e1);
                    }

                    if (tmpFile != null) {
                        msg += "\n\n";
                        msg += getString(R.string.file_lastModified);
                        msg += ":\n" + DateUtil.format(tmpFile.lastModified(), DateUtil.getShortFormat());

                        msg += "\n\n";
                        msg += getString(R.string.file_size);
                        msg += ":\n" + XIO.formatSize(tmpFile.length());

                        msg += "\n\n";
                        msg += getString(R.string.file_permission);
                        msg += ":\n";
                        msg += "-" + (tmpFile.canRead() ? "R" : "-") + (tmpFile.canWrite() ? "W" : "-");
                    }

                    // When a cause exists, its text is appended as a CODE section.
                    if (e.getCause() != null) {
                        msg += "\n\nCODE:\n" + e.getCause().getLocalizedMessage();
                    }

                    DlgError.show((Activity) mContext, msg, () -> {
                        getParent().activity().launchIO();
                    });
                }
            });
        }
    }

    @SuppressLint("InlinedApi")
private void hideSystemUi() {
    Log.d(TAG(), "hideSystemUi: ");

    // immersive sticky full screen with hidden status and navigation bars
    playerView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
}

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player follows onStart and onStop; see pause and resume for older
        // versions.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        Log.d(TAG(), "releasePlayer: ");

        // Clearing the field lets initPlayer build a fresh player next time.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
