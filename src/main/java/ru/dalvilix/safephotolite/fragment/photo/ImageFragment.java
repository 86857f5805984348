/*
 * Shows one entry of the parent MediaPagerFragment's list, picked by argPosition, as an animated
 * GIF or a scaled bitmap, and wires up the viewer toolbar. On resume it builds a file path under
 * the internal temporary decrypted-photo directory and loads it. Loading tries a GifDrawable first
 * and falls back to a bitmap; for users without a full purchase, a daily GIF counter decides
 * whether the display is counted. Taps on the image toggle the toolbar after a delay, and a timer
 * hides the toolbar again five seconds after it is shown. Sharing either decrypts the stored file,
 * copies it as stored, or re-encrypts it with a new password into a share directory. The fragment
 * relies on state held by the parent: mL.mMapIndexPath, toolbarVisible and swiper.
 */
package ru.dalvilix.safephotolite.fragment.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.androidquery.AQuery;
import com.github.ajalt.autobundle.BundleArgument;
import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.Ven;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.test.TestImageView2Activity;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.XTimer;
import ru.dalvilix.safephotolite.util.dialog.DlgEditW;
import ru.dalvilix.safephotolite.util.dialog.DlgList;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.Memory;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.listeners.OCL;
import ru.dalvilix.safephotolite.util.share.ShareInternalImageFile;

/**
 * The callback type is an empty interface that only fills the base class's generic parameter.
 */
public class ImageFragment extends BaseAutoBundleFragment<ImageFragment.ImageFragment_Callback> implements _IError {
    private static final String TAG = ImageFragment.class.getSimpleName();
    /**
     * Index into the parent's mL.mMapIndexPath, set by newInstance and kept in the fragment's
     * arguments bundle by autobundle.
     */
    @BundleArgument
    int argPosition;
    private AQuery aq;
    /**
     * Pending-toggle flag: set on ACTION_UP, cleared by ACTION_MOVE, by a second quick tap, or by
     * the delayed runnable that reads it.
     */
    private boolean toggleMenu;
    /**
     * Raw screen coordinates of the last ACTION_DOWN or ACTION_UP.
     */
    private int touchX;
    private int touchY;
    private final OCL clickListener = new OCL() {
        @Override
        public void onC(View v) {
            ImageFragment.this.XonClick(v);
        }
    };
    /**
     * Time of the last ACTION_UP in milliseconds; 0 means no tap has happened yet.
     */
    private long touchTime = 0;
    /**
     * Created in init and stopped in destroy or whenever the toolbar is hidden.
     */
    private XTimer timer;

    @Override
    public Activity _activity() {
        return getActivity();
    }

    public static ImageFragment newInstance(int position) {
        L.d(TAG, "newInstance_1");
        ImageFragment b = new ImageFragment();
        b.argPosition = position;
        return b;
    }


    /**
     * Hiding removes both the toolbar and the title container and stops the timer. Showing reveals
     * only the toolbar, because the title stays gone in both branches, and starts the timer.
     */
    private void toggleMenuVisibility() {
        L.d(TAG, "toggleMenuVisibility");
        String tag1 = "AutoHideMenu";
        L.d(tag1, "toggleMenuVisibility(");
        if (aq.id(R.id.wviewer_toolbar).getView().getVisibility() == View.VISIBLE) {
            L.d(tag1, "View.VISIBLE");
            aq.id(R.id.wviewer_toolbar).gone();
            aq.id(R.id.wviewer_container_title).gone();
            timer.stop();
        } else {
            L.d(tag1, "!View.VISIBLE");
            aq.id(R.id.wviewer_toolbar).visible();
            aq.id(R.id.wviewer_container_title).gone();
            // After 5000 ms the callback calls this method again, which now takes the visible
            // branch, hides the toolbar and stops the timer, so each show lasts about five
            // seconds.
            timer.start(getActivity(), TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(5), () -> {
                try {
                    L.d(tag1, "run");
                    toggleMenuVisibility();
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            });
        }
    }

    @Override
    protected void resume() throws Exception {
        File decrTmpD = FileUtil.getInternalTempDecryptedPhotoDIR(getParent().activity());
        DFile dfile = getParent().mL.mMapIndexPath.get(argPosition);
        String fileName = dfile.getUuid();
        if (XFile.isVideo(dfile.getName()) || XFile.isAudio(dfile.getName())) {
            // video and audio keep the plain uuid
        } else {
            fileName = MediaPagerFragment.setFileNameExtToGifIfEmpty(fileName); // images get a .gif extension when none is set
        }
        // The name must match the name the decrypted copy was written under. Existence is not
        // checked here; a missing or unreadable file ends in the bitmap fallback or onLoadError
        // inside load.
        File destFile = XFile.combine(decrTmpD, fileName);

        load(destFile);
    }

    @Override
    protected void pause() {
        // Saving visibility into the parent lets the next page's init restore the same toolbar
        // state, so swiping does not reset it.
        if (getParent() != null)
            getParent().toolbarVisible = aq.id(R.id.wviewer_toolbar).getView().getVisibility() == View.VISIBLE;
    }

    @Override
    protected void destroy() {
        // The null check covers a fragment destroyed before init created the timer.
        if (timer != null) timer.stop();
    }


    @Override
    protected int layout() {
        return R.layout.fragment_web_viewer2;
    }

    @Override
    protected int menuLayout() {
        return 0;
    }

    @Override
    protected boolean optionsItemSelected(MenuItem item) {
        return false;
    }


    @Override
    protected void init() {
        timer = new XTimer();
        aq = new AQuery(mView);
        // Arrows, rotate buttons and the GIF button start hidden. Edit and delete are forced
        // visible, and all of them route clicks through XonClick.
        aq.id(R.id.wviewer_left_arrow).clicked(clickListener).gone();
        aq.id(R.id.wviewer_right_arrow).clicked(clickListener).gone();
        aq.id(R.id.wviewer_cancel).clicked(clickListener);
        aq.id(R.id.wviewer_passlock).clicked(clickListener);
        aq.id(R.id.wviewer_share).clicked(clickListener);
        aq.id(R.id.wviewer_edit).clicked(clickListener).visible();
        aq.id(R.id.wviewer_delete).clicked(clickListener).visible();
        aq.id(R.id.wviewer_left_rotate).clicked(clickListener).gone();
        aq.id(R.id.wviewer_right_rotate).clicked(clickListener).gone();
        aq.id(R.id.wviewer_gif).clicked(clickListener).gone();

        aq.id(R.id.wviewer_toolbar).visibility(getParent().toolbarVisible ? View.VISIBLE : View.GONE);
        TotalActivity _t = (TotalActivity) getActivity();
        L.d(TAG, "onCreateView: totalActivity = " + _t);

        // The listener returns false, so the view still gets each event after this handler and the
        // swiper have seen it.
        aq.id(R.id.img).getView().setOnTouchListener((v, me) -> {

            L.d(TAG, "onTouch");
            // Every event goes to the parent's swiper first, so paging gestures work regardless of
            // the tap logic below.
            getParent().swiper.onTouch(v, me);
            int X = (int) me.getRawX();
            int Y = (int) me.getRawY();
            L.d(TAG, "X, Y", X, Y);

            // Multi touch support
            final int action = me.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: { // First finger on screen
                    String txt1 = "ACTION_DOWN";
                    L.d(TAG, txt1);

                    touchX = X;
                    touchY = Y;
                    break;
                }
                case MotionEvent.ACTION_UP: { // Last finger off screen
                    String txt2 = "ACTION_UP";
                    L.d(TAG, txt2);

                    L.d(TAG, "X, Y", X, Y);
                    L.d(TAG, "touchX, touchY", touchX, touchY);

                    v.performClick();

                    long delta = System.currentTimeMillis() - touchTime;
                    Log.d(TAG, "onTouch: touchTime delta: " + delta);
                    // a second tap within 300 ms does not toggle the menu
                    this.toggleMenu = this.touchTime != 0 && delta <= 300 ? false : true;

                    // A toggle is queued only when the lift point matches the down point exactly
                    // on at least one axis. For example, down at (100,200) and up at (100,260)
                    // qualifies, but (101,201) does not.
                    if (this.toggleMenu && (this.touchX == X || touchY == Y)) {
                        // The 500 ms delay gives a second tap within 300 ms, or a move, time to
                        // clear toggleMenu, so a double tap or drag cancels the pending toggle.
                        new Handler().postDelayed(() -> {
                            if (this.toggleMenu) {
                                toggleMenuVisibility();
                            }
                            // Cleared so that a later runnable from an older tap cannot toggle
                            // again.
                            this.toggleMenu = false;
                        }, 500);
                    }
                    touchX = X;
                    touchY = Y;
                    touchTime = System.currentTimeMillis();
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    String txt3 = "ACTION_POINTER_DOWN";
                    L.d(TAG, txt3);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    String txt4 = "ACTION_POINTER_UP";
                    L.d(TAG, txt4);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    String txt5 = "ACTION_MOVE";
                    L.d(TAG, txt5);

                    // Any movement cancels a pending toggle, so drags and pinches do not flip the
                    // toolbar.
                    toggleMenu = false;
                    break;
                }
            }
            return false;
        });
    }


    /**
     * Returns true to mark the back press as handled after switching to the IO screen.
     */
    protected boolean backPressed() throws Exception {
        l("backPressed");
        getTotalActivity().launchIO();
        return true;
    }

    //================ OCL
    public void XonClick(View v) {
        L.d(TAG, "onClick");
        // Dispatches on the view id. Any exception from an action is logged rather than propagated
        // to the click framework.
        try {
            if (v.getId() == R.id.wviewer_cancel) {
                on_wviewer_bn_cancel();
            } else if (v.getId() == R.id.wviewer_passlock) {
                on_wviewer_bn_passlock();
            } else if (v.getId() == R.id.wviewer_share) {
                // When Ven.isVen() is true, sharing skips the choice dialog and always sends the
                // stored file unchanged.
                if (!Ven.isVen()) {
                    on_wviewer_bn_share();
                } else {
                    ven_on_wviewer_bn_share();
                }
            } else if (v.getId() == R.id.wviewer_edit) {
                // Edit and delete are delegated to the parent's list with this page's position.
                getParent().mL.on_wviewer_bn_edit(argPosition);
            } else if (v.getId() == R.id.wviewer_delete) {
                getParent().mL.on_wviewer_bn_delete(argPosition);
            } else if (v.getId() == R.id.wviewer_gif) {
                // The GIF button only shows the purchase dialog with the day-limit message.
                getTotalActivity().appBilling.showBuyDlg(getTotalActivity(), getString(R.string.gif) + " - " + getString(R.string.day_limit_reached));
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }

    }


    @Override
    public String title() {
        return null;
    }

    @Override
    public String subTitle() {
        return null;
    }

    /**
     * Casts the parent fragment, which must be a MediaPagerFragment. Casting a null parent yields
     * null, which pause checks for.
     */
    MediaPagerFragment getParent() {
        return (MediaPagerFragment) getParentFragment();
    }


    private TotalActivity getTotalActivity() {
        return (TotalActivity) mContext;
    }


    /**
     * Returns early when the context is not attached as a TotalActivity. Otherwise the file is
     * always tried as a GIF first, whatever isGif ends as.
     */
    public void load(File file) {
        Log.i(TAG, "load: file: gif2" + file.getAbsolutePath());
        TotalActivity activity = getTotalActivity();
        if (activity == null) return;
        // Holds the entry's name, not its path. The .gif test on the next line uses that name, not
        // the temp file passed in.
        String absolutePath = getParent().mL.mMapIndexPath.get(argPosition).getName();


        // isGif only decides whether a successful GIF display is counted at the increment further
        // down.
        boolean isGif = absolutePath.endsWith(".gif");
        if (isGif) {
            if (!activity.appBilling.isAllPurchased(activity)) {
                aq.id(R.id.wviewer_gif).visible();
                // When this returns 1, the counter is incremented, the buy dialog is shown, and
                // this display is not counted.
                int limitReachedCount = activity.appBilling.gifShowCounter.limitReachedCount(activity, activity.appBilling);
                if (limitReachedCount == 1) {
                    activity.appBilling.gifShowCounter.increment(activity, activity.appBilling);
                    activity.appBilling.showBuyDlg(activity, getString(R.string.gif) + " - " + getString(R.string.day_limit_reached));
                    isGif = false;
                }
                int allowed = 1;
                // The counter is queried again after any increment above, so it sees the updated
                // value. Any result above 1 also stops this display from being counted.
                if (activity.appBilling.gifShowCounter.limitReachedCount(activity, activity.appBilling) > allowed) {
                    isGif = false;
                }
            }
        }

        try {
            // The GifDrawable constructor throws for data it cannot parse as a GIF, which sends
            // control to the bitmap fallback.
            GifDrawable gifFromFile = new GifDrawable(file);
            ((GifImageView) aq.id(R.id.img).getView()).setImageDrawable(gifFromFile);
            if (isGif) {
                activity.appBilling.gifShowCounter.increment(activity, activity.appBilling);
            }
        } catch (Exception e) {
            // not a GIF: fall back to a static bitmap
            try {
                loadAsBitmap(file);
            } catch (Exception e1) {
                // A bitmap failure is reported to the parent together with the file that failed.
                getParent().onLoadError(e1, file);
            }


        }
        // Runs after either display path, including when both failed and onLoadError was called.
        activity.setLastClickedEntry(getParent().mL.mMapIndexPath.get(argPosition));
    }

    void loadAsBitmap(File file) throws Exception {
        // A null bitmap is reported as a load error with a null exception instead of being shown.
        Bitmap bitmap = TestImageView2Activity.scale(file);

        if (bitmap == null) {
            getParent().onLoadError(null, file);

        } else {
            ((GifImageView) aq.id(R.id.img).getView()).setImageBitmap(bitmap);
        }
    }


    //+++++++++++++++++++++ MENU BUTTONS  ON CLICK+++++++++++++++++++++++++++++++++++++


    private void on_wviewer_bn_cancel() {
        String tag = "on_wviewer_bn_cancel";
        L.d(TAG, tag);

        try {
            getTotalActivity().launchIO();
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    private void on_wviewer_bn_passlock() {
        L.d(TAG, "on_wviewer_bn_passlock");
        try {
            // Returns to the IO screen first, then shows the PIN view over it.
            on_wviewer_bn_cancel();
            getTotalActivity().pinCode.showPinView();
        } catch (Throwable e) {
            L.e(TAG, e);
        }

    }


    // dialog to choose decrypt | current pass | different pass
    private void on_wviewer_bn_share() {
        L.d(TAG, "on_wviewer_bn_share");

        // Item indexes follow the array order: 0 decrypt, 1 current password, 2 different
        // password.
        DlgList.show(getTotalActivity(), getString(R.string.before_share), new String[]{getString(R.string.decrypt),
                        getString(R.string.encrypt_with_current_password),
                        getString(R.string.reencrypt_with_different_password)},
                new DlgList.IResult() {
                    @Override
                    public void onBnCancel() {

                    }

                    @Override
                    public void onItemClick(int which) {
                        try {
                            ShareInternalImageFile shareHelper = new ShareInternalImageFile();
                            // The share directory is cleaned before each share, so only the files
                            // written now are sent.
                            shareHelper.cleanShareDir(getTotalActivity());
                            if (which == 0) share_DECRYPTED(shareHelper);
                            else if (which == 1)
                                share_ENCRYPT_WITH_CURRENT_PASSWORD(shareHelper);
                            else if (which == 2)
                                share_REENCRYPT_WITH_DIFFERENT_PASSWORD(shareHelper);
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }
                    }

                });
    }

    private void ven_on_wviewer_bn_share() throws Exception {
        L.d(TAG, "ven_on_wviewer_bn_share");
        ShareInternalImageFile shareHelper = new ShareInternalImageFile();
        shareHelper.cleanShareDir(getTotalActivity());
        share_ENCRYPT_WITH_CURRENT_PASSWORD(shareHelper);
    }

    /**
     * The list holds just this page's entry. A directory is skipped and leaves an empty list for
     * shareFiles.
     */
    private void share_DECRYPTED(ShareInternalImageFile shareHelper) throws Exception {

        List<File> uris = new ArrayList<>();
        List<DFile> copy = new ArrayList<>();
        copy.add(getParent().mL.mMapIndexPath.get(argPosition));
        for (DFile d : copy) {
            if (d.isDirectory()) continue;
            // First decrypts under the name returned by setFileNameExtToGifIfEmpty, then probes
            // that output as a GIF.
            File dest = XIO.combine(shareHelper.getShareDir(getTotalActivity(), false), MediaPagerFragment.setFileNameExtToGifIfEmpty(d.getName()));
            File source = getTotalActivity().dfu.getFile(d);

            CryptoSwitcher.decryptF2F(SavePass.get_pass(getTotalActivity()), source, dest);

            // The GifDrawable is built only as a format probe. Only IOException is caught; other
            // exceptions reach the dialog handler, which logs them.
            boolean isGif = true;
            try {
                GifDrawable gifFromFile = new GifDrawable(dest);
            } catch (IOException e) {
                isGif = false;
            }
            if (!isGif) {
                // When the probe fails, the source is decrypted again under the entry's own name,
                // and that file is the one shared.
                dest = XIO.combine(shareHelper.getShareDir(getTotalActivity(), false), d.getName());
                CryptoSwitcher.decryptF2F(SavePass.get_pass(getTotalActivity()), source, dest);
            }

            L.d(TAG, "Share multiply Decrypt-1: " + source.getAbsolutePath());
            L.d(TAG, "Share multiply Decrypt-2: " + dest.getAbsolutePath());
            uris.add(dest);
        }
        shareHelper.shareFiles(getTotalActivity(), uris);
    }


    private void share_ENCRYPT_WITH_CURRENT_PASSWORD(ShareInternalImageFile shareHelper) throws Exception {

        List<File> uris = new ArrayList<>();
        List<DFile> copy = new ArrayList<>();
        copy.add(getParent().mL.mMapIndexPath.get(argPosition));

        for (DFile d : copy) {
            if (d.isDirectory()) continue;
            // The stored bytes are copied with a .splc suffix and no decryption, so the receiver
            // needs the current password.
            File dest = XIO.combine(shareHelper.getShareDir(getTotalActivity(), false), MediaPagerFragment.setFileNameExtToGifIfEmpty(d.getName()) + ".splc");
            File source = getTotalActivity().dfu.getFile(d);
            XFile.copy(source, dest, true);

            boolean isGif = true;
            try {
                GifDrawable gifFromFile = new GifDrawable(dest);
            } catch (IOException e) {
                isGif = false;
            }
            // If the copy does not parse as a GIF, it is copied again under the plain name plus
            // .splc.
            if (!isGif) {
                dest = XIO.combine(shareHelper.getShareDir(getTotalActivity(), false), d.getName() + ".splc");
                XFile.copy(source, dest, true);
            }

            L.d(TAG, "Share multiply Decrypt-1: " + source.getAbsolutePath());
            L.d(TAG, "Share multiply Decrypt-2: " + dest.getAbsolutePath());
            uris.add(dest);
        }
        shareHelper.shareFiles(getTotalActivity(), uris);
    }


    /**
     * Asks for a new password, then for the entry decrypts with the saved password into the
     * internal temp dir, encrypts with the new one into the share dir, and deletes the
     * intermediate file.
     */
    private void share_REENCRYPT_WITH_DIFFERENT_PASSWORD(ShareInternalImageFile shareHelper) {
        DlgEditW w = new DlgEditW(getTotalActivity()).title(R.string.enter_pass);
        w.ok(pass -> {

            // An empty or null password shows a warning and shares nothing.
            if (StringUtil.isNullOrEmpty(pass)) {
                new DlgOkW(getActivity()).message(getString(R.string.pass_warn_empty)).show();
            } else {
                List<File> uris = new ArrayList<>();
                List<DFile> copy = new ArrayList<>();
                copy.add(getParent().mL.mMapIndexPath.get(argPosition));
                for (DFile d : copy) {
                    if (d.isDirectory()) continue;
                    File dest = XIO.combine(shareHelper.getShareDir(getTotalActivity(), false), MediaPagerFragment.setFileNameExtToGifIfEmpty(d.getName()) + ".splc");
                    File source = getTotalActivity().dfu.getFile(d);
                    // Free memory control
                    if (Memory.phone_storage_free() <= source.length()) {
                        new DlgOkW(getActivity()).message(R.string.file_size_exceeds_available_memory_export).show();
                        // Returns from the lambda before shareFiles, so nothing is shared.
                        return;
                    }
                    // The intermediate file reuses dest's name, .splc suffix included, but sits in
                    // the internal temp dir and holds decrypted data.
                    File destOriginal = XIO.combine(FileUtil.getInternalTempDir(getTotalActivity()), dest.getName());
                    CryptoSwitcher.decryptF2F(SavePass.get_pass(getTotalActivity()), source, destOriginal);
                    CryptoSwitcher.encryptF2F(pass, destOriginal, dest);
                    XFile.delete(destOriginal);

                    boolean isGif = true;
                    try {
                        GifDrawable gifFromFile = new GifDrawable(dest);
                    } catch (IOException e) {
                        isGif = false;
                    }
                    // When the probe fails, the whole decrypt, re-encrypt and delete sequence is
                    // repeated under the entry's own name plus .splc.
                    if (!isGif) {
                        dest = XIO.combine(shareHelper.getShareDir(getTotalActivity(), false), d.getName() + ".splc");
                        destOriginal = XIO.combine(FileUtil.getInternalTempDir(getTotalActivity()), dest.getName());
                        CryptoSwitcher.decryptF2F(SavePass.get_pass(getTotalActivity()), source, destOriginal);
                        CryptoSwitcher.encryptF2F(pass, destOriginal, dest);
                        XFile.delete(destOriginal);
                    }


                    L.d(TAG, "Share multiply Decrypt-1: " + source.getAbsolutePath());
                    L.d(TAG, "Share multiply Decrypt-2: " + dest.getAbsolutePath());
                    uris.add(dest);
                }
                shareHelper.shareFiles(getTotalActivity(), uris);
            }
        });
        w.show();
    }


    /**
     * Empty: the fragment calls nothing through its callback type.
     */
    interface ImageFragment_Callback {

    }

}
