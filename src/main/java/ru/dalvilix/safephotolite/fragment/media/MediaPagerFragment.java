/*
 * Shows the files of the current folder one at a time and lets the user move between them by
 * swiping. WebViewTask builds the list of files, filtered by the star flag and sorted, and starts
 * at the last clicked file. Each move changes argPosition and calls swipe. swipe decrypts images
 * and GIFs into a temp folder in the background, then puts a child fragment, picked by the file
 * name, into R.id.frame. The children call back into this fragment through getDFile, getDecrypted
 * and swipe to read and change the current entry.
 */
package ru.dalvilix.safephotolite.fragment.media;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.github.ajalt.autobundle.BundleArgument;
import com.vs.crypt.CryptoSwitcher;
import com.vs.dialog.Dlg;
import com.vs.dialog.dlgactions.Act;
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
import ru.dalvilix.safephotolite.dao.DFileFav;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgToast;
import com.vs.dialog.DlgYesNo;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.image.swiper.Swiper;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

public class MediaPagerFragment extends BaseAutoBundleFragment<MediaPagerFragment.Callbacks_MediaPagerFragment>
      implements _IError {
   private static final String TAG = "MediaPagerFragment";
   AQuery aq;
   @BundleArgument
   public int argPosition;
   @BundleArgument
   public String argStar;
   public Swiper swiper;
   /**
    * Uuids of entries already decrypted into the temp folder, so a repeat visit skips decryption
    * and does not count the size again.
    */
   public List<String> names = new ArrayList<>();
   ProgressBar progressBar;
   View progressBar_container;
   /**
    * Estimated bytes in the temp folder: the size measured in init plus the encrypted size of each
    * newly listed uuid.
    */
   long tempDirSize;
   /**
    * Non-null while a load is running. swipe uses this to run only one load at a time.
    */
   AsyncActionZ swipeAction;
   public boolean toolbarVisible = true;
   /**
    * Holds the file list that argPosition indexes. It must exist before swipe or getFile runs.
    */
   public WebViewTask mL;

   TotalActivity activity() {
      return (TotalActivity) mContext;
   }

   public static MediaPagerFragment newInstance(int position) {
      Log.d(TAG, "newInstance: ");
      MediaPagerFragment pf = new MediaPagerFragment();
      pf.argPosition = position;
      return pf;
   }

   @Override
   public Activity _activity() {
      return getActivity();
   }

   @Override
   protected void init() throws Exception {
      aq = new AQuery(mView);
      progressBar = aq.id(R.id.progress).getProgressBar();
      progressBar.getIndeterminateDrawable()
            .setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN);
      progressBar_container = aq.id(R.id.progressBar_container).getView();
      progressBar_container.setVisibility(View.INVISIBLE);
      mL = new WebViewTask((TotalActivity) mContext);

      // The folder is cleared first, so the size measured next starts from what is left. names
      // starts empty, which matches the empty folder.
      FileUtil.clearInternalTempDecryptedPhotoDIR(mContext);
      tempDirSize = XIO.getFileSize(FileUtil.getInternalTempDecryptedPhotoDIR(getActivity()));
      Log.d(TAG, "init: tempDirSize: " + tempDirSize);


      // The WebViewTask built above has already reset argPosition to the last clicked file, so
      // this loads that entry.
      swipe();
      initSwiper();
   }

   public class WebViewTask {
      List<DFile> mMapIndexPath;
      TotalActivity activity;

      public WebViewTask(TotalActivity activity) throws Exception {
         L.d(TAG, TAG);
         this.activity = activity;
         DFile curDir = activity.getCurDir();
         mMapIndexPath = activity.dfu.getChilds_NotDirectory(curDir);
         // argStar picks starred-only or unstarred-only entries. Any other value keeps the whole
         // list.
         if (DFileFav.isON(argStar)) {
            mMapIndexPath = CollectionsUtil.filter(mMapIndexPath, DFileFav::isON);
         } else if (DFileFav.isOFF(argStar)) {
            mMapIndexPath = CollectionsUtil.filter(mMapIndexPath, DFileFav::isOFF);
         }
         new SortAction(mMapIndexPath, activity).sort();
         // index of the last clicked file, or the list size if it is absent
         int position = 0;
         for (DFile file : mMapIndexPath) {
            if (file.getFileId() == activity.lastClicked().getFileId()) {
               break;
            }
            position++;
         }
         // For example, with 4 files and no match, position ends at 4 and is reset to 0.
         argPosition = position < mMapIndexPath.size() ? position : 0;
      }

      void on_wviewer_bn_edit(int position) {
         l("on_wviewer_bn_edit: ");
         // Edits and deletes are ignored while a load is running, so the list and index do not
         // change under it.
         if(progressBar_container.getVisibility()==View.VISIBLE)return;
         DFile file = mMapIndexPath.get(position);
         Dlg.actions(activity, MediaPagerFragment.this::e)
               .title(R.string.edit)
               .addItem(new Act(getString(R.string.crop_and_rotate), R.drawable.ic_baseline_crop_24,
                     () -> activity.launchCrop(file.getUuid()), false))
               .addItem(new Act(getString(R.string.paint), R.drawable.ic_baseline_brush_24,
                     () -> activity.launchPaint(file.getUuid()), false))
               .addItem(new Act(getString(R.string.rename), R.drawable.ic_baseline_edit_24,
                     () -> new RenameFileAction(activity, file).performAction(), false))
               .hideCancel(true)
               .show();
      }

      void on_wviewer_bn_delete(int position) {
         l("on_wviewer_bn_delete: ");
         if(progressBar_container.getVisibility()==View.VISIBLE)return;
         DFile file = mMapIndexPath.get(position);
         new DlgYesNo(mContext)
               .message(getString(R.string.delete) + " \"" + file.getName() + "\" ?")
               .ok(() -> _deleteDFile(file))
               .show();
      }

      /**
       * Removes the entry from storage and then from the in-memory list. If the list becomes
       * empty, the folder screen is opened.
       */
      private void _deleteDFile(DFile file) throws Exception {
         activity.dfu.remove(file);
         mMapIndexPath.remove(file);
         l("on_wviewer_bn_delete: photo removed");
         DlgToast.showShort(activity, getString(R.string.action_success));
         if (mMapIndexPath.isEmpty()) {
            activity.launchIO();
         } else {
            // Stepping back one and then calling right shows the entry that moved into the freed
            // slot. With 3 entries and index 1 deleted, the index goes to 0 and then 1, which is
            // the old third entry. If the last index is deleted, it wraps to 0.
            argPosition--;
            right();
         }
      }
   }

   /**
    * Wraps from the first entry to the last. With 5 entries, index 0 becomes 4.
    */
   public void left() {
      argPosition--;
      if (argPosition == -1) {
         argPosition = mL.mMapIndexPath.size();
         argPosition--;
      }
      swipe();
   }

   /**
    * Wraps from the last entry to the first. With 5 entries, index 4 becomes 0.
    */
   public void right() {
      argPosition++;
      if (argPosition > mL.mMapIndexPath.size() - 1) {
         argPosition = 0;
      }
      swipe();
   }

   /**
    * Only one load runs at a time, and calls made during a load are dropped. success compares
    * argPosition with the loaded position and loads again when a left/right move came meanwhile,
    * so the shown child follows the latest move.
    */
   void swipe() {
      Log.d(TAG, "swipe: ");
      try {
         if (swipeAction == null) {
            progressBar_container.setVisibility(View.VISIBLE);
            final int position = argPosition;
            swipeAction = new AsyncActionZ(mContext, AsyncActionZ.DialogProgressStyle.NOT_SHOW) {
               @Override
               protected void longTask() throws Exception {
                  getFile(position);
               }

               @Override
               protected void success() throws Exception {
                  Log.d(TAG, "success: ");
                  // This is cleared before the position check, so the nested swipe call can start
                  // a new load.
                  swipeAction = null;
                  progressBar_container.setVisibility(View.INVISIBLE);
                  if (position != argPosition) {
                     swipe();
                     return;
                  }
                  // A new child is built for every load, and commitNow swaps it in synchronously.
                  Fragment fragment = getFragment(argPosition);
                  setFragment(fragment);
               }

               @Override
               protected void fail(Exception e) throws Exception {
                  swipeAction = null;
                  progressBar_container.setVisibility(View.INVISIBLE);
                  MediaPagerFragment.this.e(e);
               }
            };
            swipeAction.performAction();
         }
      } catch (Exception e) {
         Log.e(TAG, "", e);
      }
   }

   void setFragment(Fragment fragment) {
      Log.d(TAG, "setFragment: ");
      getChildFragmentManager().beginTransaction()
            .replace(R.id.frame, fragment).commitNow();
   }

   /**
    * The type is chosen only from the file name, tested in this order: static image, GIF, video,
    * audio. Anything else falls to UnknownFragment. Each child gets only the position and reads
    * its entry back through the parent.
    */
   Fragment getFragment(int position) {
      l("getFragment");
      DFile dFile = mL.mMapIndexPath.get(position);
      Fragment fragment;
      if (XFile.isStaticImage(dFile.getName())) {
         ImageFragment imageFragment = new ImageFragment();
         imageFragment.argPosition = position;
         fragment = imageFragment;
      } else if (XFile.isGif(dFile.getName())) {
         GifFragment imageFragment = new GifFragment();
         imageFragment.argPosition = position;
         fragment = imageFragment;
      } else if (XFile.isVideo(dFile.getName())) {
         VideoExoPlayerFragment2 videoFragment = new VideoExoPlayerFragment2();
         videoFragment.argPosition = position;
         fragment = videoFragment;
      } else if (XFile.isAudio(dFile.getName())) {
         AudioExoPlayerFragment2 videoFragment = new AudioExoPlayerFragment2();
         videoFragment.argPosition = position;
         fragment = videoFragment;
      } else {
         UnknownFragment unknownFragment = new UnknownFragment();
         unknownFragment.argPosition = position;
         fragment = unknownFragment;
      }
      return fragment;
   }

   /**
    * Runs as the background step of swipe and works on the entry at the position swipe started
    * with.
    */
   void getFile(int position) throws Exception {
      l("getFile");
      DFile dfile = mL.mMapIndexPath.get(position);
      l("getFile: file: " + dfile.getName());

      // encrypt is the stored encrypted file. Its size is used for the temp-folder estimate.
      File encrypt = activity().dfu.getFile(dfile);
      String name_uuid = dfile.getUuid();
      String name = dfile.getName();
      String extension = XFile.getExtension(dfile.getName());

      try {
         long size = XIO.getFileSize(encrypt);
         l("getFile: size: " + size);
         if (!names.contains(name_uuid)) {
            tempDirSize += size;
         }
         l("getFile: tempDirSize: " + tempDirSize);
         // The limit is 10 * 1024 * 1000 = 10,240,000 bytes. Past it, the folder is wiped and
         // names is cleared, so later visits decrypt again.
         if (tempDirSize > 10 * 1024 * 1000) {
            //файл dir переполнен, чистим
            File internalTempDecryptedPhotoDIR = FileUtil.getInternalTempDecryptedPhotoDIR(mL.activity);
            XDir.delete(internalTempDecryptedPhotoDIR);
            XDir.create(internalTempDecryptedPhotoDIR);
            tempDirSize = 0;
            names.clear();
            l("getFile: tempDir cleaned");
         }
      } catch (Exception ex) {
         Log.e(TAG, "", ex);
      }

      File decrypted;
      // A name with no extension is not decrypted. getFragment then decides which child shows it.
      if (extension.isEmpty()) {
         return;
      } else if (XFile.isGif(name) || XFile.isStaticImage(name)) {
         decrypted = getDecrypted(position);
         l("getFile: decrypted: " + decrypted.getAbsolutePath());
         if (!names.contains(name_uuid)) {
            CryptoSwitcher.decryptF2F(SavePass.get_pass(activity()), encrypt, decrypted);
            names.add(name_uuid);
         }
      }
   }

   void initSwiper() throws Exception {
      Log.d(TAG, "initSwiper: ");
      swiper = new Swiper(mL.activity, aq.id(R.id.root).getView()) {
         @Override
         public void moveNext() {
            MediaPagerFragment.this.right();
         }

         @Override
         public void movePrevious() {
            MediaPagerFragment.this.left();
         }
      };
   }

   public Fragment getCurrentFragmentX() {
      return getChildFragmentManager().findFragmentById(R.id.frame);
   }

   /**
    * Hands the back press to whichever known child is in the frame. It returns true in every case,
    * even when no child is shown.
    */
   public boolean backPressed() throws Exception {
      l("backPressed");
      Fragment fragmentById = getCurrentFragmentX();

      if (fragmentById instanceof VideoExoPlayerFragment2) {
         VideoExoPlayerFragment2 fragment = (VideoExoPlayerFragment2) fragmentById;
         fragment.backPressed();
      } else if (fragmentById instanceof AudioExoPlayerFragment2) {
         AudioExoPlayerFragment2 fragment = (AudioExoPlayerFragment2) fragmentById;
         fragment.backPressed();
      } else if (fragmentById instanceof ImageFragment) {
         ImageFragment fragment = (ImageFragment) fragmentById;
         fragment.backPressed();
      } else if (fragmentById instanceof GifFragment) {
         GifFragment fragment = (GifFragment) fragmentById;
         fragment.backPressed();
      } else if (fragmentById instanceof UnknownFragment) {
         UnknownFragment fragment = (UnknownFragment) fragmentById;
         fragment.backPressed();
      }

      return true;
   }

   @Override
   protected int layout() {
      return R.layout.fragment_media_pager;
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

   /**
    * Returns the temp path for the current entry. A file is there only if getFile decrypted it and
    * no cleanup has run since.
    */
   public File getDecrypted() throws Exception {
      return getDecrypted(argPosition);
   }

   private File getDecrypted(int position) throws Exception {
      return XFile.combine(
            FileUtil.getInternalTempDecryptedPhotoDIR(activity()),
            mL.mMapIndexPath.get(position).getUuid());
   }

   public DFile getDFile() throws Exception {
      return mL.mMapIndexPath.get(argPosition);
   }

   /**
    * Renames the current entry and saves it through dfu.
    */
   public void removeExtension() throws Exception {
      DFile dfile = getDFile();
      dfile.setName(XFile.getFileNameWithoutExtension(dfile.getName()));
      activity().dfu.save(dfile);
   }


   interface Callbacks_MediaPagerFragment {
   }
}
