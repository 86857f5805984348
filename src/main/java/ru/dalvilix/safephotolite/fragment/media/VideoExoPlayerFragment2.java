/*
 * Plays one encrypted video from the parent MediaPagerFragment's list, chosen by argPosition in
 * mL.mMapIndexPath, and lets the user trim it into a new entry. The fragment opens on a preview
 * (thumbnail, size, estimated decrypt time), or starts playback at once for small files. play()
 * decrypts into a temp file in the background and stores its path in argPath, and only then can
 * initPlayer() build the ExoPlayer. The player is built and released in onStart/onStop above API
 * 23 and in resume/pause at or below it. Trimming passes a billing check and a free-space check,
 * decrypts the video for the TrimVideo screen, saves the result as a new entry and clears the temp
 * folders.
 */
package ru.dalvilix.safephotolite.fragment.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;

import com.github.ajalt.autobundle.BundleArgument;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.Util;
import com.gowtham.library.utils.LogMessage;
import com.gowtham.library.utils.TrimVideo;
import com.orhanobut.hawk.Hawk;
import com.vs.crypt.Decoder;
import com.vs.crypt.EncrypterMy;
import com.vs.dialog.Dlg;
import com.vs.io.saf.v1.SAF_copySingleFile;
import com.vs.io.saf.v2.SAF_pickDir_v2;
import com.vs.lock.SavePass;

import java.io.File;
import java.util.UUID;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.XBuildConfig;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.base._OCL3;
import ru.dalvilix.safephotolite.billing.Counter;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileFav;
import ru.dalvilix.safephotolite.util.DateUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.Memory;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgError;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

/**
 * The host must be a TotalActivity inside a MediaPagerFragment, because _activity() and
 * getParent() cast to those types without a check.
 */
public class VideoExoPlayerFragment2 extends BaseAutoBundleFragment<VideoExoPlayerFragment2.VideoExoPlayerFragment2_Callback> implements _IError {
    StyledPlayerView playerView;
    /**
     * Null until initPlayer() builds it and again after releasePlayer(), which is how initPlayer()
     * knows whether it must build a new one.
     */
    ExoPlayer player;
    /**
     * Index into the parent's mMapIndexPath, and every lookup of the shown DFile goes through it,
     * so it must stay valid for the parent's current list.
     */
    @BundleArgument
    int argPosition;
    /**
     * Path of the decrypted temp copy, null until play() finishes decrypting; play() returns early
     * once it is set, and initPlayer() does nothing while it is null.
     */
    String argPath;
    /**
     * Both trim helpers are built in field initializers so that their registerForActivityResult
     * calls run before the fragment is created, as the activity-result API requires.
     */
    _trimA10 trimA10 = new _trimA10();
    _trimA9 trimA9 = new _trimA9();

    @Override
    public TotalActivity _activity() {
        return (TotalActivity)mContext;
    }

    /**
     * argPath starts as null, so the first play() always decrypts.
     */
    public static VideoExoPlayerFragment2 getInstance(int position) {
          VideoExoPlayerFragment2 videoExoPlayerFragment2 = new VideoExoPlayerFragment2();
        videoExoPlayerFragment2.argPosition = position;
        videoExoPlayerFragment2.argPath = null;
        return videoExoPlayerFragment2;
    }

    @Override
    protected void resume() {
        // This dereferences playerView, which init() assigns, so it relies on init() running
        // before resume().
        hideSystemUi();
        // At or below API 23 the player is built here and not in onStart; the null check also
        // rebuilds it when onStop released it on newer versions.
        if (Util.SDK_INT <= 23 || player == null) {
            initPlayer();
        }
    }

    @Override
    protected void pause() {
        // Above API 23 the release happens in onStop, matching where onStart builds the player.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    protected void destroy() {
    }

    public boolean backPressed() throws Exception {
        l("backPressed");
        // The player is released before launchIO() so playback does not continue after the
        // activity switches view.
        releasePlayer();
        ((TotalActivity)mContext).launchIO();
        return true;
    }

    private void init_bn_star() {
        L.d("ExoPlayerLib", "init_bn_star");
        // Sets the icon from the stored favourite state of the entry at argPosition.
        DFile f = getParent().mL.mMapIndexPath.get(argPosition);
        ImageView vStar = mView.findViewById(R.id.vStar);
        vStar.setImageResource(DFileFav.getStarIcon(f));
    }

    private void on_bn_star() {
        L.d("ExoPlayerLib", "on_bn_star");
        TotalActivity a = _activity();
        DFile f = getParent().mL.mMapIndexPath.get(argPosition);
        boolean isStar = DFileFav.isON(f);
        // Flips the favourite flag: a starred entry gets DFileFav.OFF and any other gets "1".
        f.setExtra(isStar ? DFileFav.OFF : "1");
        // A save count under 1 means nothing was stored, so the icon is left as it was and keeps
        // matching the stored state.
        if (a.dfu.save(f) < 1) {
            return;
        }
        ImageView vStar = mView.findViewById(R.id.vStar);
        vStar.setImageResource(DFileFav.getStarIcon(f));
    }

    @Override
    protected int layout() {
        return R.layout.fragment_video_exoplayer2;
    }

    @Override
    protected void init() throws Exception {
        Log.d(TAG(), "init: " + argPosition);
        playerView = mView.findViewById(R.id.exo);
        init_bn_star();
        // init1() either starts playback or shows the preview, and initThumbnail() then fills the
        // preview image from the cache.
        init1();
        initThumbnail();

        ((ProgressBar) mView.findViewById(R.id.progress)).getIndeterminateDrawable().setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN);
        mView.findViewById(R.id.progressBar_container).setVisibility(View.INVISIBLE);

        // Touches on the top overlay go to the parent's swiper first, so paging between media
        // still works over the preview; on ACTION_UP performClick() is called, and returning false
        // leaves the event to the view's own handling.
        mView.findViewById(R.id.top).setOnTouchListener((v, event) -> {
            getParent().swiper.onTouch(v, event);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });
        // The empty listener makes the overlay clickable, so it keeps receiving the whole gesture,
        // move and up events included, which the swiper needs.
        mView.findViewById(R.id.top).setOnClickListener(v -> {
            // -- pass
        });
    }

    private void initThumbnail() throws Exception {
        l("initThumbnail: ");
        MediaPagerFragment.WebViewTask webViewTask = getParent().mL;
        DFile dFile = webViewTask.mMapIndexPath.get(argPosition);
        // The thumbnail is looked up by the path of the stored, encrypted file, the same key that
        // play() and safeDFile() use when they cache one.
        File FilePreview = ThumbnailCache.getThumbnail(webViewTask.activity.dfu.getFile(dFile).getAbsolutePath(), webViewTask.activity);
        l("initPreview: filePreview != null");
        Bitmap bm = BitmapFactory.decodeFile(FilePreview.getAbsolutePath());
        ImageView ImagePreview = mView.findViewById(R.id.thumbnail);
        ImagePreview.setImageBitmap(bm);
    }

     /**
      * Trim route for API 28 and below: the decrypted copy sits in the app's internal temp folder
      * and the trimmer gets a file Uri to it.
      */
     class _trimA9 {
        final ActivityResultLauncher<Intent> _onActivityResult;
        {
            _onActivityResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                try {
                    // Only a successful result with data is saved; a cancel just logs, and the
                    // temp folders are emptied on the next successful trim.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        safeDFile(TrimVideo.getTrimmedVideoPath(result.getData()));
                        _clearTempDir();
                        _activity().launchIO();
                    } else {
                        LogMessage.v("videoTrimResultLauncher data is null");
                    }
                } catch (Exception ex) {
                    e(ex);
                }
            });        }

        void launchTrim() throws Exception {
            l("launchTrim");
            TotalActivity a = _activity();
            File decryptedFile = _getDecryptedFile_decodeToInMem(a);
            Uri uri = Uri.fromFile(decryptedFile);
            _openTrimActivity(uri);
        }

        /**
         * Decrypts with the password from SavePass into the internal temp folder, named by the
         * entry's UUID, so a later trim of the same entry overwrites the same file.
         */
        File _getDecryptedFile_decodeToInMem(TotalActivity a) throws Exception {
            l("_decodeToInMem");
            File f = FileUtil.getInternalTempDecryptedPhotoDIR(a);
            l("_decodeToInMem: f: " + f.getAbsolutePath());
            DFile dFile = getParent().mL.mMapIndexPath.get(argPosition);
            File mergedFile = a.dfu.getFile(dFile);
            File dest = XFile.combine(f, dFile.getUuid());
            new Decoder(SavePass.get_pass(a), mergedFile, dest).decode();
            return dest;
        }

        void _openTrimActivity(Uri uri) {
            l("TrimVideo.activity");
            // The launcher registered above is passed in, so the result comes back to that
            // callback in this fragment.
            TrimVideo.activity(String.valueOf(uri))
                    .setHideSeekBar(true)
                    .start(VideoExoPlayerFragment2.this, _onActivityResult);
        }

        /**
         * Emptying the internal temp folder also deletes the file play() decrypted there, which
         * argPath still names; launchIO() runs right after.
         */
        void _clearTempDir() throws Exception {
            l("_clearTempDir");
            TotalActivity a = _activity();
            _cleanDir(FileUtil.getInternalTempDecryptedPhotoDIR(a));
            _cleanDir(new File(FileUtil.getExternalAppFilesDir(a), "TrimmedVideo"));
        }
    }

    /**
     * Trim route above API 28: the decrypted copy is put into a user-chosen storage-access folder
     * and the trimmer gets that document's content Uri.
     */
    class _trimA10 {
        final ActivityResultLauncher<Intent> _onActivityResult;

        {
            // Same result handling as _trimA9, but _clearTempDir here empties the stored SAF
            // folder instead of the internal decrypted dir, and runs on a cancel too.
            _onActivityResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                try {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        safeDFile(TrimVideo.getTrimmedVideoPath(result.getData()));
                        _clearTempDir();
                        _activity().launchIO();
                    } else {
                        LogMessage.v("videoTrimResultLauncher data is null");
                        _clearTempDir();
                    }
                } catch (Exception ex) {
                    e(ex);
                }
            });
        }

        /**
         * Holds the tree Uri string of the "temp" folder made inside the user's picked folder;
         * changing the key makes every user pick a folder again.
         */
        static final String KEY_TEMP_DIR = "trim_video_temp_dir_4";

        void launchTrim() throws Exception {
            l("launchTrim");
            TotalActivity a = _activity();
            // A stored folder is reused without a dialog; if anything in that path throws, the key
            // is deleted and the user is asked to pick a folder again.
            if (Hawk.contains(KEY_TEMP_DIR)) {
                try {
                    String s = Hawk.get(KEY_TEMP_DIR);
                    l("Hawk.get(KEY_TEMP_DIR)::"+s);
                    Uri uri = Uri.parse(s);
                    l("Uri.parse(s)::"+uri);
                    Uri newUri = _copySrcToTempDirAndGetItsUri(_getDecryptedFile(), DocumentFile.fromTreeUri(a, uri));
                    _openTrimActivity(newUri);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Hawk.delete(KEY_TEMP_DIR);
                }
            }

            // The dialog explains the request, and only its OK button opens the folder picker.
            Dlg.ok(a)
                    .title(R.string.trim_video_select_folder_title)
                    .message(R.string.trim_video_select_folder_message)
                    .ok(() -> {
                        SAF_pickDir_v2.start(
                                a,
                                VideoExoPlayerFragment2.this,
                                false,
                                documentFile -> {
                                    l("SAF_pickDir_v2.start: " + documentFile.getUri());
                                    l("Hawk.put(KEY_TEMP_DIR)::" + documentFile.getUri());
                                    // Each new pick gets a "temp" subfolder, and its Uri is stored
                                    // so that later trims and _clearTempDir() use it.
                                    DocumentFile tempDir = documentFile.createDirectory("temp");
                                    Hawk.put(KEY_TEMP_DIR, tempDir.getUri().toString());
                                    Uri newUri = _copySrcToTempDirAndGetItsUri(_getDecryptedFile(), tempDir);
                                    _openTrimActivity(newUri);
                                },
                                ex -> e(ex)
                        );
                    })
                    .show();
        }

        /**
         * The document's MIME type comes from the decrypted file's path, and its display name is a
         * random UUID so repeated copies into the same folder do not collide.
         */
        Uri _copySrcToTempDirAndGetItsUri(File srcFile, DocumentFile tempDir) throws Exception {
            TotalActivity a = _activity();
            DocumentFile destDocFile = tempDir.createFile(
                    com.vs.io.saf.v1.XFile.getMimeType(srcFile.getAbsolutePath()),
                    _getNewUUID());
            SAF_copySingleFile.copyFileToDocumentFileUri(a, srcFile, npe(destDocFile));
            return destDocFile.getUri();
        }

        File _getDecryptedFile() throws Exception {
            TotalActivity a = _activity();
            DFile dFile = getParent().mL.mMapIndexPath.get(argPosition);
            File mergedFile = a.dfu.getFile(dFile);
            // Named after the entry's display name rather than its UUID, so the path given to
            // getMimeType carries that name.
            File dest = XFile.combine(FileUtil.getInternalTempDecryptedPhotoDIR(a),
                    dFile.getName());
            new Decoder(SavePass.get_pass(a), mergedFile, dest).decode();
            return dest;
        }

        void _openTrimActivity(Uri tempUri) {
            l("TrimVideo.activity");
            TrimVideo.activity(String.valueOf(tempUri))
                    .setHideSeekBar(true)
                    .start(VideoExoPlayerFragment2.this, _onActivityResult);
        }

        /**
         * Does nothing if no folder was ever stored or the stored Uri cannot be resolved;
         * otherwise every child of the temp folder is deleted before the app's TrimmedVideo folder
         * is emptied.
         */
        void _clearTempDir() throws Exception {
            l("_clearTempDir");
            TotalActivity a = _activity();
            if (!Hawk.contains(KEY_TEMP_DIR)) {
                return;
            }

            String s = Hawk.get(KEY_TEMP_DIR);
            l("Hawk.get(KEY_TEMP_DIR)::" + s);
            Uri uri = Uri.parse(s);
            l("Uri.parse(s)::" + uri);
            DocumentFile documentFile = DocumentFile.fromTreeUri(a, uri);
            if (documentFile == null) {
                return;
            }

            DocumentFile[] documentFiles = documentFile.listFiles();
            for(DocumentFile f : documentFiles) {
                f.delete();
            }
            _cleanDir(new File(FileUtil.getExternalAppFilesDir(a), "TrimmedVideo"));
        }

        public String _getNewUUID() {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * The trimmed output becomes a new entry in the same parent folder with the same name as the
     * source, and the source entry is kept.
     */
    private void safeDFile(String dest) throws Exception {
        l("safeDFile");
        TotalActivity a = _activity();
        DFile dFile = getParent().mL.mMapIndexPath.get(argPosition);
        DFile newFFile = a.dfu.createFile(dFile.getParentFileId(), dFile.getName());
        File outFile = new File(dest);
        // Reads the whole trimmed file into a single byte array before handing it to setFileBytes.
        a.dfu.setFileBytes(newFFile, XFile.readAllBytes(outFile));
        // The trim counter only goes up after the new entry's bytes are stored, so a failed save
        // does not use up a trim.
        _billing.incrementCounter(a);
        // The thumbnail is built from the plain trimmed file but stored under the new entry's
        // stored path, which is the key initThumbnail() looks up.
        ThumbnailCache.cacheThumbnail(a, a.dfu.getFile(newFFile).getAbsolutePath(), outFile);
    }

    /**
     * Empties a folder but keeps the folder itself; a missing folder or one that cannot be listed
     * is skipped.
     */
    void _cleanDir(File dir) {
        if (!_existsDir(dir)) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for(File f : files) {
            // Each entry is tried on its own so that one failure does not stop the rest;
            // File.delete() reports failure as false, which is ignored.
            try {
                if(f.isDirectory()) {
                    deleteDir(f);
                } else {
                    f.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean _existsDir(File dir) {
        return dir.isDirectory() && dir.exists();
    }

    /**
     * Deletes depth first, children before the folder, because File.delete() fails on a folder
     * that is not empty.
     */
    public static void deleteDir(File dir) {
        if (!_existsDir(dir))
            return;

        File[] files = dir.listFiles();
        if (files != null) {
            for(File f : files) {
                try {
                    if(f.isDirectory()) {
                        deleteDir(f);
                    }
                    else {
                        f.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // If a child could not be removed, this delete returns false and the folder stays.
        dir.delete();
    }

    void launchTrim() throws Exception {
        TotalActivity a = _activity();

        // Before any storage is checked, entries past the trim limit get the purchase dialog.
        if (!_billing.checkCanTrim(a)) {
            _billing.showBuyDlg(a);
        } else {
            DFile dFile = getParent().mL.mMapIndexPath.get(argPosition);
            final File f = a.dfu.getFile(dFile);
            final long freeMemory = Memory.phone_storage_free();
            final long fileSize = f.length();
            // Decimal bytes: there must be more free storage than the stored file plus 500 MB.
            // Example: a 1_200_000_000-byte file needs more than 1_700_000_000 bytes free, and
            // exactly that amount still shows the warning.
            int reserveForTrim = 500_000_000;
            if (freeMemory <= fileSize + reserveForTrim) {
                new DlgOkW(getActivity())
                        .message(R.string.file_size_exceeds_available_memory_export)
                        .show();
                return;
            }

            // VERSION_CODES.P is API 28, so API 28 and below use the internal-file route and newer
            // versions use the storage-access route.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                trimA9.launchTrim();
            } else {
                trimA10.launchTrim();
            }
        }
    }

    _billing _billing = new _billing();

    /**
     * Trim quota for builds with limited functions: with limit 4, counter values 0 to 3 allow a
     * trim, and safeDFile() increments the counter after each saved trim.
     */
    class _billing {
        String counterName = "trim_video3";
        int limit = 4;

        boolean checkCanTrim(TotalActivity a) {
            l("Counter.pub.value::" + Counter.pub.value(a, counterName));
            // Each check is enough on its own: a build without limits, a PRO purchase, or a
            // counter below the limit.
            return !XBuildConfig.isLimitFunctions()
                    || a.billing.isPROPurchased(a)
                    || Counter.pub.value(a, counterName) < limit
                    ;
        }

        void showBuyDlg(TotalActivity a) {
            a.billing.showBuyDlg(
                    a,
                    "upgrade_to_pro_150",
                    getString(R.string.trim_video)
                            + " - "
                            + getString(R.string.limit_reached));
        }

        void incrementCounter(TotalActivity a) {
            // Builds without limits never touch the counter, matching the first check in
            // checkCanTrim.
            if (XBuildConfig.isLimitFunctions()) {
                Counter.pub.increment(a, counterName);
            }
        }
    }


    private void init1() throws Exception {
        l("init1: ");

        // The "VIDEO_TRIM" preference flag is read and reset to false right away with a
        // synchronous commit, so it affects only one init.
        boolean reload_from_trim = false;
        {
            String tag = "VIDEO_TRIM";
            reload_from_trim =
                    PreferenceManager.getDefaultSharedPreferences(_activity()).getBoolean(tag, false);
            PreferenceManager.getDefaultSharedPreferences(_activity()).edit()
                    .putBoolean(tag, false).commit();
        }

        // after returning from trimming the preview is shown instead of auto play
        boolean needPlayAuto = false;
        if (!reload_from_trim) {
            MediaPagerFragment.WebViewTask webViewTask = getParent().mL;
            DFile dFile = webViewTask.mMapIndexPath.get(argPosition);
            // Autoplay needs a stored file under 15_000_000 bytes: a 12_000_000-byte file plays at
            // once, a 20_000_000-byte one shows the preview.
            needPlayAuto = XFile.getFileSize(webViewTask.activity.dfu.getFile(dFile)) < 15_000_000;
        }

        // Each click handler is wrapped with this::e, so an exception thrown by the action goes to
        // the fragment's error handler.
        mView.findViewById(R.id.vTrim).setOnClickListener(new _OCL3(
                this::e,
                () -> launchTrim()
        ));
        mView.findViewById(R.id.vPlay).setOnClickListener(new _OCL3(
                this::e,
                () -> play(true)
        ));

        // Tapping the thumbnail does the same as the play button.
        mView.findViewById(R.id.thumbnail).setOnClickListener(new _OCL3(
                this::e,
                () -> play(true)
        ));

        mView.findViewById(R.id.vStarFF).setOnClickListener(new _OCL3(
                this::e,
                () -> on_bn_star()
        ));
        if (needPlayAuto) {
            play(true);
        } else {
            showPreviewUI();
        }
    }

    /**
     * Fills the preview texts only when asked to show them; with false only their visibility
     * changes, and progress_text_container is not hidden again here.
     */
    private void showFileSizeAndDecryptTime(boolean bShowFileSizeAndDecryptTime) throws Exception {
        l("showFileSizeAndDecryptTime: ");
        if(bShowFileSizeAndDecryptTime) {
            MediaPagerFragment.WebViewTask webViewTask = getParent().mL;
            DFile dFile = webViewTask.mMapIndexPath.get(argPosition);
            mView.findViewById(R.id.progress_text_container).setVisibility(View.VISIBLE);
            // Integer decimal megabytes, and the time estimate assumes about 5 MB per second.
            // Example: 73_400_000 bytes gives 73 Mb and 73 / 5 = ~14 seconds; anything under
            // 5_000_000 bytes shows ~0.
            long sizeMb = webViewTask.activity.dfu.getFile(dFile).length() / 1000000;
            int decryptSeconds = (int) sizeMb / 5;
            l("init1: progress_text_container: l: " + sizeMb);
            l("init1: progress_text_container: i: " + decryptSeconds);
            ((TextView)mView.findViewById(R.id.progress_text_3)).setText(dFile.getName());
            String sizeText = getString(R.string.size) + "   " + sizeMb + " Mb";
            ((TextView)mView.findViewById(R.id.progress_text_1)).setText(sizeText);
            String decryptText = getString(R.string.decrypt) + "   ~" + decryptSeconds + " " + getString(R.string.seconds);
            ((TextView)mView.findViewById(R.id.progress_text_2)).setText(decryptText);
        }

        // Always applied, so the preview shows the three texts and the player hides them.
        mView.findViewById(R.id.progress_text_1).setVisibility(bShowFileSizeAndDecryptTime ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.progress_text_2).setVisibility(bShowFileSizeAndDecryptTime ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.progress_text_3).setVisibility(bShowFileSizeAndDecryptTime ? View.VISIBLE : View.GONE);

    }

    /**
     * Swaps the preview for the player view, hiding every preview control and the top overlay.
     */
    private void showExoUI() throws Exception {
        l("showExoUI: ");
        // -- video
        mView.findViewById(R.id.exo).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.stub).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.vPlay).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.vTrim).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.vStarFF).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.thumbnail).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.top).setVisibility(View.INVISIBLE);

        showFileSizeAndDecryptTime(false);

        // With the top overlay hidden, the player view forwards touches to the parent's swiper
        // instead, so swiping still changes pages during playback.
        mView.findViewById(R.id.exo).setOnTouchListener((v, motionEvent) -> {
            getParent().swiper.onTouch(v, motionEvent);
            if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });
    }

    /**
     * Reverses showExoUI(); the player view's touch listener stays attached while that view is
     * hidden.
     */
    private void showPreviewUI() throws Exception {
        l("showPreviewUI: ");
        mView.findViewById(R.id.exo).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.stub).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.vPlay).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.vTrim).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.vStarFF).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.top).setVisibility(View.VISIBLE);
        showFileSizeAndDecryptTime(true);
    }

    private void play(boolean bPlayOnStart) throws Exception {
        l("play: ");
        // Once a decrypted copy exists, further calls do nothing, so each fragment decrypts at
        // most once.
        if(argPath != null) {
            return;
        }

        MediaPagerFragment.WebViewTask w = getParent().mL;
        final DFile dFile = w.mMapIndexPath.get(argPosition);
        final TotalActivity a = getParent().activity();

        boolean toBuy = false;
        // Builds with limited functions check the daily view counter, and a result of 1 or more
        // shows the purchase dialog and stops before decrypting.
        if (!XBuildConfig.isLimitFunctions()) {
        } else if (a.billing.videoShowCounter.limitReachedCount(a, a.billing) < 1){
        } else {
            a.billing.showBuyDlg(a,
                    "upgrade_to_pro_150", getString(R.string.video)+" - "+getString(R.string.day_limit_reached));
            toBuy = true;
        }

        if(toBuy) {
            return;
        }

        // The spinner replaces the overlay while the background task runs, since NOT_SHOW shows no
        // progress dialog of its own.
        mView.findViewById(R.id.progressBar_container).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.top).setVisibility(View.INVISIBLE);

        new AsyncActionZ(w.activity, AsyncActionZ.DialogProgressStyle.NOT_SHOW) {
            File decrypted;
            @Override
            protected void longTask() throws Exception {
                // Skips the work if the fragment is no longer attached to an activity.
                if (VideoExoPlayerFragment2.this.getActivity() == null) {
                    return;
                }
                w.activity.setLastClickedEntry(dFile); // lastClicked() will return this
                L.d("ExoPlayerLib", "file", w.activity.lastClicked().getName());

                File f = FileUtil.getInternalTempDecryptedPhotoDIR(w.activity);
                File mergedFile = w.activity.dfu.getFile(w.activity.lastClicked());
                // A new random name on each decrypt, so fragments for different pages never write
                // to the same temp file.
                decrypted = XFile.combine(f, EncrypterMy.getNewUUID());
                new Decoder(SavePass.get_pass(w.activity), mergedFile, decrypted).decode();
                // Set before success() runs, because initPlayer() there returns early while
                // argPath is null.
                argPath = decrypted.getAbsolutePath();
                // A failure to cache the thumbnail is only logged, so playback still goes ahead.
                try {
                    String orig = w.activity.dfu.getFile(dFile).getAbsolutePath();
                    ThumbnailCache.cacheThumbnail(w.activity, orig, decrypted);
                } catch (Exception e) {
                    Log.e("ExoPlayerLib", "", e);
                }
            }

            @Override
            protected void success() throws Exception { // -- decoded ok
                // The order matters: the view is swapped first, the thumbnail is reloaded from the
                // cache just filled, then the player is built from argPath before play() is called
                // on it.
                showExoUI();
                initThumbnail();
                initPlayer();
                VideoExoPlayerFragment2.this.mView.findViewById(R.id.progressBar_container).setVisibility(View.GONE);
                // The daily view is counted only after a successful decrypt, so a failed decrypt
                // does not use up a view.
                if (XBuildConfig.isLimitFunctions()) {
                    a.billing.videoShowCounter.increment(a, a.billing);
                }
                if (bPlayOnStart) {
                    VideoExoPlayerFragment2.this.player.play();
                }
            }

            @Override
            protected void fail(Exception e) throws Exception {
                // Hides the spinner and brings back the top overlay so the preview works again,
                // then leaves error reporting to the base class.
                VideoExoPlayerFragment2.this.mView.findViewById(R.id.progressBar_container).setVisibility(View.GONE);
                VideoExoPlayerFragment2.this.mView.findViewById(R.id.top).setVisibility(View.VISIBLE);
                super.fail(e);
            }
        }.performAction();
    }

    MediaPagerFragment getParent() {
        return (MediaPagerFragment)getParentFragment();
    }

    /**
     * Builds the player only when a decrypted path exists and no player is alive, so repeated
     * lifecycle calls do not create a second one.
     */
    private void initPlayer() {
        Log.d(TAG(), "initPlayer: ");

        if (argPath == null) {
            return;
        }

        if (player == null) {
            Log.d(TAG(), "initPlayer: 1: ");
            // ExoPlayer implements the Player interface
            Log.d(TAG(), "initPlayer: 1: ");
            player = new ExoPlayer.Builder(_activity()).build();
            // Loops the video; the controller stays hidden until the user touches the view, then
            // hides after 2000 ms, and touching again does not hide it.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);

            playerView.setControllerAutoShow(false);
            playerView.setControllerShowTimeoutMs(2000);
            playerView.setControllerHideOnTouch(false);

            // Bind the player to the view.
            playerView.setPlayer(player);

            Uri videoUri = Uri.fromFile(new File(argPath));
            MediaItem mediaItem = MediaItem.fromUri(videoUri);

            player.setMediaItem(mediaItem);
            player.prepare();
            // A playback error shows a dialog with the file name, last-modified date, size,
            // read/write flags and the cause's message when there is one; closing it calls
            // launchIO().
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    DFile dFile = getParent().mL.mMapIndexPath.get(argPosition);
                    String msg = getString(R.string.play_file_error);
                    msg += "\n\n" + getString(R.string.name) + ":\n" + dFile.getName();
                    File file = null;
                    try {
                        // File details are optional in the message, so if looking up the file
                        // fails it is only logged.
                        file = getParent().activity().dfu.getFile(dFile);
                    } catch (Exception ex) {
                        Log.e("ExoPlayerLib", "", ex);
                    }
                    if (file != null) {
                        msg += "\n\n" + getString(R.string.file_lastModified) +":\n" + DateUtil.format(file.lastModified(), DateUtil.getShortFormat());
                        msg += "\n\n" + getString(R.string.file_size) +":\n" + XIO.formatSize(file.length());
                        msg += "\n\n" + getString(R.string.file_permission) +":\n-" + (file.canRead() ? "R" : "-") + (file.canWrite() ? "W" : "-");
                    }
                    if (error.getCause() != null) {
                        msg += "\n\n" + "CODE" + ":\n" + error.getCause().getLocalizedMessage();
                    }
                    DlgError.show((Activity)mContext, msg, () -> {
                        getParent().activity().launchIO();
                    });
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player is built in onStart, since with several windows the activity can
        // be visible while paused.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    private void hideSystemUi() {
        Log.d(TAG(), "hideSystemUi: ");
        // Immersive-sticky fullscreen flags set on the player view hide the status and navigation
        // bars while keeping the layout stable.
        playerView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Clearing the field after release lets initPlayer() build a fresh player on the next start.
     */
    private void releasePlayer() {
        Log.d(TAG(), "releasePlayer: ");
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Has no methods; it only fills the base fragment's callback type parameter.
     */
    interface VideoExoPlayerFragment2_Callback {
    }
}
