/*
 * A screen that turns a chosen list of stored photos, given as file ids in argIds, into an MP4
 * slideshow with an optional audio track. init builds the shared X state and starts DelayLoader2,
 * which loads the DFile records off the UI thread and then binds them to a one-column grid drawn
 * by ImageAdapter. Row buttons call IO to reorder or remove entries, and each of these calls keeps
 * argIds and x.items in the same order. Bitmap2Video decrypts each photo, scales it to fit
 * 1280x720, muxes the frames in the background and stores the result as a new file in the current
 * folder.
 */
package ru.dalvilix.safephotolite.fragment.bimap2video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.github.ajalt.autobundle.BundleArgument;
import com.homesoft.encoder.Mp4FrameMuxer;
import com.homesoft.encoder.Muxer;
import com.homesoft.encoder.MuxerConfig;
import com.homesoft.encoder.MuxingCompletionListener;
import com.vs.crypt.Decoder;
import com.vs.crypt.EncrypterMy;
import com.vs.dialog.Dlg;
import com.vs.io.saf.v1.SAF_pickFileRx;
import com.vs.lock.SavePass;
import com.vs.view.InputView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.base._IRes;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;
import ru.dalvilix.safephotolite.fragment.gallery_import_plain.Selector;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.action.AsyncActionZZ;
import ru.dalvilix.safephotolite.util.dialog.DlgFileInfo;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.image.ImageUtil;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.lazylist.ImageLoader;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;
import ru.dalvilix.safephotolite.util.view.DigitTextView2;

public class Bitmap2VideoFragment extends BaseAutoBundleFragment<Bitmap2VideoFragment.ICallback> implements _IError, _IRes {

    /**
     * Shared state for the adapter, image loader and loaders; it stays null until init runs, so
     * every method that touches it depends on init having run first.
     */
    public X x;

    public static Bitmap2VideoFragment newInstance() {
        return new Bitmap2VideoFragment();
    }

    /**
     * The bar is hidden by alpha only, never by visibility, because IO.backPressed reads the alpha
     * to decide whether back is consumed.
     */
    public void showProgress(boolean value) {
        ProgressBar pb = v_pb(R.id.progress);
        if (value) pb.setAlpha(0.9f);
        else pb.setAlpha(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        l("onConfigurationChanged");
        // The column count is 1 in both orientations; only the thumbnail size changes. For
        // example, a 1080-pixel-wide portrait screen gives 1080 / 3 = 360, and a 2400-pixel-wide
        // landscape screen gives 2400 / 5 = 480.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            x.gridView.setNumColumns(1);
            x.imageWidth = (int) ImageUtil.getScreenSize(x.activity).width / 5;
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            x.gridView.setNumColumns(1);
            x.imageWidth = (int) ImageUtil.getScreenSize(x.activity).width / 3;
        }
    }

    /**
     * Clears and reloads the grid from argIds through DelayLoader2.
     */
    public void update() throws Exception {
        x.delayLoader.update();
    }

    private void setCounter(int count, boolean animated) {
        DigitTextView2 selectCount = v(R.id.selectCount);
        if (animated)
            selectCount.setValue(count);
        else
            selectCount.setValue_withoutAnimation(count);
    }

    @BundleArgument
    public List<Long> argIds;

    /**
     * The handlers are lambdas that read x only when clicked, so they can be registered in init
     * before x is assigned.
     */
    public void onClick() throws Exception {
        click(R.id.dirs_options, () -> x.io.clickMenu1Options());
        click(R.id.dirs_level_up, () -> x.io.clickMenu1DirUp());
        click(R.id.dirs_passlock, () -> x.io.clickMenu1Lock());
        click(R.id.selectPassLock, () -> x.io.clickMenu1Lock());
        v_bn(R.id.vCreateVideo).setText(getString(R.string.create) + " " + getString(R.string.video));
        click(R.id.vCreateVideo, this::onCreateVideo);
        InputView edit = v(R.id.vAudioFile);
        click(edit.edit, () -> {
            // Choosing an audio file takes two steps: an OK/No dialog first, then the system file
            // picker.
            Dlg.okNo(_activity()).error(this::e).title("select_audio_file").ok(this::selectAudioFile).show();
        });
        click(edit.button, this::onClearAudioFile);
    }

    private void selectAudioFile() {
        SAF_pickFileRx.start(_activity(), _activity().cd, this::e, this::onAudioFileSelected);
    }

    /**
     * The Uri is kept in the view's tag, and onCreateVideo later reads it from there; the text
     * field only shows the path, cut at the start so the file name stays visible.
     */
    private void onAudioFileSelected(Uri uri) {
        InputView edit = v(R.id.vAudioFile);
        edit.edit.setText(uri.getPath());
        edit.edit.setEllipsize(TextUtils.TruncateAt.START);
        edit.setTag(uri);
    }

    /**
     * A null tag means no audio, and that null is passed on to the muxer config.
     */
    private void onClearAudioFile() {
        InputView edit = v(R.id.vAudioFile);
        edit.edit.setText("");
        edit.setTag(null);
    }

    private void onCreateVideo() {
        try_(() -> {
            InputView edit = v(R.id.vAudioFile);
            Uri audioFileUri = (Uri) edit.getTag();
            new Bitmap2Video().run(_activity(), audioFileUri);
        });
    }

    @Override
    protected int layout() {
        return R.layout.fragment_bitmap2video;
    }

    /**
     * The order matters: x must exist before its fields are filled, and the grid view and adapter
     * must be set before update(), which detaches and reattaches the adapter.
     */
    @Override
    protected void init() throws Exception {
        onClick();
        x = new X();
        x.activity = (TotalActivity) getActivity();
        v_tv(R.id.container1).setTextColor(ThemeUtil.getBackgroundColor(x.activity));
        v_tv(R.id.container1).setBackgroundColor(ThemeUtil.getTextColor(x.activity));
        v_pb(R.id.progress).getIndeterminateDrawable().setColorFilter(Color.parseColor("#33ffffff"), PorterDuff.Mode.SRC_IN);
        x.rowTitleFontSize = -1;
        x.fragment = this;
        x.io = new IO();
        x.items = new ArrayList<>();
        // DelayLoader2 runs this callback on its background thread.
        x.callback = this::reInitItems;
        // Same sizing rule as in onConfigurationChanged: a third of the screen width in portrait
        // and a fifth in landscape.
        x.imageWidth = (int) ImageUtil.getScreenSize(x.activity).width / (ThemeUtil.screenIsPortrait(x.activity) ? 3 : 5);
        x.selector = new Selector();
        x.pass = SavePass.get_pass(x.activity);
        x.cachedFilesLimit = 100;
        x.gridView = v_gv(R.id.grid_view);
        x.gridView.setNumColumns(ThemeUtil.screenIsPortrait(x.activity) ? 1 : 1);
        x.adapter = new ImageAdapter(x);
        x.imageLoader = new ImageLoader(x);
        x.delayLoader = new DelayLoader2();
        update();
        setPath(x.io.getCurrentFolderPath());
    }

    /**
     * One holder passed to ImageAdapter and ImageLoader so they all read the same item list,
     * width, activity and IO handlers.
     */
    public static class X extends ImageLoader.State<TotalActivity> {

        public Bitmap2VideoFragment fragment;
        public IO io;
        public ImageLoader imageLoader;
        public List<DFile> items;
        public ImageAdapter adapter;
        public GridView gridView;
        public DelayLoader2 delayLoader;
        public DelayLoader2_Callback callback;
        public Selector selector;

        int cachedFilesLimit;
        float rowTitleFontSize;

        public interface DelayLoader2_Callback {
            void reInitItems();
        }

    }

    @Override
    protected void pause() throws Exception {

    }

    @Override
    protected void destroy() throws Exception {

    }

    @Override
    protected void resume() throws Exception {

    }

    @Override
    public View _view() {
        return mView;
    }

    @Override
    public TotalActivity _activity() {
        return (TotalActivity) getActivity();
    }

    public boolean backPressed() throws Exception {
        return x.io.backPressed();
    }

    public class IO {

        /**
         * Errors are reported through e() rather than thrown, because this runs from the loader's
         * success callback.
         */
        void updatePath() {
            try {
                l("updatePath");
                String path = getCurrentFolderPath();
                l("CurrentFolderPath " + path);
                x.fragment.setPath(path);
            }
            catch (Exception e) {
                e(e);
            }
        }

        void clickMenu1Options() {

        }

        void clickMenu1Lock() {
            _activity().pinCode.showPinView();
        }

        /**
         * If the progress bar is showing, the press is swallowed; otherwise the activity's
         * launchIO is called.
         */
        void clickMenu1DirUp() throws Exception {
            if (!backPressed())
                x.activity.launchIO();
        }

        /**
         * Back is consumed while the progress bar is shown (it is hidden by alpha only).
         */
        public boolean backPressed() throws Exception {
            // Alpha above zero means a load or save is in progress, so back is consumed and true
            // is returned.
            if (v_pb(R.id.progress).getAlpha() > 0) {
                return true;
            }
            return false;
        }

        private void success(String message) {
            l(message);
            showProgress(false);
            Dlg.ok(x.activity).message(R.string.success).show();
        }

        private void fail(Throwable ex) {
            Log.e(TAG(), "", ex);
            showProgress(false);
            Dlg.ok(x.activity).message(getString(R.string.fail) + "\n\n" + ex.toString()).show();
        }

        /**
         * argIds and x.items are built in the same order, so one index swaps both. The adapter
         * hides the up arrow on row 0, so pos - 1 is at least 0 when this is reached from the UI.
         */
        public void clickArrowUp(DFile file) {
            try_(() -> {
                int pos = argIds.indexOf(file.getFileId());
                Collections.swap(argIds, pos - 1, pos);
                Collections.swap(x.items, pos - 1, pos);
                x.adapter.notifyDataSetChanged();
            });
        }

        /**
         * Mirrors clickArrowUp. The down arrow is hidden on the last row, so pos + 1 stays in
         * range when this is reached from the UI.
         */
        public void clickArrowDown(DFile file) {
            try_(() -> {
                int pos = argIds.indexOf(file.getFileId());
                Collections.swap(argIds, pos, pos + 1);
                Collections.swap(x.items, pos, pos + 1);
                x.adapter.notifyDataSetChanged();
            });
        }

        public void clickInfo(DFile file) {
            try_(() -> {
                DlgFileInfo.show(x.activity, file, false, false, null);
            });
        }

        public void clickRemove(DFile file) {
            try_(() -> {
                // The Long is boxed so that List.remove(Object) removes the id by value rather
                // than the element at that index.
                argIds.remove(Long.valueOf(file.getFileId()));
                x.items.remove(file);
                x.adapter.notifyDataSetChanged();
            });
        }

        /**
         * Walks the list by index because Selector tracks positions, not files.
         */
        List<DFile> getMarkedFiles() {
            List<DFile> res = new ArrayList<>();
            for (int i = 0; i < x.items.size(); i++) {
                if (x.selector.isSelected(i))
                    res.add(x.items.get(i));
            }
            return res;
        }

        String getCurrentFolderPath() throws Exception {
            return new DFileUtil(x.activity).getRelativePath(x.activity.getCurDir());
        }

    }

    public void setPath(String absoluteFolderPath){

    }

    public class DelayLoader2 {
        AsyncActionZ asyncAction;

        /**
         * Cancels any load still running, so two reloads never append to the same list.
         */
        public void update() {
            l("DelayLoader2:update: ");
            if (asyncAction != null) {
                if (asyncAction.asyncTask != null)
                    asyncAction.asyncTask.cancel(true);
            }
            v_pb(R.id.progress).setAlpha(0.8f);
            // A new list is assigned and the adapter detached while it is empty, so the grid never
            // reads a half-filled list during the background fill.
            x.items = new ArrayList<>();
            x.gridView.setAdapter(null);
            x.adapter.notifyDataSetChanged();
            asyncAction = new AsyncActionZ(x.activity, AsyncActionZ.DialogProgressStyle.NOT_SHOW) {

                @Override
                protected void longTask() {
                    // Runs off the UI thread and appends one DFile per id to the list created
                    // above.
                    x.callback.reInitItems();
                }

                @Override
                protected void success() throws Exception {
                    l("success: ");
                    x.io.updatePath();
                    x.gridView.setAdapter(x.adapter);
                    x.adapter.notifyDataSetChanged();
                    l(x.items.size());
                    // The empty-state text is shown only when no files were loaded.
                    v_tv(R.id.container1).setVisibility(x.items.size() == 0 ? View.VISIBLE : View.INVISIBLE);
                    v_pb(R.id.progress).setAlpha(0);
                    // Scrolls to the activity's last clicked file. If that file is not in the
                    // list, pos stays 0 and row 0 is selected; with an empty list, pos < size
                    // fails and no selection is made.
                    int pos = 0;
                    int i = 0;
                    for (DFile entry : x.items) {
                        if (entry.getFileId() == x.activity.lastClicked().getFileId()) {
                            pos = i;
                            break;
                        }
                        i++;
                    }
                    l("getLastClickedEntry pos: " + pos);
                    if (pos < x.items.size())
                        x.gridView.setSelection(pos);
                }

                @Override
                protected void fail(Exception e) throws Exception {
                    // Rethrows so the failure goes to AsyncActionZ's own error handling.
                    throw e;
                }

                @Override
                public CharSequence getName() {
                    return null;
                }

            };
            asyncAction.performAction();
        }
    }

    /**
     * Called from the loader's background thread, so the icon and counter updates are posted to
     * the UI thread. Lookups are by the "id" column, one query per id, in argIds order.
     */
    void reInitItems() {
        for (long argId : argIds) {
            x.items.add(DatabaseDaoFactory.getInstance(x.activity).getDao(DFile.class).find("id", argId));
        }
        x.activity.runOnUiThread(() -> {
            v_iv(R.id.dirs_level_up).setImageResource(R.drawable.ic_baseline_close_24);
            setCounter(x.items.size(), false);
        });
    }

    @Override
    public _IError _IError() {
        return this;
    }

    interface ICallback {
    }

    /**
     * Builds the video from the current x.items order, so reordering in the grid changes the frame
     * order.
     */
    public class Bitmap2Video {

        public static final int VIDEO_WIDTH = 1280;
        public static final int VIDEO_HEIGHT = 720;

        /**
         * getImages must run before the temp folder is wiped, because it decodes through that same
         * folder; the bitmaps are then held in memory.
         */
        public void run(Context context, Uri audioFileUri) throws Exception {
            List<Bitmap> images = getImages();
            File dir = FileUtil.getInternalTempDecryptedPhotoDIR(context);
            // The folder is emptied and recreated, and only then is the output file created inside
            // it.
            XDir.delete(dir);
            XDir.create(dir);
            File outFile = new File(dir, XFile.getUniqueName("", "mp4"));
            MuxerConfig muxerConfig = new MuxerConfig(outFile,
                    VIDEO_WIDTH, VIDEO_HEIGHT,
                    MediaFormat.MIMETYPE_VIDEO_AVC, 4, 10f, 1500000,
                    new Mp4FrameMuxer(outFile.getAbsolutePath(), 1.1f), 10, audioFileUri);
            final Muxer muxer = new Muxer(context, muxerConfig);
            muxer.setOnMuxingCompletedListener(new MuxingCompletionListener() {
                @Override
                public void onVideoSuccessful(File outputVideoFile) {
                    Log.d("Bitmap2Video", "Video muxed - file: " + outputVideoFile.getAbsolutePath());
                    try {
                        safeDFile(outputVideoFile);
                        if (x.activity != null)
                            x.activity.runOnUiThread(() -> try_(x.activity::launchIO));
                    }
                    catch (Exception e) {
                        x.activity.runOnUiThread(() -> e(e));
                    }
                }

                @Override
                public void onVideoError(Throwable error) {
                    Log.e("Bitmap2Video", "There was an error muxing the video" + error.toString());
                    x.activity.runOnUiThread(() -> e(error));
                }
            });
            // Muxing runs in the background behind a progress dialog, so run() returns before the
            // video is built; the listener hands its screen work back to the UI thread.
            new AsyncActionZZ(context, AsyncActionZ.DialogProgressStyle.INDETERMINATE, getString(R.string.video),
                    () -> muxer.mux(images, null), () -> {}, Bitmap2VideoFragment.this::e).performAction();
        }

        /**
         * Creates a DFile entry named like the MP4 in the activity's current folder, writes the
         * raw bytes through dfu, then caches a thumbnail for the stored path, built from the plain
         * file.
         */
        private void safeDFile(File file) throws Exception {
            l("safeDFile");
            TotalActivity activity = x.activity;
            DFile dfile = activity.dfu.createFile(activity.getCurDir().getFileId(), file.getName());
            activity.dfu.setFileBytes(dfile, XFile.readAllBytes(file));
            ThumbnailCache.cacheThumbnail(activity, activity.dfu.getFile(dfile).getAbsolutePath(), file);
        }

        /**
         * For each item, the photo is decoded into a temp file with the saved password and then
         * loaded as a Bitmap.
         */
        private List<Bitmap> getImages() throws Exception {
            List<DFile> items = x.items;

            List<Bitmap> res = new ArrayList<>();
            File dirTemp = FileUtil.getInternalTempDecryptedPhotoDIR(x.activity);
            for (DFile file : items) {
                File encryptedFile = x.activity.dfu.getFile(file);
                File decodedFile = XFile.combine(dirTemp, EncrypterMy.getNewUUID());
                new Decoder(SavePass.get_pass(getActivity()), encryptedFile, decodedFile).decode();
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(decodedFile.getAbsolutePath(), options);
                // Dividing by the larger ratio makes the image fit inside 1280x720 with its aspect
                // ratio kept. A 4000x3000 photo gives ratio_x 3.125 and ratio_y about 4.167, so it
                // becomes 960x720; a 640x360 image gives 0.5 for both and is scaled up to
                // 1280x720.
                float ratio_x = bitmap.getWidth() / (float) Bitmap2Video.VIDEO_WIDTH;
                float ratio_y = bitmap.getHeight() / (float) Bitmap2Video.VIDEO_HEIGHT;
                int width = 0;
                int height = 0;
                if (ratio_x > ratio_y) {
                    width = (int) (bitmap.getWidth() / ratio_x);
                    height = (int) (bitmap.getHeight() / ratio_x);
                }
                else {
                    width = (int) (bitmap.getWidth() / ratio_y);
                    height = (int) (bitmap.getHeight() / ratio_y);
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                l(bitmap.getWidth());
                l(bitmap.getHeight());
                res.add(bitmap);
                // The temp folder is cleared after each photo, so at most one decrypted copy sits
                // on disk at a time.
                XDir.delete(dirTemp);
                XDir.create(dirTemp);
            }

            return res;
        }

    }

}
