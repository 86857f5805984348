/*
 * Shown when a file's type cannot be told from its name, and lets the user choose how to open it.
 * Choosing photo, GIF, video or audio appends that extension to the entry's name and saves it. It
 * then rebuilds the thumbnail and asks the parent MediaPagerFragment to load the entry again, so a
 * matching child replaces this one. The close button and back press both return to the folder
 * screen with the parent's star filter.
 */
package ru.dalvilix.safephotolite.fragment.media;

import android.view.View;

import com.github.ajalt.autobundle.BundleArgument;
import com.vs.crypt.EncrypterMy;
import com.vs.lock.SavePass;

import java.io.File;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.base.Assert;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.base._IRes;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.lazylist.ThumbnailCache;

public class UnknownFragment extends BaseAutoBundleFragment<UnknownFragment.UnknownFragment_Callback> implements _IError, _IRes {

   @BundleArgument
   int argPosition;

   @Override
   protected int layout() {
      return R.layout.fragment_unknown;
   }

   public static UnknownFragment newInstance(int argPosition) {
      UnknownFragment fragment = new UnknownFragment();
      fragment.argPosition = argPosition;
      return fragment;
   }

   @Override
   protected void init() throws Exception {
      click(R.id.vPhoto, () -> _openAs("jpeg"));
      click(R.id.vGif, () -> _openAs("gif"));
      click(R.id.vVideo, () -> _openAs("mp4"));
      click(R.id.vAudio, () -> _openAs("mp3"));
      click(R.id.vClose, this::backPressed);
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
    * The order matters. The name is saved first, then the thumbnail is made, and only then does
    * swipe pick a child from the new name.
    */
   void _openAs(String extension) throws Exception {
      DFile dfile = getParent().getDFile();
      _changeDFileExtension(dfile, extension);
      _createThumbnail(dfile);
      getParent().swipe();
   }

   void _changeDFileExtension(DFile dfile, String newExtension) throws Exception {
      // The extension is always appended. "clip" becomes "clip.mp4", and "a.bin" becomes
      // "a.bin.mp4".
      dfile.setName(dfile.getName() + "." + newExtension);
      // A save count of zero or less is treated as failure, and Assert reports it.
      boolean result = 0 < _activity().dfu.save(dfile);
      Assert.that(result, "Could not change file extension");
   }

   /**
    * Decrypts the whole file into a temp file with a fresh uuid name, deleted afterwards. The
    * thumbnail is cached under the encrypted file's absolute path.
    */
   void _createThumbnail(DFile dfile) throws Exception {
      String pass = SavePass.get_pass(_activity());
      File dTemp = FileUtil.getInternalTempDir(_activity());
      File tempFile = new File(dTemp, EncrypterMy.getNewUUID());
      try {
         EncrypterMy.decryptF2F(pass, _activity().dfu.getFile(dfile), tempFile);
         String oldThumbnailKey = _activity().dfu.getFile(dfile).getAbsolutePath();

         ThumbnailCache.cacheThumbnail(_activity(), oldThumbnailKey, tempFile);
      } finally {
         XFile.delete(tempFile);
      }
   }

   MediaPagerFragment getParent() {
      return (MediaPagerFragment) getParentFragment();
   }

   @Override
   public View _view() {
      return mView;
   }

   @Override
   public TotalActivity _activity() {
      return (TotalActivity) mContext;
   }

   /**
    * Returns to the folder screen using the parent's star filter. It always reports the press as
    * handled.
    */
   protected boolean backPressed() throws Exception {
      l("backPressed");
      _activity().launchIO(getParent().argStar);
      return true;
   }

   @Override
   public _IError _IError() {
      return this;
   }

   interface UnknownFragment_Callback {
   }
}
