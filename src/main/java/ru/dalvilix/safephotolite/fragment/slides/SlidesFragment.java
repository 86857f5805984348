/*
 * Runs a timed slideshow over the non-directory, non-video, non-audio files of the activity's
 * current directory, optionally limited to favourites. resume builds and sorts the list, then
 * starts slideTimer, which calls nextSlide at each period. nextSlide decrypts the entry at
 * argPosition into an internal temp file, load shows it as an animated GIF or a scaled bitmap, and
 * then the position advances and wraps. Taps on the image toggle a toolbar that a second timer
 * hides again after 5 seconds, and the settings dialog restarts the slideshow with a new period.
 * argPosition is shared by nextSlide, load and showOnLoadErrorMessage, so it must still point at
 * the current entry while that entry loads.
 */
package ru.dalvilix.safephotolite.fragment.slides;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.androidquery.AQuery;
import com.github.ajalt.autobundle.BundleArgument;
import com.vs.crypt.CryptoSwitcher;
import com.vs.dialog.Dlg;
import com.vs.dialog.dlgactions.Act;
import com.vs.lock.SavePass;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.XBuildConfig;
import ru.dalvilix.safephotolite.action.SortAction;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileFav;
import ru.dalvilix.safephotolite.test.TestImageView2Activity;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.DateUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.XTimer;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class SlidesFragment extends BaseAutoBundleFragment<SlidesFragment.SlidesFragment_Callback> implements _IError {
    private static final String TAG = "SlidesFragment";
    /**
     * One listener serves every toolbar button and hands the view to XonClick, which dispatches on
     * the view id.
     */
    private final OCL clickListener = new OCL() {
        @Override
        public void onC(View v) {
            XonClick(v);
        }
    };
    /**
     * Drives slide advance; the separate timer field drives toolbar auto-hide, so stopping one
     * leaves the other running.
     */
    XTimer slideTimer = new XTimer();
    /**
     * Filtered, sorted entries rebuilt on each resume and indexed by argPosition.
     */
    List<DFile> mMapIndexPath;
    /**
     * Index of the next entry to show; starts from the argument and is advanced by nextSlide.
     */
    @BundleArgument
    int argPosition;
    /**
     * When DFileFav.isON(argStar) is true, only favourite entries are kept in the list.
     */
    @BundleArgument
    String argStar;
    /**
     * Raw screen coordinates from the last down or up event, compared on release to tell a tap
     * from a drag.
     */
    private int touchX;
    private int touchY;
    /**
     * Zero means no earlier release, so the first tap always counts as a toggle candidate.
     */
    private long touchTime = 0;
    /**
     * Set on release and cleared by a move, by a quick second tap or by the delayed runnable, so a
     * pending toggle can be cancelled.
     */
    private boolean toggleMenu;
    private AQuery aq;
    private XTimer timer;

    @Override
    protected int layout() {
        return R.layout.fragment_slides;
    }

    /**
     * Flips the toolbar: if visible it is hidden and the auto-hide timer stopped; otherwise it is
     * shown and the timer fires after 5000 ms, re-entering this method to hide it and stop itself.
     * The title container is hidden in both branches.
     */
    private void toggleMenuVisibility() {
        l("toggleMenuVisibility");
        final boolean toolbarVisible = aq.id(R.id.wviewer_toolbar).getView().getVisibility() == View.VISIBLE;
        if (toolbarVisible) {
            l("View.VISIBLE");
            aq.id(R.id.wviewer_toolbar).gone();
            aq.id(R.id.wviewer_container_title).gone();
            timer.stop();
        } else {
            l("!View.VISIBLE");
            aq.id(R.id.wviewer_toolbar).visible();
            aq.id(R.id.wviewer_container_title).gone();
            timer.start(getActivity(), TimeUnit.SECONDS.toMillis(5),
                    TimeUnit.SECONDS.toMillis(5),
                    () -> {
                        // Errors in the timer callback are logged here rather than left to
                        // propagate out of it.
                        try {
                            L.d("AutoHideMenu", "run");
                            toggleMenuVisibility();
                        } catch (final Exception e) {
                            L.e(TAG, e);
                        }
                    });
        }
    }

    /**
     * Shows the entry at argPosition, then advances. Past the last entry it wraps to 0: with 3
     * entries, position 2 becomes 3 and then 0.
     */
    void nextSlide() {
        l("nextSlide: " + argPosition);
        // load reads argPosition to find the entry's name, so the increment below must come after
        // this call.
        try_(() -> {
            load(decrypt(argPosition));
        });
        argPosition++;
        argPosition = argPosition < mMapIndexPath.size() ? argPosition : 0;
    }

    @Override
    public TotalActivity _activity() {
        return (TotalActivity) mContext;
    }

    /**
     * The two values become the starting index and the favourites filter.
     */
    public static SlidesFragment newInstance(final int p_Position, final String p_Star) {
        final SlidesFragment fragment = new SlidesFragment();
        fragment.argPosition = p_Position;
        fragment.argStar = p_Star;
        return fragment;
    }

    @Override
    protected void resume() throws Exception {
        init_mMapIndexPath();
        if (mMapIndexPath.size() == 0) {
            Dlg.ok(_activity()).title(R.string.slide_show).message(R.string.slide_show_no_photo_in_derectory).show();
            _activity().launchIO();
            return;
        }
        slideTimer.start(_activity(), 0, _activity().prefs.slides_period(), this::nextSlide);
    }

    /**
     * Maps the entry to its stored file and decrypts it with the saved password into the temp
     * directory, naming the output by the entry's uuid, so the same entry always maps to the same
     * output path.
     */
    File decrypt(int pos) throws Exception {
        DFile dFile = mMapIndexPath.get(pos);

        File in_f = _activity().dfu.getFile(dFile);

        File out_f = XFile.combine(FileUtil.getInternalTempDecryptedPhotoDIR(_activity()), dFile.getUuid());
        CryptoSwitcher.decryptF2F(SavePass.get_pass(_activity()), in_f, out_f);
        return out_f;
    }

    @Override
    protected void pause() {
        if (slideTimer != null)
            slideTimer.stop();
    }

    @Override
    protected void destroy() {
        if (timer != null)
            timer.stop();
    }

    @Override
    protected void init() {
        timer = new XTimer();

        aq = new AQuery(mView);

        aq
                .id(R.id.wviewer_left_arrow)
                .clicked(clickListener)
                .gone();
        aq
                .id(R.id.wviewer_right_arrow)
                .clicked(clickListener)
                .gone();

        aq
                .id(R.id.wviewer_cancel)
                .clicked(clickListener);
        aq
                .id(R.id.wviewer_passlock)
                .clicked(clickListener);

        aq
                .id(R.id.wviewer_edit)
                .clicked(clickListener)
                .gone();
        aq
                .id(R.id.wviewer_delete)
                .clicked(clickListener)
                .gone();

        aq
                .id(R.id.wviewer_left_rotate)
                .clicked(clickListener)
                .gone();
        aq
                .id(R.id.wviewer_right_rotate)
                .clicked(clickListener)
                .gone();
        aq
                .id(R.id.wviewer_gif)
                .clicked(clickListener)
                .gone();
        aq
                .id(R.id.wviewer_settings)
                .clicked(clickListener)
                .visible();

        aq.id(R.id.img)
                .getView()
                .setOnTouchListener(
                        (v, event) -> {
                            l("onTouch");
                            final int X = (int) event.getRawX();
                            final int Y = (int) event.getRawY();
                            l("X: " + X);
                            l("Y: " + Y);

                            // Masking drops the pointer index, so multi-touch actions compare
                            // equal to the constants below.
                            final int eventaction = event.getAction() & MotionEvent.ACTION_MASK;
                            switch (eventaction) {
                                case MotionEvent.ACTION_DOWN:
                                    l("ACTION_DOWN");
                                    touchX = X;
                                    touchY = Y;
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    l("ACTION_MOVE");
                                    toggleMenu = false;
                                    break;
                                case MotionEvent.ACTION_UP:
                                    l("ACTION_UP");
                                    l("X: " + X);
                                    l("Y: " + Y);
                                    l("touchX: " + touchX);
                                    l("touchY: " + touchY);
                                    // performClick lets click and accessibility handling run even
                                    // though the listener inspects raw events.
                                    v.performClick();
                                    final long delta = System.currentTimeMillis() - touchTime;
                                    l("onTouch: touchTime delta: " + delta);
                                    // a second tap within 300 ms does not toggle the menu
                                    toggleMenu = touchTime == 0 || delta > 300;
                                    // A tap counts if either coordinate is unchanged since the
                                    // last down, e.g. down at (100,200) and up at (100,250)
                                    // qualifies.
                                    if (toggleMenu &&
                                            (touchX == X || touchY == Y)) {
                                        // The toggle waits 500 ms so a quick second tap can cancel
                                        // it: taps at 0 and 200 ms give delta 200, which sets
                                        // toggleMenu false, so the runnable does nothing.
                                        new Handler()
                                                .postDelayed(() -> {
                                                            if (toggleMenu) {
                                                                toggleMenuVisibility();
                                                            }
                                                            toggleMenu = false;
                                                        },
                                                        500);
                                    }

                                    touchX = X;
                                    touchY = Y;

                                    touchTime = System.currentTimeMillis();
                                    break;
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    l("ACTION_POINTER_DOWN");
                                    break;
                                case MotionEvent.ACTION_POINTER_UP:
                                    l("ACTION_POINTER_UP");
                                    break;
                            }
                            // Returning false leaves the event unconsumed, so the image view's own
                            // handling still runs.
                            return false;
                        }
                );

    }

    /**
     * Keeps non-directory children of the current directory that are neither video nor audio,
     * restricted to favourites when argStar is on, then sorts the list in place with SortAction.
     */
    void init_mMapIndexPath() throws Exception {
        final DFile curDir = _activity().getCurDir();
        mMapIndexPath = CollectionsUtil.filter(_activity().dfu.getChilds_NotDirectory(curDir),
                file -> !XFile.isVideo(file.getName()) && !XFile.isAudio(file.getName()) && (!DFileFav.isON(argStar) || DFileFav.isON(file)));
        l(mMapIndexPath.size());

        new SortAction(mMapIndexPath, _activity()).sort();
    }


    /**
     * GIF is decided by the entry name ending in ".gif", case-sensitive. In a limited build
     * without PRO, a reached-count of 1 increments the counter, offers the upgrade and falls back
     * to a still image; a count above 1 silently falls back.
     */
    public void load(final File f) {
        l("load");
        try {
            l("load: file: " + f.getName());
            final TotalActivity activity = _activity();
            if (activity == null)
                return;

            boolean gif = mMapIndexPath.get(argPosition).getName().endsWith(".gif");
            aq.id(R.id.wviewer_gif)
                    .visibility(gif ? View.VISIBLE : View.GONE);

            if (gif && XBuildConfig.isLimitFunctions() && !activity.billing.isPROPurchased(activity)) {
                if (activity.billing.gifShowCounter.limitReachedCount(activity, activity.billing) == 1) {
                    if (XBuildConfig.isLimitFunctions()) {
                        activity.billing.gifShowCounter.increment(activity, activity.billing);
                    }
                    activity.billing.showBuyDlg(
                            activity,
                            "upgrade_to_pro_150",
                            getString(R.string.gif) + " - " + getString(R.string.day_limit_reached));
                    gif = false;
                }
                if (activity.billing.gifShowCounter.limitReachedCount(activity, activity.billing) > 1) {
                    gif = false;
                }
            }
            // Each GIF actually shown counts against the daily limit for non-PRO users in a
            // limited build.
            if (gif) {
                final GifDrawable gifFromFile = new GifDrawable(f);
                ((GifImageView) aq.id(R.id.img).getView()).setImageDrawable(gifFromFile);
                if (!activity.billing.isPROPurchased(activity)) {
                    if (XBuildConfig.isLimitFunctions()) {
                        activity.billing.gifShowCounter.increment(activity, activity.billing);
                    }
                }
            } else {
                // A null result means the file could not be decoded; the error dialog is shown and
                // the entry is not recorded as last clicked.
                final Bitmap src = TestImageView2Activity.scale(f);
                if (src == null) {
                    showOnLoadErrorMessage(null, f);
                    return;
                }
                ((GifImageView) aq.id(R.id.img).getView()).setImageBitmap(src);
            }

            // Reached only after a successful display, so the activity's last clicked entry tracks
            // what is on screen.
            activity.setLastClickedEntry(mMapIndexPath.get(argPosition));
        } catch (final Exception e) {
            L.e(TAG, e);
            showOnLoadErrorMessage(e, f);
        }
    }

    /**
     * Runs the handlers inside try_; the gif button only opens the purchase dialog.
     */
    public void XonClick(final View view) {
        try_(() -> {

            if (view.getId() == R.id.wviewer_cancel) {
                on_wviewer_bn_cancel();
            } else if (view.getId() == R.id.wviewer_passlock) {
                on_wviewer_bn_passlock();
            } else if (view.getId() == R.id.wviewer_gif) {
                _activity().billing.showBuyDlg(
                        _activity(),
                        "upgrade_to_pro_150",
                        getString(R.string.gif) + " - " + getString(R.string.day_limit_reached));
            } else if (view.getId() == R.id.wviewer_settings) {
                on_wviewer_bn_settings();
            }
        });
    }

    private void on_wviewer_bn_cancel() throws Exception {
        _activity().launchIO();
    }

    /**
     * Leaves the slideshow for the IO screen first, then shows the PIN view; any Throwable is
     * logged rather than propagated.
     */
    private void on_wviewer_bn_passlock() {
        l("on_wviewer_bn_passlock");
        try {
            on_wviewer_bn_cancel();
            _activity().pinCode.showPinView();
        } catch (final Throwable e) {
            L.e(TAG, e);
        }
    }

    /**
     * Each option label is seconds and is passed on as milliseconds, e.g. "15" becomes 15000.
     */
    void on_wviewer_bn_settings() {
        Dlg.actions(_activity(), this::e)
                .title(R.string.interval_sec)

                .addItem(new Act("1", () -> {
                    refreshSlidePeriod(1000);
                }))
                .addItem(new Act("2", () -> {
                    refreshSlidePeriod(2000);
                }))
                .addItem(new Act("3", () -> {
                    refreshSlidePeriod(3000);
                }))
                .addItem(new Act("5", () -> {
                    refreshSlidePeriod(5000);
                }))
                .addItem(new Act("10", () -> {
                    refreshSlidePeriod(10000);
                }))
                .addItem(new Act("15", () -> {
                    refreshSlidePeriod(15000);
                }))
                .addItem(new Act("20", () -> {
                    refreshSlidePeriod(20000);
                }))
                .addItem(new Act("25", () -> {
                    refreshSlidePeriod(25000);
                }))
                .addItem(new Act("30", () -> {
                    refreshSlidePeriod(30000);
                }))
                .hideCancel(true)
                .show();
    }

    /**
     * Stopping first keeps a single schedule running; the period is read back from prefs and the
     * zero delay shows a slide at once.
     */
    void refreshSlidePeriod(final int period) {
        slideTimer.stop();
        _activity().prefs.slides_period(period);
        slideTimer.start(_activity(), 0, _activity().prefs.slides_period(), this::nextSlide);
    }

    /**
     * Called from load before argPosition advances, so the name shown is that of the failed entry.
     * File details are added only when f is non-null and the exception text only when e is
     * non-null; OK returns to the IO screen.
     */
    public void showOnLoadErrorMessage(final Exception e, final File f) {
        try {
            String message = getString(R.string.photo_file_is_not_image) + "\n\n";
            message = message + getString(R.string.name);
            message = message + ":\n" + mMapIndexPath.get(argPosition).getName();
            if (f != null) {
                message = message + "\n\n" + getString(R.string.file_lastModified);
                message = message + ":\n" + DateUtil.format(f.lastModified(), DateUtil.getShortFormat());
                message = message + "\n\n" + getString(R.string.file_size);
                message = message + ":\n" + XIO.formatSize(f.length());
                message = message + "\n\n" + getString(R.string.file_permission);
                // A readable but not writable file gives "-R-".
                message = message + ":\n" + "-" + (f.canRead() ? "R" : "-") + (f.canWrite() ? "W" : "-");
            }
            if (e != null) {
                message = message + "\n\n" + "ERROR CODE" + ":\n" + e.toString();
            }
            DlgOk.show(_activity(), message, b -> {
                _activity().launchIO();
            });
        } catch (final Exception e1) {
            e(e1);
        }
    }

    /**
     * Empty interface used only as the fragment's callback type parameter.
     */
    interface SlidesFragment_Callback {
    }

}
