/*
 * Shows one stored image as a page inside a parent MediaPagerFragment, with a toolbar of actions
 * for that image. init binds the views and the touch handling. resume then reads the parent's
 * decrypted file into the image view, and pause writes the toolbar state back to the parent. A
 * single click listener routes each button to its handler. Those handlers read the page's entry
 * from the parent through argPosition. Share offers three ways out: the decrypted file, the stored
 * encrypted file as is, or a copy re-encrypted with a new password.
 */
package ru.dalvilix.safephotolite.fragment.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.github.ajalt.autobundle.BundleArgument;
import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifImageView;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.XBuildConfig;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileFav;
import ru.dalvilix.safephotolite.test.TestImageView2Activity;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.Memory;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.XTimer;
import ru.dalvilix.safephotolite.util.dialog.DlgEditW;
import ru.dalvilix.safephotolite.util.dialog.DlgList;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.listeners.OCL;
import ru.dalvilix.safephotolite.util.share.ShareInternalImageFile;

public class ImageFragment extends BaseAutoBundleFragment<ImageFragment.ImageFragment_Callback> implements _IError {
    /**
     * Wraps every button handler so that any exception it throws is passed to e(e) rather than
     * escaping the listener.
     */
    private final OCL clickListener = new OCL() {
        @Override
        public void onC(View view) {
            try {
                ImageFragment.this.XonClick(view);
            } catch (Exception e) {
                ImageFragment.this.e(e);
            }
        }
    };
    /**
     * Empty callback type, used only as the generic argument of the base fragment.
     */
    interface ImageFragment_Callback {

    }
    /**
     * Index of this page's entry. newInstance sets it, and the star, share, edit and delete
     * actions use it as the key into the parent's mMapIndexPath.
     */
    @BundleArgument
    int argPosition;

    /**
     * Built on the fragment's root view in init. Every view lookup here goes through it, so
     * resume, pause and toggleMenuVisibility need init to have run first.
     */
    private AQuery androidQuery;

    @Override
    public Activity _activity() {
        return (TotalActivity) mContext;
    }

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment.
     */
    public ImageFragment() {
        super();
    }

    /**
     * Assigns the annotated field directly on the new instance instead of building an arguments
     * Bundle here.
     */
    public static ImageFragment newInstance(int position) {
        ImageFragment res = new ImageFragment();
        res.argPosition = position;
        return res;
    }

    /**
     * Repeating auto-hide timer. It is started when the toolbar is shown and stopped when the
     * toolbar is hidden and in destroy.
     */
    private XTimer timer;

    /**
     * Raw screen coordinates of the last down or up event. ACTION_UP compares against them to tell
     * a tap from a drag.
     */
    private int touchX, touchY;
    /**
     * Time of the previous ACTION_UP in milliseconds. The value 0 means no tap has happened yet,
     * so the first tap may always toggle.
     */
    private long touchTime = 0;

    /**
     * Pending-toggle flag shared by the touch listener and the delayed runnable. A tap at t=0
     * schedules a toggle for t=500. A second tap at t=200 gives a delta of 200, which is not over
     * 300, so the flag becomes false and the runnable at t=500 does nothing.
     */
    private boolean toggleMenu;

    /**
     * show/hide all controls
     */
    private void toggleMenuVisibility() {
        l("toggleMenuVisibility");
        L.d("AutoHideMenu", "toggleMenuVisibility(");
        // Chooses the branch from the toolbar's current visibility, so calls alternate. Showing
        // starts the timer with a 5 s delay, and its callback calls this method again, which hides
        // the toolbar about 5 s later.
        if (androidQuery.id(R.id.wviewer_toolbar).getView().getVisibility() == View.VISIBLE) {
            L.d("AutoHideMenu", "View.VISIBLE");

            androidQuery.id(R.id.wviewer_toolbar).gone();
            androidQuery.id(R.id.wviewer_container_title).gone();

            timer.stop();
        } else {
            L.d("AutoHideMenu", "!View.VISIBLE");

            androidQuery.id(R.id.wviewer_toolbar).visible();
            androidQuery.id(R.id.wviewer_container_title).gone();


            timer.start(getActivity(), TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(5), () -> {
                try {
                    L.d("AutoHideMenu", "run");
                    toggleMenuVisibility();
                } catch (Exception e) {
                    e(e);
                }
            });
        }
    }

    @Override
    protected void resume() throws Exception {
        // On every resume the parent's current decrypted file is loaded again.
        load(getParent().getDecrypted());
    }

    @Override
    protected void pause() {
        // Stores the toolbar visibility in the parent, so a page initialised later starts in the
        // same state. Skipped when the parent fragment is gone.
        if (getParent() != null) {
            getParent().toolbarVisible = androidQuery.id(R.id.wviewer_toolbar).getView().getVisibility() == View.VISIBLE;
        }
    }

    @Override
    protected void destroy() {
        if (timer != null) {
            timer.stop();
        }
    }

    @Override
    protected void init() {
        l("init: ");

        // The timer and AQuery are created before anything else, because every later step uses
        // them.
        timer = new XTimer();
        androidQuery = new AQuery(mView);


        // Arrows, rotate and GIF buttons get the listener but start hidden, so they act only if
        // shown elsewhere.
        androidQuery.id(R.id.wviewer_left_arrow).clicked(clickListener).gone();
        androidQuery.id(R.id.wviewer_right_arrow).clicked(clickListener).gone();

        androidQuery.id(R.id.wviewer_cancel).clicked(clickListener);
        androidQuery.id(R.id.wviewer_passlock).clicked(clickListener);
        androidQuery.id(R.id.wviewer_share).clicked(clickListener);
        androidQuery.id(R.id.wviewer_edit).clicked(clickListener).visible();
        androidQuery.id(R.id.wviewer_delete).clicked(clickListener).visible();

        androidQuery.id(R.id.wviewer_left_rotate).clicked(clickListener).gone();
        androidQuery.id(R.id.wviewer_right_rotate).clicked(clickListener).gone();
        androidQuery.id(R.id.wviewer_gif).clicked(clickListener).gone();

        // Restores the toolbar state the parent keeps across pages.
        androidQuery.id(R.id.wviewer_toolbar).visibility(getParent().toolbarVisible ? View.VISIBLE : View.GONE);

        androidQuery.id(R.id.wviewer_star).clicked(clickListener);

        l("onCreateView: totalActivity = " + getActivity());


        // set onTouchListener
        androidQuery.id(R.id.img).getView().setOnTouchListener((v, event) -> {
            l("onTouch");

            // Each event goes to the parent's swiper before the tap tracking here. Returning false
            // at the end leaves the event unconsumed.
            getParent().swiper.onTouch(v, event);

            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            l("X: " + x);
            l("Y: " + y);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    l("ACTION_DOWN");

                    touchX = x;
                    touchY = y;

                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    l("ACTION_POINTER_UP");
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    l("ACTION_POINTER_DOWN");
                    break;

                case MotionEvent.ACTION_UP:
                    l("ACTION_UP");
                    l("touchX: " + touchX);
                    l("touchY: " + touchY);


                    // Calling performClick on the up event keeps the view's click and
                    // accessibility behaviour intact while a touch listener is set.
                    v.performClick();

                    long delta = System.currentTimeMillis() - touchTime;
                    l("onTouch: touchTime delta: " + delta);

                    // a second tap within 300 ms does not toggle the menu
                    toggleMenu = touchTime == 0 || delta > 300;
                    // Counts as a tap only if the finger came up on the same X and the same Y raw
                    // coordinates where it went down.
                    if (toggleMenu && touchX == x && touchY == y) {
                        // The toggle is deferred 500 ms so that a quick second tap or a move can
                        // still clear toggleMenu. The runnable resets the flag, so one tap toggles
                        // at most once.
                        new Handler().postDelayed(() -> {
                            if (toggleMenu) toggleMenuVisibility();

                            toggleMenu = false;
                        }, 500);
                    }

                    touchX = x;
                    touchY = y;

                    touchTime = System.currentTimeMillis();

                    break;

                case MotionEvent.ACTION_MOVE:
                    l("ACTION_MOVE");
                    // Any move cancels a pending toggle, so swipes and pinches never show or hide
                    // the toolbar.
                    toggleMenu = false;
                    break;
            }

            return false;
        });


        init_bn_star();
    }

    /**
     * Back acts like the cancel button, and returning true reports the press as handled.
     */
    protected boolean backPressed() throws Exception {
        l("backPressed");
        on_bn_cancel();
        return true;
    }

    public void XonClick(View v) throws Exception {
        l("onClick");
        if (v.getId() == R.id.wviewer_cancel) {
            on_bn_cancel();
        } else if (v.getId() == R.id.wviewer_star) {
            on_bn_star();
        } else if (v.getId() == R.id.wviewer_passlock) {
            on_bn_lock();
        } else if (v.getId() == R.id.wviewer_share) {
            // When XBuildConfig.isVen() is true, no choice dialog appears and the file is always
            // shared encrypted with the current password.
            if (!XBuildConfig.isVen()) {
                on_bn_share();
            } else {
                ven_on_bn_share();
            }
        } else if (v.getId() == R.id.wviewer_edit) {
            // Edit and delete are handed to the parent's mL with this page's position.
            getParent().mL.on_wviewer_bn_edit(argPosition);
        } else if (v.getId() == R.id.wviewer_delete) {
            getParent().mL.on_wviewer_bn_delete(argPosition);
        } else if (v.getId() == R.id.wviewer_gif) {
            // The GIF button only opens a purchase dialog, with a product id and a message built
            // from two string resources.
            TotalActivity a = getTotalActivity();
            a.billing.showBuyDlg(a, "upgrade_to_pro_150", getString(R.string.gif) + " - " + getString(R.string.day_limit_reached));
        }
    }

    private MediaPagerFragment getParent() {
        return (MediaPagerFragment) getParentFragment();
    }

    private TotalActivity getTotalActivity() {
        return (TotalActivity) mContext;
    }

    /**
     * Returns quietly when there is no activity. When decoding fails, the parent's
     * removeExtension() runs and the error goes to e(e) instead of being rethrown.
     * setLastClickedEntry runs in both cases.
     */
    private void load(File f_decrypted) throws Exception {
        l("load: file: " + f_decrypted.getAbsolutePath());

        TotalActivity ac = getTotalActivity();
        if (ac == null) {
            return;
        }


        try {
            loadAsBitmap(f_decrypted);
        } catch (Exception e) {
            getParent().removeExtension();

            e(e);
        }

        ac.setLastClickedEntry(getParent().getDFile());
    }

    private void loadAsBitmap(File f_decrypted) throws Exception {
        // The file is turned into a Bitmap by TestImageView2Activity.scale and set as a plain
        // bitmap, so the GifImageView shows a single static image.
        Bitmap b = TestImageView2Activity.scale(f_decrypted);
        GifImageView imageView = ((GifImageView) androidQuery.id(R.id.img).getView());
        imageView.setImageBitmap(b);
    }


    private void init_bn_star() {
        l("init_bn_star");

        ImageView bnStar = mView.findViewById(R.id.wviewer_star);
        DFile entry = getParent().mL.mMapIndexPath.get(argPosition);
        // The star icon is chosen from the entry's current favourite state.
        bnStar.setImageResource(DFileFav.getStarIcon(entry));
    }

    private void on_bn_star() {
        l("on_bn_star");
        TotalActivity ac = getTotalActivity();
        ImageView bnStar = mView.findViewById(R.id.wviewer_star);
        DFile entry = getParent().mL.mMapIndexPath.get(argPosition);
        // Flips the favourite flag held in the entry's extra: a set flag becomes DFileFav.OFF, and
        // an unset one becomes "1". The icon is refreshed only when save returns at least 1.
        String value = DFileFav.isON(entry) ? DFileFav.OFF : "1";
        entry.setExtra(value);
        if (ac.dfu.save(entry) < 1) {
            return;
        }
        bnStar.setImageResource(DFileFav.getStarIcon(entry));
    }

    private void on_bn_cancel() throws Exception {
        l("on_bn_cancel");
        // Leaves the viewer by launching the IO screen with the parent's argStar.
        getTotalActivity().launchIO(getParent().argStar);
    }

    private void on_bn_lock() throws Exception {
        l("on_bn_passlock");
        on_bn_cancel();
        // The viewer is left first, then the PIN view is shown on the activity.
        getTotalActivity().pinCode.showPinView();
    }

    private void on_bn_share() {
        l("on__bn_share");
        String[] items = new String[]{
                getString(R.string.decrypt),
                getString(R.string.encrypt_with_current_password),
                getString(R.string.reencrypt_with_different_password),
        };
        // The item order must match the positions 0, 1 and 2 checked below. The share directory is
        // cleaned before each share.
        DlgList.show(getTotalActivity(), getString(R.string.before_share), items, new DlgList.IResult() {

            @Override
            public void onItemClick(int position) {
                try {
                    ShareInternalImageFile share = new ShareInternalImageFile();
                    share.cleanShareDir(ImageFragment.this.getTotalActivity());
                    if (position == 0) {
                        ImageFragment.this.share_DECRYPTED(share);
                    } else if (position == 1) {
                        ImageFragment.this.share_ENCRYPT_WITH_CURRENT_PASSWORD(share);
                    } else if (position == 2) {
                        ImageFragment.this.share_REENCRYPT_WITH_DIFFERENT_PASSWORD(share);
                    }
                } catch (Exception e) {
                    ImageFragment.this.e(e);
                }
            }

            @Override
            public void onBnCancel() {
            }
        });

    }

    private void ven_on_bn_share() throws Exception {
        l("ven_on_bn_share");
        ShareInternalImageFile share = new ShareInternalImageFile();
        share.cleanShareDir(getTotalActivity());
        share_ENCRYPT_WITH_CURRENT_PASSWORD(share);
    }

    private void share_DECRYPTED(ShareInternalImageFile share) throws Exception {
        // The list holds only this page's entry. If that entry is a directory, the loop skips it
        // and shareFiles gets an empty list.
        List<File> to_multiply_share_f_list = new ArrayList<>();
        List<DFile> e_list = new ArrayList<>();
        e_list.add(getParent().mL.mMapIndexPath.get(argPosition));
        for (DFile e : e_list) {
            if (e.isDirectory()) {
                continue;
            }

            File f_share = XIO.combine(share.getShareDir(getTotalActivity(), false), e.getName());
            File f = getTotalActivity().dfu.getFile(e);
            // Decrypts with the saved password into the share directory, keeping the entry's name,
            // so the shared copy is plaintext.
            CryptoSwitcher.decryptF2F(SavePass.get_pass(getTotalActivity()), f, f_share);
            to_multiply_share_f_list.add(f_share);

            l("Share multiply f: " + f.getAbsolutePath());
            l("Share multiply f_share: " + f_share.getAbsolutePath());
        }

        share.shareFiles(getTotalActivity(), to_multiply_share_f_list);
    }

    private void share_ENCRYPT_WITH_CURRENT_PASSWORD(ShareInternalImageFile share) throws Exception {
        List<File> to_multiply_share_f_list = new ArrayList<>();
        List<DFile> e_list = new ArrayList<>();
        e_list.add(getParent().mL.mMapIndexPath.get(argPosition));
        for (DFile e : e_list) {
            if (e.isDirectory()) {
                continue;
            }

            // The stored file is already encrypted with the current password, so it is copied byte
            // for byte under the entry name plus ".splc".
            File f_share = XIO.combine(share.getShareDir(getTotalActivity(), true), e.getName() + ".splc");
            File f = getTotalActivity().dfu.getFile(e);
            XFile.copy(f, f_share, true);
            to_multiply_share_f_list.add(f_share);

            l("Share multiply f: " + f.getAbsolutePath());
            l("Share multiply f_share: " + f_share.getAbsolutePath());
        }

        share.shareFiles(getTotalActivity(), to_multiply_share_f_list);
    }

    private void share_REENCRYPT_WITH_DIFFERENT_PASSWORD(ShareInternalImageFile share) {
        DlgEditW ask_pass_dlg = new DlgEditW(getTotalActivity())
                .title(R.string.enter_pass);
        ask_pass_dlg.ok(ask_pass -> {
            // An empty or null password shows a warning and shares nothing.
            if (StringUtil.isNullOrEmpty(ask_pass)) {
                new DlgOkW(getActivity())
                        .message(getString(R.string.pass_warn_empty))
                        .show();
                return;
            }

            List<File> to_multiply_share_f_list = new ArrayList<>();
            List<DFile> e_list = new ArrayList<>();
            e_list.add(getParent().mL.mMapIndexPath.get(argPosition));
            for (DFile e : e_list) {
                if (e.isDirectory()) {
                    continue;
                }

                File f_share = XIO.combine(share.getShareDir(getTotalActivity(), true), e.getName() + ".splc");
                File f = getTotalActivity().dfu.getFile(e);
                // Checked before any decryption. A 10 MB file with 10 MB free fails because the
                // test is "less or equal". The return leaves the whole OK callback, so nothing is
                // shared.
                if (Memory.phone_storage_free() <= f.length()) {
                    new DlgOkW(getActivity())
                            .message(R.string.file_size_exceeds_available_memory_export)
                            .show();
                    return;
                }

                // The plaintext goes to the internal temp dir, not the share dir. It is then
                // re-encrypted with the entered password and deleted, also when that fails.
                File f_temp = XIO.combine(FileUtil.getInternalTempDir(getTotalActivity()), f_share.getName());
                try {
                    CryptoSwitcher.decryptF2F(SavePass.get_pass(getTotalActivity()), f, f_temp);
                    CryptoSwitcher.encryptF2F(ask_pass, f_temp, f_share);
                } finally {
                    XFile.delete(f_temp);
                }
                to_multiply_share_f_list.add(f_share);

                l("Share multiply f: " + f.getAbsolutePath());
                l("Share multiply f_share: " + f_share.getAbsolutePath());
            }

            // Sharing runs inside the OK callback, so it happens only after the password dialog is
            // confirmed.
            share.shareFiles(getTotalActivity(), to_multiply_share_f_list);
        });
        ask_pass_dlg.show();
    }

    @Override
    protected int layout() {
        // Uses the GIF-capable layout, whose img view is cast to GifImageView in loadAsBitmap.
        return R.layout.fragment_gif;
    }
}
