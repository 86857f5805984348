/*
 * Shows one GIF from the media pager in a GifImageView and offers the toolbar actions for it:
 * close, star, pin lock, share, edit and delete. init wires the buttons and a touch listener that
 * forwards every event to the parent's swiper and toggles the toolbar on a single tap. resume then
 * loads the parent's decrypted file, where a purchase check and a daily counter choose between the
 * animated drawable and a scaled still bitmap. Toolbar visibility is kept in the parent across
 * pause and init, and a timer hides a shown toolbar again after 5 s.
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

import pl.droidsonroids.gif.GifDrawable;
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

public class GifFragment extends BaseAutoBundleFragment<GifFragment.GifFragment_Callback> implements _IError {

  private AQuery aq;

  /**
   * Position of this file in the parent's mMapIndexPath, set by newInstance; each action looks its
   * DFile up by it.
   */
  @BundleArgument
  int argPosition;

  /**
   * Pending single-tap flag: set on a lift, cleared by movement, by a second lift within 300 ms,
   * or by the delayed toggle itself.
   */
  private boolean toggleMenu;
  /**
   * Raw screen coordinates of the last down or lift, compared with the next lift to tell a tap
   * from a drag.
   */
  private int touchX;
  private int touchY;

  private final OCL clickListener = new OCL() {
    @Override
    public void onC(View v) {
      XonClick(v);
    }
  };

  /**
   * Time of the last lift in milliseconds; 0 until the first lift, so the first tap is never taken
   * as a quick second tap.
   */
  private long touchTime = 0;
  private XTimer timer;

  interface GifFragment_Callback {
  }

  @Override
  public Activity _activity() {
    return (TotalActivity) mContext;
  }

  @Override
  protected int layout() {
    return R.layout.fragment_gif;
  }

  public static GifFragment newInstance(int position) {
    GifFragment fragment = new GifFragment();

    fragment.argPosition = position;

    return fragment;
  }

  /**
   * Hiding stops the timer. Showing starts it with a 5000 ms delay and period; its callback calls
   * back here, finds the toolbar visible and hides it, which also stops the timer, so a shown
   * toolbar disappears after about 5 s unless tapped away first.
   */
  private void toggleMenuVisibility() {
    l("toggleMenuVisibility");
    L.d("AutoHideMenu", "toggleMenuVisibility(");

    if (aq.id(R.id.wviewer_toolbar).getView().getVisibility() == View.VISIBLE) {
      L.d("AutoHideMenu", "View.VISIBLE");
      aq.id(R.id.wviewer_toolbar).gone();
      aq.id(R.id.wviewer_container_title).gone();
      timer.stop();
    } else {
      L.d("AutoHideMenu", "!View.VISIBLE");
      aq.id(R.id.wviewer_toolbar).visible();
      aq.id(R.id.wviewer_container_title).gone();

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
    // Reloads the parent's current decrypted file on every resume.
    load(getParent().getDecrypted());
  }

  @Override
  protected void pause() {
    // Stores toolbar visibility in the parent, so the next page fragment's init shows or hides the
    // toolbar the same way.
    if (getParent() != null) {
      getParent().toolbarVisible = aq.id(R.id.wviewer_toolbar).getView().getVisibility() == View.VISIBLE;
    }
  }

  @Override
  protected void destroy() {
    // The timer is only created in init.
    if (timer != null) {
      timer.stop();
    }
  }

  @Override
  protected void init() {
    l("init: ");

    timer = new XTimer();

    aq = new AQuery(mView);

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

    // Restores the toolbar state saved by the last pause.
    aq.id(R.id.wviewer_toolbar).visibility(getParent().toolbarVisible ? View.VISIBLE : View.GONE);

    aq.id(R.id.wviewer_star).clicked(clickListener);

    l("onCreateView: totalActivity = " + getActivity());

    // The parent's swiper sees each event before the tap logic runs, and the listener returns
    // false so the event is left unconsumed.
    aq.id(R.id.img).getView().setOnTouchListener((view, event) -> {
          l("onTouch");
          getParent().swiper.onTouch(view, event);

          int X = (int) event.getRawX();
          int Y = (int) event.getRawY();

          l("X: " + X);
          l("Y: " + Y);

          switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
              l("ACTION_DOWN");
              touchX = X;
              touchY = Y;
              break;

            case MotionEvent.ACTION_UP:
              l("ACTION_UP");
              l("touchX: " + touchX);
              l("touchY: " + touchY);

              view.performClick();

              long touchDelta = System.currentTimeMillis() - touchTime;
              l("onTouch: touchTime delta: " + touchDelta);

              toggleMenu = true;

              // a second tap within 300 ms does not toggle the menu
              if (touchTime != 0 && touchDelta <= 300) {
                toggleMenu = false;
              }

              // Counts as a tap when the lift point matches the down point on both axes. The
              // toggle runs 500 ms later and rechecks toggleMenu: a move, or a second lift within
              // 300 ms (for example at 200 ms), cancels it.
              if (toggleMenu && touchX == X && touchY == Y) {
                Handler h = new Handler();
                h.postDelayed(() -> {
                  if (toggleMenu) toggleMenuVisibility();
                  toggleMenu = false;
                }, 500);
              }

              // Stored after the checks, so the next lift measures its position and time against
              // this one.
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

            case MotionEvent.ACTION_MOVE:
              l("ACTION_MOVE");
              // Any movement cancels a pending toggle, including one already posted to the
              // handler.
              toggleMenu = false;
              break;
          }

          return false;
        }
    );

    init_bn_star();
  }

  /**
   * Runs the same close action as the cancel button and always reports the back press as handled.
   */
  protected boolean backPressed() throws Exception {
    l("backPressed");
    on_wviewer_bn_cancel();
    return true;
  }

  /**
   * Routes each toolbar button by view id; an exception from any action goes to e() instead of
   * leaving the click handler. In a ven build, share skips the menu and sends the encrypted copy.
   */
  public void XonClick(View v) {
    l("onClick");

    try {
      if (v.getId() == R.id.wviewer_cancel) {
        on_wviewer_bn_cancel();
      } else if (v.getId() == R.id.wviewer_star) {
        on_wviewer_bn_star();
      } else if (v.getId() == R.id.wviewer_passlock) {
        on_wviewer_bn_passlock();
      } else if (v.getId() == R.id.wviewer_share) {
        if (!XBuildConfig.isVen()) on_wviewer_bn_share();
        else ven_on_wviewer_bn_share();
      } else if (v.getId() == R.id.wviewer_edit) {
        getParent().mL.on_wviewer_bn_edit(argPosition);
      } else if (v.getId() == R.id.wviewer_delete) {
        getParent().mL.on_wviewer_bn_delete(argPosition);
      } else if (v.getId() == R.id.wviewer_gif) {
        // This button is made visible by load only in a limited build without the PRO purchase.
        getTotalActivity().billing.showBuyDlg(getTotalActivity(), "upgrade_to_pro_150", getString(R.string.gif) + " - " + getString(R.string.day_limit_reached));
      }
    } catch (Exception e) {
      e(e);
    }
  }

  MediaPagerFragment getParent() {
    return (MediaPagerFragment) getParentFragment();
  }

  private TotalActivity getTotalActivity() {
    return (TotalActivity) mContext;
  }

  /**
   * Returns early when the fragment has no context. In a limited build without PRO,
   * limitReachedCount picks the outcome: 1 increments the counter, shows the buy dialog and falls
   * to a still image; 0 or less keeps animation; 2 or more shows a still image with no dialog.
   * Each animated load in a limited build increments the counter again.
   */
  public void load(File f) throws Exception {
    l("load: file: " + f.getAbsolutePath());

    TotalActivity totalActivity = getTotalActivity();
    if (totalActivity == null) return;

    boolean isLoadGIF = true;

    if (XBuildConfig.isLimitFunctions()) {
      boolean hasBuyPurchase = totalActivity.billing.isPROPurchased(totalActivity);

      if (!hasBuyPurchase) {
        isLoadGIF = false;
        aq.id(R.id.wviewer_gif).visible();
        if (totalActivity.billing.gifShowCounter.limitReachedCount(totalActivity, totalActivity.billing) == 1) {
          if (XBuildConfig.isLimitFunctions()) {
            totalActivity.billing.gifShowCounter.increment(totalActivity, totalActivity.billing);
          }

          totalActivity.billing.showBuyDlg(totalActivity, "upgrade_to_pro_150", getString(R.string.gif) + " - " + getString(R.string.day_limit_reached));
        } else if (totalActivity.billing.gifShowCounter.limitReachedCount(totalActivity, totalActivity.billing) <= 1) {
          isLoadGIF = true;
        }
      }
    }

    if (isLoadGIF) {
      try {
        GifDrawable gifFromFile = new GifDrawable(f);
        ((GifImageView) aq.id(R.id.img).getView()).setImageDrawable(gifFromFile);

        if (XBuildConfig.isLimitFunctions()) {
          totalActivity.billing.gifShowCounter.increment(totalActivity, totalActivity.billing);
        }
      } catch (Exception ex) {
        getParent().removeExtension();
        getParent().swipe();
        throw new Exception(getString(R.string.not_gif_file));
      }
    } else {
      // Without animation, the first frame is scaled and shown as a plain bitmap.
      Bitmap b = TestImageView2Activity.scale(f);
      ((GifImageView) aq.id(R.id.img).getView()).setImageBitmap(b);
    }

    // Records the displayed entry as the activity's last clicked one.
    totalActivity.setLastClickedEntry(getParent().getDFile());
  }

  // ACTIONS

  private void on_wviewer_bn_cancel() throws Exception {
    l("on_wviewer_bn_cancel");

    getTotalActivity().launchIO(getParent().argStar);

    return;
  }

  /**
   * Sets the star icon from the favourite state of this position's DFile.
   */
  private void init_bn_star() {
    l("init_bn_star");
    ((ImageView) mView.findViewById(R.id.wviewer_star)).setImageResource(
        DFileFav.getStarIcon(getParent().mL.mMapIndexPath.get(argPosition)));
  }

  private void on_wviewer_bn_star() {
    l("on_wviewer_bn_star");

    TotalActivity a = getTotalActivity();

    ImageView bnStar = mView.findViewById(R.id.wviewer_star);

    DFile de = getParent().mL.mMapIndexPath.get(argPosition);
    // Toggles the favourite marker between DFileFav.OFF and "1" on the in-memory DFile before
    // saving.
    de.setExtra(DFileFav.isON(de) ? DFileFav.OFF : "1");

    // The icon is redrawn only when save returns 1 or more.
    if (a.dfu.save(de) < 1) return;
    bnStar.setImageResource(DFileFav.getStarIcon(de));
  }

  private void on_wviewer_bn_passlock() throws Exception {
    l("on_wviewer_bn_passlock");
    // Closes the viewer first, then shows the pin view.
    on_wviewer_bn_cancel();
    getTotalActivity().pinCode.showPinView();
  }

  private void on_wviewer_bn_share() {
    l("on_wviewer_bn_share");

    DlgList.show(getTotalActivity(),
        getString(R.string.before_share),
        new String[] {
            getString(R.string.decrypt),
            getString(R.string.encrypt_with_current_password),
            getString(R.string.reencrypt_with_different_password)
        }, new DlgList.IResult() {
          @Override
          public void onItemClick(int which) {
            try {
              ShareInternalImageFile share = new ShareInternalImageFile();
              // The share directory is cleared before each share.
              share.cleanShareDir(getTotalActivity());

              // which follows the menu order: 0 decrypted, 1 current password, 2 different
              // password.
              if (which == 0) {
                share_DECRYPTED(share);
              } else if (which == 1) {
                share_ENCRYPT_WITH_CURRENT_PASSWORD(share);
              } else if (which == 2) {
                share_REENCRYPT_WITH_DIFFERENT_PASSWORD(share);
              }
            } catch (Exception e) {
              e(e);
            }
          }

          @Override
          public void onBnCancel() {

          }
        });
  }

  private void ven_on_wviewer_bn_share() throws Exception {
    l("ven_on_wviewer_bn_share");
    ShareInternalImageFile share = new ShareInternalImageFile();
    share.cleanShareDir(getTotalActivity());
    share_ENCRYPT_WITH_CURRENT_PASSWORD(share);
  }

  /**
   * Decrypts with the stored password into the share directory opened with false, keeping the
   * original file name. The list holds only this position's DFile, and directories are skipped.
   */
  private void share_DECRYPTED(ShareInternalImageFile share) throws Exception {
    List<File> shareFiles = new ArrayList<>();

    List<DFile> listMultiply = new ArrayList<>();
    listMultiply.add(getParent().mL.mMapIndexPath.get(argPosition));

    for (DFile dFile : listMultiply) {
      if (dFile.isDirectory()) {
        continue;
      }

      File shareF = XIO.combine(share.getShareDir(getTotalActivity(), false), dFile.getName());

      File f = getTotalActivity().dfu.getFile(dFile);

      CryptoSwitcher.decryptF2F(SavePass.get_pass(getTotalActivity()), f, shareF);

      shareFiles.add(shareF);

      l("Share multiply f: " + f.getAbsolutePath());
      l("Share multiply f_share: " + shareF.getAbsolutePath());
    }

    share.shareFiles(getTotalActivity(), shareFiles);
  }

  /**
   * Copies the already encrypted file unchanged into the share directory opened with true, adding
   * the .splc suffix to its name.
   */
  private void share_ENCRYPT_WITH_CURRENT_PASSWORD(ShareInternalImageFile share) throws Exception {
    List<File> shareFiles = new ArrayList<>();

    List<DFile> listMultiply = new ArrayList<>();
    listMultiply.add(getParent().mL.mMapIndexPath.get(argPosition));

    for (DFile dFile : listMultiply) {
      if (dFile.isDirectory()) {
        continue;
      }

      File shareF = XIO.combine(share.getShareDir(getTotalActivity(), true), dFile.getName() + ".splc");

      File f = getTotalActivity().dfu.getFile(dFile);

      XFile.copy(f, shareF, true);

      shareFiles.add(shareF);

      l("Share multiply f: " + f.getAbsolutePath());
      l("Share multiply f_share: " + shareF.getAbsolutePath());
    }

    share.shareFiles(getTotalActivity(), shareFiles);
  }

  /**
   * Asks for a password; a null or empty entry shows a warning and shares nothing. Otherwise the
   * file is decrypted with the stored password into a temporary file and re-encrypted with the
   * entered one into the share directory.
   */
  private void share_REENCRYPT_WITH_DIFFERENT_PASSWORD(ShareInternalImageFile share) {
    DlgEditW dlg = new DlgEditW(getTotalActivity()).title(R.string.enter_pass);

    dlg.ok(t -> {
      if (StringUtil.isNullOrEmpty(t)) {
        new DlgOkW(getActivity()).message(getString(R.string.pass_warn_empty)).show();
      } else {
        List<File> shareFiles = new ArrayList<>();

        List<DFile> listMultiply = new ArrayList<>();
        listMultiply.add(getParent().mL.mMapIndexPath.get(argPosition));

        for (DFile dFile : listMultiply) {
          if (dFile.isDirectory()) {
            continue;
          }

          File shareF = XIO.combine(share.getShareDir(getTotalActivity(), true), dFile.getName() + ".splc");

          File f = getTotalActivity().dfu.getFile(dFile);

          // Aborts the whole share when free storage does not exceed the file size: for a 50 MB
          // file with exactly 50 MB free, the dialog shows and nothing is shared.
          if (Memory.phone_storage_free() <= f.length()) {
            new DlgOkW(getActivity()).message(R.string.file_size_exceeds_available_memory_export).show();
            return;
          }

          // The plain temporary copy is deleted once it has been re-encrypted with the entered
          // password, or once that fails.
          File tmpF = XIO.combine(FileUtil.getInternalTempDir(getTotalActivity()), shareF.getName());

          try {
            CryptoSwitcher.decryptF2F(SavePass.get_pass(getTotalActivity()), f, tmpF);
            CryptoSwitcher.encryptF2F(t, tmpF, shareF);
          } finally {
            XFile.delete(tmpF);
          }

          shareFiles.add(shareF);

          l("Share multiply f: " + f.getAbsolutePath());
          l("Share multiply f_share: " + shareF.getAbsolutePath());
        }

        share.shareFiles(getTotalActivity(), shareFiles);
      }
    });

    dlg.show();
  }
}
