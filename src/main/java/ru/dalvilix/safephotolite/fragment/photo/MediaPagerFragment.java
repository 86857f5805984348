/*
 * Shows the files of the current directory one at a time in a child fragment, with swipe gestures
 * to move through them and actions to edit or delete the shown file. WebViewTask loads and sorts
 * the non-directory files of the current directory and finds the start index from the last clicked
 * file. swipe runs getFile in the background, which decrypts an image into an internal temp
 * directory. On success it swaps in a video, audio or image fragment for that index. init must run
 * first, because mL, the progress view and the swiper are all created there.
 */
package ru.dalvilix.safephotolite.fragment.photo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.github.ajalt.autobundle.BundleArgument;
import com.vs.crypt.CryptoSwitcher;
import com.vs.crypt.EncrypterMy;
import com.vs.dialog.Dlg;
import com.vs.dialog.DlgActions.Act;
import com.vs.lock.SavePass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.action.RenameFileAction;
import ru.dalvilix.safephotolite.action.SortAction;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgToast;
import ru.dalvilix.safephotolite.util.dialog.DlgYesNoW;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.image.swiper.Swiper;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

public class MediaPagerFragment extends BaseAutoBundleFragment<MediaPagerFragment.Callbacks_MediaPagerFragment> implements _IError {
    private static final String TAG = MediaPagerFragment.class.getSimpleName();

    /**
     * Index into mL.mMapIndexPath of the file on screen; the WebViewTask constructor overwrites
     * it, and afterwards only a successful swipe changes it.
     */
    @BundleArgument
    public int argPosition;

    /**
     * Names of files already decrypted into the temp directory, so they are not decrypted or
     * counted again; cleared together with the directory.
     */
    public List<String> names = new ArrayList<>();

    AQuery aq;
    public WebViewTask mL;
    ProgressBar progressBar;
    View progressBar_container;
    public Swiper swiper;

    /**
     * Running byte count for the temp directory: measured once in init, then raised by each new
     * file's encrypted size and reset to 0 when the directory is wiped.
     */
    long tempDirSize;

    TotalActivity activity() {
        return (TotalActivity) mContext;
    }

    /**
     * The position stored here is replaced during init, because the WebViewTask constructor sets
     * argPosition from the last clicked file.
     */
    public static MediaPagerFragment newInstance(int argPosition) {
        Log.d(TAG, "newInstance: ");
        MediaPagerFragment f = new MediaPagerFragment();
        f.argPosition = argPosition;
        return f;
    }

    @Override
    public Activity _activity() {
        return getActivity();
    }

    @Override
    protected int layout() {
        return R.layout.fragment_media_pager;
    }

    @Override
    protected int menuLayout() {
        return 0;
    }

    @Override
    protected void init() throws Exception {
        aq = new AQuery(mView);

        progressBar = aq.id(R.id.progress).getProgressBar();
        progressBar
                .getIndeterminateDrawable()
                .setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN);
        progressBar_container = aq.id(R.id.progressBar_container).getView();
        progressBar_container.setVisibility(View.INVISIBLE);

        // Must come before swipe, since its constructor builds the file list and sets argPosition.
        mL = new WebViewTask((TotalActivity) mContext);

        // Decrypted copies left from earlier use are removed first, so the measured size starts
        // from an emptied directory.
        FileUtil.clearInternalTempDecryptedPhotoDIR(mContext);
        tempDirSize = XIO.getFileSize(FileUtil.getInternalTempDecryptedPhotoDIR(getActivity()));
        Log.d(TAG, "init: tempDirSize: " + tempDirSize);

        swipe(argPosition);
        initSwiper();
    }

    public void left() {
        // Wraps around to the end: with 5 files at index 0, position becomes 5 and the
        // pre-decrement gives 4; at index 3 it gives 2.
        int position = argPosition == 0 ? mL.mMapIndexPath.size() : argPosition;
        swipe(--position);
    }

    public void right() {
        // Wraps to the start: with 5 files at index 4 the next is 0; otherwise it is the index
        // plus one.
        int position = argPosition == mL.mMapIndexPath.size() - 1 ? 0 : argPosition + 1;
        swipe(position);
    }

    void swipe(final int position) {
        Log.d(TAG, "swipe: ");
        try {
            // A swipe that arrives while a load is pending is dropped, not queued; both success
            // and fail set asyncAction back to null to allow the next one.
            if (asyncAction == null) {
                progressBar_container.setVisibility(View.VISIBLE);
                asyncAction = new AsyncActionZ(mContext, AsyncActionZ.DialogProgressStyle.NOT_SHOW) {
                    @Override
                    protected void longTask() throws Exception {
                        // The returned File is discarded; only the decryption into the temp
                        // directory is needed here.
                        getFile(position);
                    }

                    @Override
                    protected void success() throws Exception {
                        Log.d(TAG, "success: ");
                        asyncAction = null;
                        progressBar_container.setVisibility(View.INVISIBLE);
                        // Updated only after the load succeeds, so a failed load keeps the old
                        // index for the next left or right.
                        argPosition = position;

                        Fragment f = getFragment(argPosition);
                        setFragment(f);
                    }

                    @Override
                    protected void fail(Exception e) throws Exception {
                        asyncAction = null;
                        progressBar_container.setVisibility(View.INVISIBLE);
                        super.fail(e);
                    }
                };
                asyncAction.performAction();
            }
        } catch (final Exception e) {
            Log.e(TAG, "", e);
        }
    }

    void setFragment(Fragment f) {
        Log.d(TAG, "setFragment: ");
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, f)
                .commit();
    }

    Fragment getFragment(int position) {
        Log.d(TAG, "getFragment: ");
        BaseAutoBundleFragment f;
        DFile dFile = mL.mMapIndexPath.get(position);
        // The child type is chosen from the display name's extension; anything not recognised as
        // video or audio, including a name with no extension, opens as an image.
        if (XFile.isVideo(dFile.getName())) {
            VideoExoPlayerFragment2 f0 = new VideoExoPlayerFragment2();
            f0.argPosition = position;
            f = f0;
        } else if (XFile.isAudio(dFile.getName())) {
            AudioExoPlayerFragment2 f1 = new AudioExoPlayerFragment2();
            f1.argPosition = position;
            f = f1;
        } else {
            ImageFragment f2 = new ImageFragment();
            f2.argPosition = position;
            f = f2;
        }
        return f;
    }

    AsyncActionZ asyncAction;

    File getFile(int position) throws Exception {
        Log.d(TAG, "getFile: ");

        // Decrypts only images and returns the decrypted temp file; for video and audio nothing is
        // decrypted and null is returned.
        DFile dFile = mL.mMapIndexPath.get(position);
        Log.d(TAG, "getFile: file: " + dFile.getName());
        File encryptedFile = activity().dfu.getFile(dFile);

        String name = dFile.getUuid();

        try {
            long size = XIO.getFileSize(encryptedFile);
            Log.d(TAG, "getFile: size: " + size);

            // A name already in names was counted before, so its size is not added twice.
            if (!names.contains(name)) {
                tempDirSize += size;
            }

            Log.d(TAG, "getFile: tempDirSize: " + tempDirSize);
            // The limit is 1024 * 1000 * 10 = 10,240,000 bytes. For example, 9,000,000 counted
            // plus a 2,000,000-byte file gives 11,000,000, so the directory is recreated and the
            // count and names reset. This file is then decrypted again below.
            if (tempDirSize > 1024 * 1000 * 10) {
                final File tempDir = FileUtil.getInternalTempDecryptedPhotoDIR(mL.activity);
                XDir.delete(tempDir);
                XDir.create(tempDir);
                tempDirSize = 0L;
                names.clear();
                Log.d(TAG, "getFile: tempDir cleaned");
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        File decryptedFile = null;
        if (!XFile.isVideo(dFile.getName()) && !XFile.isAudio(dFile.getName())) {
            // 1. decrypt
            final File tempDir = FileUtil.getInternalTempDecryptedPhotoDIR(activity());
            // The temp name comes from the uuid, not the display name. An extensionless "abc" is
            // stored as "abc.gif", while "abc.jpg" stays the same.
            name = setFileNameExtToGifIfEmpty(name);
            decryptedFile = XFile.combine(tempDir, name);
            Log.i(TAG, "getFile: decrypted: gif1-1" + decryptedFile.getAbsolutePath());
            // A copy from earlier in this session is reused instead of being decrypted again.
            if (!names.contains(name)) {
                String pass = SavePass.get_pass(activity());
                CryptoSwitcher.decryptF2F(pass, encryptedFile, decryptedFile);
                names.add(decryptedFile.getName());
                Log.i(TAG, "getFile: decrypted: gif1-2" + decryptedFile.getAbsolutePath());
            }
        }

        return decryptedFile;
    }

    /**
     * Despite its name, ext ends up holding the whole result: the name without extension plus
     * ".gif" when there is no extension, otherwise the name unchanged.
     */
    public static String setFileNameExtToGifIfEmpty(String fileName) {
        String ext = XFile.getExtension(fileName);
        if (ext.isEmpty()) {
            ext = XFile.getFileNameWithoutExtension(fileName) + ".gif";
        } else {
            ext = fileName;
        }
        return ext;
    }

    /**
     * Builds a sibling path in the same directory, with the extension replaced by ".gif".
     */
    private File replaceFileExtToGif(File f) {
        return new File(f.getParent(), XFile.getFileNameWithoutExtension(f) + ".gif");
    }

    void initSwiper() throws Exception {
        Log.d(TAG, "initSwiper: ");
        // Gestures on the root view map to right for the next file and left for the previous one.
        swiper = new Swiper(mL.activity, aq.id(R.id.root).getView()) {
            @Override
            public void moveNext() {
                right();
            }

            @Override
            public void movePrevious() {
                left();
            }
        };
    }

    /**
     * An inner class, so it reads and writes the fragment's argPosition and progress view; its
     * list is the one that left, right, swipe and getFragment index into.
     */
    public class WebViewTask {

        TotalActivity activity;

        List<DFile> mMapIndexPath;

        public WebViewTask(TotalActivity activity) throws Exception {
            L.d(TAG, TAG);
            this.activity = activity;

            DFile cur = activity.getCurDir();
            mMapIndexPath = activity.dfu.getChilds_NotDirectory(cur);
            new SortAction(mMapIndexPath, activity).sort();

            // Linear search by file id. For ids [7, 3, 9] with 9 clicked, the result is 2. If
            // nothing matches, position0 ends equal to the size and falls back to 0.
            Integer position0 = 0;
            for (DFile dFile : mMapIndexPath) {
                if (dFile.getFileId() == activity.lastClicked().getFileId())
                    break;
                ++position0;
            }
            argPosition = position0 >= mMapIndexPath.size() ? 0 : position0;
        }

        void on_wviewer_bn_edit(int position) {
            l("on_wviewer_bn_edit: ");
            // Ignored while a load is in progress, so the list is not changed or acted on during a
            // swipe.
            if (progressBar_container.getVisibility() == View.VISIBLE)
                return;

            final DFile file = mMapIndexPath.get(position);
            // Crop and paint are handed the file's uuid; rename receives the whole DFile.
            Act crop = new Act(getString(R.string.crop_and_rotate), R.drawable.ic_baseline_crop_24, () -> activity.launchCrop(file.getUuid()), false);
            Act paint = new Act(getString(R.string.paint), R.drawable.ic_baseline_brush_24, () -> activity.launchPaint(file.getUuid()), false);
            Act rename = new Act(getString(R.string.rename), R.drawable.ic_baseline_edit_24, () -> new RenameFileAction(activity, file).performAction(), false);
            Dlg.actions(activity, MediaPagerFragment.this::e)
                    .title(R.string.edit)
                    .addItem(crop)
                    .addItem(paint)
                    .addItem(rename)
                    .hideCancel(true)
                    .show();
        }

        void on_wviewer_bn_delete(int position) {
            l("on_wviewer_bn_delete: ");
            if (progressBar_container.getVisibility() == View.VISIBLE)
                return;

            // Nothing is removed until the yes/no dialog is confirmed.
            final DFile file = mMapIndexPath.get(position);

            new DlgYesNoW(mContext)
                    .message(getString(R.string.delete) + " \"" + file.getName() + "\" ?")
                    .ok(() -> _deleteDFile(file))
                    .show();
        }

        private void _deleteDFile(DFile file) throws Exception {
            // Removed from storage first, then from the list the pager indexes, so the follow-up
            // swipe sees the shorter list.
            activity.dfu.remove(file);
            mMapIndexPath.remove(file);
            l("on_wviewer_bn_delete: photo removed");
            DlgToast.showShort(activity, getString(R.string.action_success));
            // With nothing left to show, the viewer is left. Otherwise the next file has moved into
            // the deleted one's place, or past the last one the first is shown.
            if (mMapIndexPath.isEmpty()) {
                activity.launchIO();
            } else {
                swipe(argPosition < mMapIndexPath.size() ? argPosition : 0);
            }
        }
    }

    public boolean toolbarVisible = true;

    /**
     * This only handles files whose name has no extension. Such a file is treated as video: ".mp4"
     * is appended and saved, and a thumbnail is rebuilt from a freshly decrypted copy, deleted
     * afterwards.
     */
    public void onLoadError(Exception exception, File file) {
        DFile dFile = mL.mMapIndexPath.get(argPosition);

        final String name = dFile.getName();
        final String ext = XFile.getExtension(name);
        if (!ext.isEmpty())
            return;

        // The ".mp4" name is saved first, so the reload below picks the video fragment through
        // getFragment.
        dFile.setName(name + ".mp4");
        activity().dfu.save(dFile);
        try {
            final String pass = SavePass.get_pass(activity());
            final File dir = FileUtil.getInternalTempDir(activity());
            // The temporary plaintext copy gets a fresh uuid name in the internal temp dir, and
            // the finally block deletes it even if decryption or caching throws.
            File newFile = new File(dir, EncrypterMy.getNewUUID());
            try {
                EncrypterMy.decryptF2F(pass, activity().dfu.getFile(dFile), newFile);
                String name1 = activity().dfu.getFile(dFile).getAbsolutePath();
                // The thumbnail is keyed by the encrypted file's absolute path but built from the
                // decrypted copy.
                ThumbnailCache.cacheThumbnail(activity(), name1, newFile);
            } finally {
                XFile.delete(newFile);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        // Reloads the same index; this runs even when the thumbnail step failed, because that
        // error is only logged.
        swipe(argPosition);
    }

    @Override
    protected void destroy() throws Exception {

    }

    @Override
    protected void pause() throws Exception {

    }

    @Override
    protected void resume() throws Exception {

    }

    @Override
    public String title() {
        return "";
    }

    @Override
    public String subTitle() {
        return null;
    }

    @Override
    protected boolean optionsItemSelected(MenuItem item) {
        return false;
    }

    interface Callbacks_MediaPagerFragment {
    }


    /**
     * Returns null before the first successful swipe has committed a child fragment.
     */
    public Fragment getCurrentFragmentX() {
        return getChildFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * Forwards the back press to whichever of the three child types is showing. It always returns
     * true, so the caller sees it as handled even with no child present.
     */
    public boolean backPressed() throws Exception {
        l("backPressed");
        Fragment f = getCurrentFragmentX();
        if (f instanceof VideoExoPlayerFragment2) {
            VideoExoPlayerFragment2 ff = (VideoExoPlayerFragment2) f;
            ff.backPressed();
        } else if (f instanceof AudioExoPlayerFragment2) {
            AudioExoPlayerFragment2 ff = (AudioExoPlayerFragment2) f;
            ff.backPressed();
        } else if (f instanceof ImageFragment) {
            ImageFragment ff = (ImageFragment) f;
            ff.backPressed();
        }

        return true;
    }
}
