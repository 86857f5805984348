/*
 * Shows one encrypted video inside a media pager: first a thumbnail with the file's size and a
 * rough decryption-time estimate, then, on a tap, it checks a daily viewing limit, decrypts the
 * file into an internal temp folder on a background task and plays the decrypted copy in a looping
 * ExoPlayer view. argPath is the state everything hinges on: it stays null until decryption
 * finishes, and initPlayer does nothing while it is null, so lifecycle calls before a tap create
 * no player. On SDK 23 and below the player is built and released in resume and pause; above 23
 * this happens in onStart and onStop. Touches on the overlay and on the player view are passed to
 * the parent's swiper so the pager can still be swiped.
 */
package ru.dalvilix.safephotolite.fragment.photo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ajalt.autobundle.BundleArgument;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.vs.crypt.Decoder;
import com.vs.crypt.EncrypterMy;
import com.vs.lock.SavePass;

import java.io.File;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.util.DateUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgError;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;
import ru.dalvilix.safephotolite.util.listeners.OCL;

/**
 * Expects mContext to be an Activity and the parent fragment to be a MediaPagerFragment, because
 * _activity and getParent cast without checking.
 */
public class VideoExoPlayerFragment2 extends BaseAutoBundleFragment<VideoExoPlayerFragment2.VideoExoPlayerFragment2_Callback>
        implements _IError {


    @Override
    public Activity _activity() {
        return (Activity) mContext;
    }

    interface VideoExoPlayerFragment2_Callback {
    }

    /**
     * The position is the key used to look up the DFile in the parent's mMapIndexPath. A null
     * argPath means play will still decrypt.
     */
    public static VideoExoPlayerFragment2 getInstance(int position) {
        VideoExoPlayerFragment2 f = new VideoExoPlayerFragment2();
        f.argPosition = position;
        f.argPath = null;
        return f;
    }

    @Override
    protected void resume() {
        hideSystemUi();
        // On SDK 23 and below pause releases the player, so each resume builds it again. Above 23
        // a player is built here only if onStart has not already built one.
        if (Util.SDK_INT <= 23 || player == null) {
            initPlayer();
        }
    }

    @Override
    protected void pause() {
        // Pairs with the SDK check in resume. Newer versions release in onStop.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    /**
     * Frees the player before control goes back through the activity's launchIO, so no decoder
     * keeps running after leaving.
     */
    public boolean backPressed() throws Exception {
        l("backPressed");
        releasePlayer();
        ((TotalActivity) mContext).launchIO();
        return true;
    }

    /**
     * Index of this page's file in the parent's mMapIndexPath. It is filled by the bundle
     * annotation and used by every lookup below.
     */
    @BundleArgument
    int argPosition;
    /**
     * Absolute path of the decrypted temp copy. It is null until longTask's decode returns, and
     * play and initPlayer both test it.
     */
    private String argPath;

    @Override
    protected void init() throws Exception {
        Log.d(TAG(), "init: " + argPosition);
        playerView = mView.findViewById(R.id.exo);
        // init1 shows the preview state, which reads the encrypted file's size. The thumbnail
        // comes next, and the progress container stays hidden until play starts decrypting.
        init1();
        initThumbnail();
        ((ProgressBar) mView.findViewById(R.id.progress)).getIndeterminateDrawable().
                setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN);
        mView.findViewById(R.id.progressBar_container).setVisibility(View.INVISIBLE);
        // Every event goes to the swiper, and returning false leaves it unconsumed. ACTION_MASK
        // strips the pointer-index bits, so only a primary ACTION_UP fires performClick; the empty
        // click listener below gives that click something to go to.
        mView.findViewById(R.id.top).setOnTouchListener((v, event) -> {
            getParent().swiper.onTouch(v, event);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });
        mView.findViewById(R.id.top).setOnClickListener(v -> {
        });
    }

    private void initThumbnail() throws Exception {
        Log.d("ExoPlayer", "initThumbnail: ");
        {
            // The thumbnail is looked up by the encrypted file's absolute path. It runs again
            // after a successful decryption, when cacheThumbnail may have just stored a fresh one.
            MediaPagerFragment.WebViewTask mL = getParent().mL;
            DFile file = mL.mMapIndexPath.get(argPosition);
            File filePreview = ThumbnailCache.getThumbnail(mL.activity.dfu.getFile(file).getAbsolutePath(), mL.activity);
            Log.d("ExoPlayer", "initPreview: filePreview != null");
            ((ImageView) mView.findViewById(R.id.thumbnail)).setImageBitmap(BitmapFactory.decodeFile(filePreview.getAbsolutePath()));
        }
    }

    private void init1() throws Exception {
        Log.d("ExoPlayer", "init1: ");
        showPreviewUI();
        ((ImageView) mView.findViewById(R.id.stub)).setImageResource(R.drawable.video);
        // The stub is the play button. Any exception from play is logged and shown in an error
        // dialog, not thrown.
        mView.findViewById(R.id.stub).setOnClickListener(new OCL() {
            @Override
            public void onC(View v) {
                try {
                    play();
                } catch (Exception e) {
                    Log.e("ExoPlayer", "", e);
                    DlgError.show((Activity) mContext, e.toString(), null);
                }
            }
        });
    }

    private void showFileSizeAndDecryptTime(boolean vis) throws Exception {
        Log.d("ExoPlayer", "showFileSizeAndDecryptTime: ");
        if (vis) {
            DFile file = getParent().mL.mMapIndexPath.get(argPosition);
            mView.findViewById(R.id.progress_text_container).setVisibility(View.VISIBLE);
            // Size in whole decimal megabytes, by integer division, and the estimate assumes 5 MB
            // decrypted per second. For example, 37,500,000 bytes gives l=37 and i=7, shown as "37
            // Mb" and "~7 seconds". Files under 1 MB show 0 for both.
            long l = getParent().mL.activity.dfu.getFile(file).length() / 1000000l;
            int i = (int) l / 5;
            Log.d("ExoPlayer", "init1: progress_text_container: l: " + l);
            Log.d("ExoPlayer", "init1: progress_text_container: i: " + i);
            ((TextView) mView.findViewById(R.id.progress_text_3)).setText(file.getName());
            String text = getString(R.string.size);
            text += "   " + l + " Mb";
            ((TextView) mView.findViewById(R.id.progress_text_1)).setText(text);
            text = getString(R.string.decrypt);
            text += "   ~" + i + " " + getString(R.string.seconds);
            ((TextView) mView.findViewById(R.id.progress_text_2)).setText(text);
        }
        // Visibility is set in both cases, but the texts are refreshed only when shown.
        mView.findViewById(R.id.progress_text_1).setVisibility(vis ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.progress_text_2).setVisibility(vis ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.progress_text_3).setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches from preview to player. The top overlay is hidden, so the same swipe-forwarding
     * touch handling is attached to the player view instead.
     */
    private void showExoUI() throws Exception {
        Log.d("ExoPlayer", "showExoUI: ");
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
        Log.d("ExoPlayer", "showPreviewUI: ");
        mView.findViewById(R.id.exo).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.stub).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.top).setVisibility(View.VISIBLE);
        showFileSizeAndDecryptTime(true);
    }

    private void play() throws Exception {
        Log.d("ExoPlayer", "play: ");
        // Once a decrypted copy exists, further taps do nothing.
        if (argPath != null)
            return;
        MediaPagerFragment.WebViewTask mL = getParent().mL;
        DFile file = mL.mMapIndexPath.get(argPosition);
        TotalActivity totalActivity = getParent().activity();
        boolean c = true;
        // A count of one or more blocks playback and opens the purchase dialog. The counter rises
        // only in success, so a failed decryption does not use up the limit.
        int limitReachedCount = totalActivity.appBilling.videoShowCounter.limitReachedCount(totalActivity, totalActivity.appBilling);
        if (1 <= limitReachedCount) {
            c = false;
            totalActivity.appBilling.showBuyDlg(totalActivity,
                    getString(R.string.video) + " - " + getString(R.string.day_limit_reached));
        }
        if (c) {
            // The spinner shows while decrypting, and the touch overlay is hidden until success or
            // fail.
            mView.findViewById(R.id.progressBar_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.top).setVisibility(View.INVISIBLE);
            new AsyncActionZ(mL.activity, AsyncActionZ.DialogProgressStyle.NOT_SHOW) {

                private File decrypted;

                @Override
                protected void longTask() throws Exception {
                    // If the fragment is already detached, it returns before decoding, so argPath
                    // stays null.
                    if (VideoExoPlayerFragment2.this.getActivity() == null)
                        return;
                    // file1 is resolved through the activity's last-clicked entry, set here from
                    // this page's DFile.
                    mL.activity.setLastClickedEntry(file);
                    L.d("ExoPlayer", "file", mL.activity.lastClicked().getName());
                    File decryptedDIR = FileUtil.getInternalTempDecryptedPhotoDIR(mL.activity);
                    File file1 = mL.activity.dfu.getFile(mL.activity.lastClicked());
                    // A new UUID name for each decryption keeps copies in the shared temp folder
                    // from overwriting each other.
                    decrypted = XFile.combine(decryptedDIR, EncrypterMy.getNewUUID());
                    Decoder decoder2 = new Decoder(SavePass.get_pass(mL.activity),
                            file1, decrypted);
                    decoder2.decode();
                    // Set only after decode returns. If decode throws, argPath stays null and a
                    // later tap can try again.
                    argPath = decrypted.getAbsolutePath();
                    {
                        // A thumbnail failure is only logged, so it cannot turn a finished
                        // decryption into a failure.
                        try {
                            String f = mL.activity.dfu.getFile(file).getAbsolutePath();
                            ThumbnailCache.cacheThumbnail(mL.activity, f, decrypted);
                        } catch (Exception e) {
                            Log.e("ExoPlayer", "", e);
                        }
                    }
                }

                @Override
                // show view
                protected void success() throws Exception {
                    // The order matters: the UI switches first, then the thumbnail reloads, then
                    // initPlayer runs and now sees the non-null argPath. The daily counter goes up
                    // only after all of this succeeds.
                    showExoUI();
                    initThumbnail();
                    initPlayer();
                    mView.findViewById(R.id.progressBar_container).setVisibility(View.GONE);
                    totalActivity.appBilling.videoShowCounter.increment(totalActivity, totalActivity.appBilling);
                }

                @Override
                protected void fail(Exception e) throws Exception {
                    // Undoes the spinner and the hidden overlay from play before the base class
                    // handles the error.
                    mView.findViewById(R.id.progressBar_container).setVisibility(View.GONE);
                    mView.findViewById(R.id.top).setVisibility(View.VISIBLE);
                    super.fail(e);
                }
            }.performAction();
        }
    }

    /**
     * Every call assumes a MediaPagerFragment parent. Its mL, swiper and activity are read
     * throughout.
     */
    MediaPagerFragment getParent() {
        return ((MediaPagerFragment) getParentFragment());
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected int layout() {
        return R.layout.fragment_video_exoplayer2;
    }

    @Override
    protected int menuLayout() {
        return 0;
    }

    @Override
    protected boolean optionsItemSelected(MenuItem item) {
        return false;
    }

    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;

    /**
     * Does nothing until a decrypted path exists, and builds a player only while none is held, so
     * repeated lifecycle calls do not stack players. prepare resets the position to the start but
     * keeps other state, and REPEAT_MODE_ALL loops the video.
     */
    private void initPlayer() {
        Log.d(TAG(), "initPlayer: ");

        if (argPath == null)
            return;
        if (player == null) {
            Log.d(TAG(), "initPlayer: 1: ");

            player = ExoPlayerFactory.newSimpleInstance(
                    new DefaultRenderersFactory(getActivity()),
                    new DefaultTrackSelector(),
                    new DefaultLoadControl());
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            playerView.setPlayer(player);
            Uri uri = Uri.fromFile(new File(argPath));
            Log.d("ExoPlayer", "initPlayer: uri: " + uri);
            MediaSource mediaSource = buildMediaSource(uri);
            Log.d("ExoPlayer", "initPlayer: 1");
            player.prepare(mediaSource, true, false);
            Log.d("ExoPlayer", "initPlayer: 2");
            // Only errors are handled. The other callbacks are empty.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Builds a report with the file's name and, when the encrypted file resolves,
                    // its last-modified date, size and read/write flags, plus the cause's message.
                    // Closing the dialog returns through launchIO.
                    DFile f2 = getParent().mL.mMapIndexPath.get(argPosition);
                    String s;
                    {
                        s = "";
                        s = s + getString(R.string.play_file_error) + "\n\n";
                        s = s + getString(R.string.name);
                        s = s + ":\n" + f2.getName();
                    }
                    File f = null;
                    try {
                        f = getParent().activity().dfu.getFile(f2);
                    } catch (Exception e) {
                        Log.e("ExoPlayer", "", e);
                    }
                    if (f != null) {
                        s += "\n\n" + getString(R.string.file_lastModified);
                        s += ":\n" + DateUtil.format(f.lastModified(), DateUtil.getShortFormat());
                        s += "\n\n" + getString(R.string.file_size);
                        s += ":\n" + XIO.formatSize(f.length());
                        s += "\n\n" + getString(R.string.file_permission);
                        // For example, a readable file that cannot be written shows "-R-", and one
                        // that is both shows "-RW".
                        s += ":\n-" + (f.canRead() ? "R" : "-") + (f.canWrite() ? "W" : "-");
                    }
                    if (error.getCause() != null)
                        s += "\n\nCODE:\n" + error.getCause().getLocalizedMessage();
                    DlgError.show((Activity) mContext, s, () -> {
                        getParent().activity().launchIO();
                    });
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onSeekProcessed() {
                }
            });

        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Above SDK 23 the player lives from onStart to onStop. resume covers older versions.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    @Override
    public String subTitle() {
        return null;
    }

    @Override
    public String title() {
        return null;
    }

    private void hideSystemUi() {
        Log.d(TAG(), "hideSystemUi: ");
        // Immersive-sticky fullscreen: the status and navigation bars are hidden, and a swipe
        // brings them back only for a moment. LAYOUT_STABLE keeps the layout from jumping when
        // they appear.
        playerView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Reads the local decrypted file through an extractor source. The user-agent string
        // matters only for HTTP data sources.
        return new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(mContext, "exoplayer-codelab")).
                createMediaSource(uri);
    }


    @Override
    public void onStop() {
        // Release runs after the superclass's onStop, mirroring onStart.
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Nulling the field lets initPlayer build a new player later. A second call in a row does
     * nothing.
     */
    private void releasePlayer() {
        Log.d(TAG(), "releasePlayer: ");
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
