/*
 * Shows one encrypted audio entry of the parent media pager as a tap-to-play preview, decrypts it
 * to a temporary file on demand and plays that file with ExoPlayer. init wires up the preview
 * (init1, showPreviewUI) and forwards touches to the parent's swiper. A tap on the stub runs play,
 * which checks the billing day limit, decodes in the background and stores the result in argPath,
 * then switches to the player UI and builds the player. initPlayer and releasePlayer are driven by
 * lifecycle callbacks that differ by API level, and argPath gates creation: no player exists until
 * decryption has succeeded.
 */
package ru.dalvilix.safephotolite.fragment.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class AudioExoPlayerFragment2 extends BaseAutoBundleFragment<AudioExoPlayerFragment2.AudioExoPlayerFragment2_Callback> implements _IError {
    //region _IError
    @Override
    public android.app.Activity _activity() {
        // Callers of the error interface get the hosting context cast to Activity, so mContext
        // must be an Activity here.
        return (android.app.Activity) mContext;
    }
    //endregion

    public static AudioExoPlayerFragment2 getInstance(int position){
        // Builds a fragment for the entry at position in the parent's mMapIndexPath. argPath
        // starts null, which marks the audio as not yet decrypted and makes initPlayer do nothing
        // until play succeeds.
        AudioExoPlayerFragment2 r = new AudioExoPlayerFragment2();
        r.argPosition = position;
        r.argPath = null;
        return r;
    }

    interface AudioExoPlayerFragment2_Callback{
    }

    //region delegate
    @BundleArgument
    private String argPath;

    /**
     * Key into the parent's mMapIndexPath; every lookup of this page's DFile goes through it,
     * whether for the preview text, decryption or the error dialog.
     */
    @BundleArgument
    int argPosition;

    /**
     * On API 23 and below the player is rebuilt on every resume, matching its release in pause.
     * Above that, onStart and onStop own it, and resume only fills in a player that is still
     * missing. hideSystemUi reads playerView, so init must have assigned it first.
     */
    @Override
    protected void resume() {
        hideSystemUi();
        if(Util.SDK_INT <= 23 || player == null){
            initPlayer();
        }
    }

    @Override
    protected void pause() {
        if(Util.SDK_INT <= 23){
            releasePlayer();
        }
    }

    @Override
    protected int menuLayout() {
        return 0;
    }

    @Override
    protected int layout() {
        return R.layout.fragment_video_exoplayer2;
    }

    @Override
    protected void destroy() {}

    @Override
    protected boolean optionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public String title() {
        return null;
    }

    @Override
    public String subTitle() {
        return null;
    }
    //endregion


    public boolean backPressed() throws Exception {
        // Releases the player before handing control back to the activity's launchIO, and returns
        // true.
        l("backPressed");
        releasePlayer();
        ((TotalActivity)mContext).launchIO();
        return true;
    }

    /**
     * Null whenever no decrypted file is loaded and after releasePlayer. initPlayer builds only
     * when it is null, so repeated calls never create a second instance.
     */
    private SimpleExoPlayer    player;
    private SimpleExoPlayerView playerView;

    @Override
    protected void init() throws Exception {
        Log.d(TAG(), "init: " + argPosition);

        playerView = mView.findViewById(R.id.exo);
        init1();
        ProgressBar view = mView.findViewById(R.id.progress);
        // Tints the spinner semi-transparent white; the container holding it stays hidden until
        // play starts decrypting.
        view.getIndeterminateDrawable().setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN);
        mView.findViewById(R.id.progressBar_container).setVisibility(View.INVISIBLE);

        // Touches on the preview overlay go to the parent's swiper first, and performClick fires
        // on finger-up. Returning false leaves the event unconsumed.
        mView.findViewById(R.id.top).setOnTouchListener((v, event) -> {
            getParent().swiper.onTouch(v, event);
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
                v.performClick();
            }
            return false;
        });
        mView.findViewById(R.id.top).setOnClickListener(v -> {
        });
    }

    private void init1() throws Exception {
        Log.d("ExoPlayer", "init1: ");
        showPreviewUI();

        ((ImageView)mView.findViewById(R.id.stub)).setImageResource(R.drawable.audio);
        mView.findViewById(R.id.stub).setOnClickListener(new OCL() {
            @Override
            public void onC(View v) {
                try {
                    AudioExoPlayerFragment2.this.play();
                } catch (Exception e) {
                    Log.e("ExoPlayer", "", e);
                    DlgError.show((Activity) mContext, e.toString(), null);
                }
            }
        });
    }

    /**
     * When true, fills three text rows with the file name, its size in decimal megabytes and a
     * decrypt-time estimate of one second per 5 MB, then shows them; when false, it only hides
     * them. Example: a 23,000,000-byte file gives l = 23 and i = 4, shown as 23 Mb and ~4 seconds.
     * Integer division rounds down, so a file under 5 MB shows ~0.
     */
    private void showFileSizeAndDecryptTime(boolean showProgressText_TextView) throws Exception {

        Log.d("ExoPlayer", "showFileSizeAndDecryptTime: ");

        if(showProgressText_TextView) {
            DFile dFile = getParent().mL.mMapIndexPath.get(argPosition);

            mView.findViewById(R.id.progress_text_container).setVisibility(View.VISIBLE);

            long l = getParent().mL.activity.dfu.getFile(dFile).length() / 1000 / 1000;
            int i = (int) l / 5;
            Log.d("ExoPlayer", "init1: progress_text_container: l: " + l);
            Log.d("ExoPlayer", "init1: progress_text_container: i: " + i);

            String s1 = getString(R.string.size) + "   " + l + " Mb";
            String s2 = getString(R.string.decrypt) + "   ~" + i + " " + getString(R.string.seconds);
            String s3 = dFile.getName();

            ((TextView) mView.findViewById(R.id.progress_text_3)).setText(s3);
            ((TextView)mView.findViewById(R.id.progress_text_1)).setText(s1);
            ((TextView)mView.findViewById(R.id.progress_text_2)).setText(s2);
        }

        mView.findViewById(R.id.progress_text_1).setVisibility(showProgressText_TextView ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.progress_text_2).setVisibility(showProgressText_TextView ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.progress_text_3).setVisibility(showProgressText_TextView ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches from the preview to the player view. The top overlay is hidden here, so swipe
     * forwarding is re-attached to the exo view itself.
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
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
                v.performClick();
            }
            return false;
        });
        mView.findViewById(R.id.exo).setOnClickListener(v -> {
        });
    }

    /**
     * Preview state: player hidden, with stub, thumbnail and top overlay visible and the size and
     * decrypt estimate shown.
     */
    private void showPreviewUI() throws Exception {
        Log.d("ExoPlayer", "showPreviewUI: ");
        mView.findViewById(R.id.exo).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.stub).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.top).setVisibility(View.VISIBLE);

        showFileSizeAndDecryptTime(true);
    }

    /**
     * A non-null argPath means this fragment has already decrypted its file, so further taps do
     * nothing. Otherwise, unless everything is purchased, a limitReachedCount of 1 or more shows
     * the buy dialog instead of playing.
     */
    private void play() throws Exception {
        Log.d("ExoPlayer", "play: ");
        if(this.argPath != null) {
            return;
        }

        TotalActivity activity = getParent().activity();

        boolean go = true;
        if(!activity.appBilling.isAllPurchased(activity)
           && activity.appBilling.audioShowCounter.limitReachedCount(activity, activity.appBilling) >= 1){

            // LIMIT_REACHED !
            String vv = getString(R.string.audio) + " - " + getString(R.string.day_limit_reached);
            activity.appBilling.showBuyDlg(activity, vv);
            go = false;
        }

        // START !
        if(go){
            // Shows the spinner and hides the top overlay while decoding runs.
            MediaPagerFragment.WebViewTask mL = getParent().mL;
            DFile dFile = mL.mMapIndexPath.get(argPosition);
            mView.findViewById(R.id.progressBar_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.top).setVisibility(View.INVISIBLE);
            new AsyncActionZ(mL.activity, AsyncActionZ.DialogProgressStyle.NOT_SHOW) {
                File tmp;
                @Override
                protected void longTask() throws Exception {
                    if (AudioExoPlayerFragment2.this.getActivity() == null) return;
                    mL.activity.setLastClickedEntry(dFile);
                    L.d("ExoPlayer", "file", mL.activity.lastClicked().getName());

                    File tmpDir = FileUtil.getInternalTempDecryptedPhotoDIR(mL.activity);
                    File src = mL.activity.dfu.getFile(mL.activity.lastClicked());
                    tmp = XFile.combine(tmpDir, EncrypterMy.getNewUUID());
                    new Decoder(SavePass.get_pass(AudioExoPlayerFragment2.this.getActivity()), src, tmp)
                            .decode();
                    AudioExoPlayerFragment2.this.argPath = tmp.getAbsolutePath();
                }
                @Override
                protected void success() throws Exception {
                    AudioExoPlayerFragment2.this.showExoUI();
                    AudioExoPlayerFragment2.this.initPlayer();
                    AudioExoPlayerFragment2.this.mView.findViewById(R.id.progressBar_container).setVisibility(View.GONE);

                    // INCREMENT
                    if(!activity.appBilling.isAllPurchased(activity))
                        activity.appBilling.audioShowCounter.increment(activity, activity.appBilling);
                }

                @Override
                protected void fail(Exception ex) throws Exception {
                    AudioExoPlayerFragment2.this.mView.findViewById(R.id.progressBar_container).setVisibility(View.GONE);
                    AudioExoPlayerFragment2.this.mView.findViewById(R.id.top).setVisibility(View.VISIBLE);

                    super.fail(ex);
                }
            }.performAction();

        }
    }

    /**
     * Casts the parent fragment, so this page must be hosted inside a MediaPagerFragment or every
     * parent access throws.
     */
    MediaPagerFragment getParent(){
        return ((MediaPagerFragment)getParentFragment());
    }

    /**
     * Does nothing until argPath is set, or while a player already exists. Otherwise it builds a
     * SimpleExoPlayer, attaches it to playerView and prepares a media source for the decrypted
     * file's URI, with resetPosition true and resetState false.
     */
    private void initPlayer() {
        Log.d(TAG(), "initPlayer: ");

        if(AudioExoPlayerFragment2.this.argPath == null) return;

        if (player == null) {
            Log.d(TAG(), "initPlayer: 1: ");
            player = ExoPlayerFactory.newSimpleInstance(
                new DefaultRenderersFactory(getActivity()),
                new DefaultTrackSelector(),
                new DefaultLoadControl()
            );

            playerView.setPlayer(player);
            Uri uri = Uri.fromFile(new File(AudioExoPlayerFragment2.this.argPath));
            Log.d("ExoPlayer", "initPlayer: uri: " + uri);
            MediaSource mediaSource = buildMediaSource(uri);
            player.prepare(mediaSource, true, false);

            player.addListener(new Player.EventListener() {
                public void onTimelineChanged(Timeline timeline, Object manifest) {
                }

                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                public void onLoadingChanged(boolean isLoading) {
                }

                // Builds a detailed error message. The entry name is always included. When the
                // stored file can be resolved, its last-modified date, size and read/write flags
                // are added; the cause's message is appended when there is one. Example: a
                // readable but not writable file shows as -R-. The dialog's callback returns to
                // launchIO.
                public void onPlayerError(ExoPlaybackException error) {
                    DFile dFile = AudioExoPlayerFragment2.this.getParent().mL.mMapIndexPath.get(AudioExoPlayerFragment2.this.argPosition);
                    String s0 = getString(R.string.play_file_error) + "\n\n";
                    String s0_0 = s0+ getString(R.string.name) + ":\n"+dFile.getName();

                    File file = null;
                    try {
                        file = AudioExoPlayerFragment2.this.getParent().activity().dfu.getFile(dFile);
                    } catch (Exception e) {
                        Log.e("ExoPlayer", "", e);
                    }
                    if(file != null) {
                        long l1 = file.lastModified();
                        String sDate = DateUtil.format(l1, DateUtil.getShortFormat());
                        String s0_1 = s0_0+ "\n\n"+getString(R.string.file_lastModified) + ":\n"+sDate;

                        String sSize = XIO.formatSize(file.length());
                        String s0_2 = s0_1 + "\n\n"+getString(R.string.file_size) + ":\n"+sSize;

                        String sPer = (file.canRead() ? "R" : "-") + (file.canWrite() ? "W" : "-");
                        String s0_3 = s0_2+ "\n\n"+getString(R.string.file_permission) + ":\n-"+sPer;
                        s0_0 = s0_3;
                    }

                    if(error.getCause() != null)
                        s0_0 += "\n\n"+"CODE:"+"\n"+error.getCause().getLocalizedMessage();

                    DlgError.show((Activity) mContext, s0_0, () -> AudioExoPlayerFragment2.this.getParent().activity().launchIO());
                }

                public void onPositionDiscontinuity(int reason) {
                }

                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                }

                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                public void onRepeatModeChanged(int repeatMode) {
                }

                public void onSeekProcessed() {
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(Util.SDK_INT > 23){
            initPlayer();
        }
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        Log.d(TAG(), "hideSystemUi: ");
        playerView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * The decrypted file is read through an extractor source. DefaultDataSourceFactory resolves
     * the file URI, and the string is its user agent.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(mContext, "exoplayer-codelab")).
                createMediaSource(uri);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(Util.SDK_INT > 23){
            releasePlayer();
        }
    }

    /**
     * Once player is null, further calls do nothing. Nulling it lets the next initPlayer build a
     * fresh instance.
     */
    private void releasePlayer() {
        Log.d(TAG(), "releasePlayer: ");
        if (player != null){
            player.release();
            player = null;
        }
    }
}
