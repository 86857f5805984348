/*
 * Lets the user crop and rotate one stored photo, picked by argUUID. Each resume decrypts the
 * photo to a temp file, scales it and shows it in the crop view; if it cannot be read as an image,
 * an error dialog is shown instead. Save compresses the cropped area to JPEG and writes it as a
 * new file record with the source's parent and name. In limited builds without PRO, a counter
 * under the key "crop" blocks saving once it reaches 2. Save, Cancel and the error dialog all end
 * by calling launchIO() on the activity.
 */
package ru.dalvilix.safephotolite.fragment.photo_edit;

import android.graphics.Bitmap;
import android.view.View;

import com.github.ajalt.autobundle.BundleArgument;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.XBuildConfig;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.base._IRes;
import ru.dalvilix.safephotolite.billing.InsideDayCounter;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.test.TestImageView2Activity;
import ru.dalvilix.safephotolite.util.DateUtil;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

public class CropFragment extends BaseAutoBundleFragment<CropFragment.ICallback>  implements _IError , _IRes {
    @BundleArgument
    String argUUID;

    public static CropFragment newInstance(String argUUID) {
        CropFragment fragment = new CropFragment();
        fragment.argUUID = argUUID;
        return fragment;
    }

    @Override
    protected int layout() {
        return R.layout.fragment_crop;
    }

    @Override
    protected void init() {
        click(R.id.vRotate, ()-> ((CropImageView) v(R.id.vCrop)).rotateImage(90));
        click(R.id.vSave, ()->{
            // The limit applies only when all three conditions hold. With the counter at 0 or 1
            // the save goes ahead; after two counted saves the value is 2, so a third save shows
            // the purchase dialog and returns before anything is written.
            if(XBuildConfig.isLimitFunctions()&&!_activity().billing.isPROPurchased(_activity())&& InsideDayCounter.pub.value(_activity(),"crop")>=2){
                _activity().billing.showBuyDlg(_activity(),"upgrade_to_pro_150", getString(R.string.crop_and_rotate)+" - "+getString(R.string.day_limit_reached));
                return;
            }

            TotalActivity a = _activity();if(a==null)return;
            DFileUtil d = new DFileUtil(a);
            DFile f = d.findByFileUUID(argUUID);
            Bitmap bitmap = ((CropImageView) v(R.id.vCrop)).getCroppedImage();
            byte[]data = compressImage(bitmap);
            // createFile makes a new record under the source's parent with the same name, and the
            // bytes go into that record; f itself is only read for its parent id and name.
            d.setFileBytes(d.createFile(f.getParentFileId(), f.getName()),data);

            // The counter is raised only after the write returns, so a save that throws in
            // compressImage or setFileBytes does not count toward the limit.
            if(XBuildConfig.isLimitFunctions()){
                InsideDayCounter.pub.increment(_activity(),"crop");
            }

            _activity().launchIO();
        });
        click(R.id.vCancel, ()->{
            if(_activity()==null)return;
            _activity().launchIO();
        });
    }

    /**
     * Encodes the bitmap as JPEG at quality 60 into memory. A null bitmap, for example when there
     * is nothing to crop, throws instead of writing an empty file.
     */
    public static byte[] compressImage(Bitmap scaledBitmap) throws Exception {
        if (scaledBitmap == null) {
            throw new Exception("bitmap == null");
        } else {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                return out.toByteArray();
            }
        }
    }


    @Override
    protected void destroy() {}
    @Override
    protected void pause() {}

    @Override
    protected void resume() throws Exception {
        // The file is decrypted on every resume into the temp decrypted-photo folder, named by its
        // UUID, and loaded from there.
        TotalActivity a = _activity();if(a==null)return;
        CryptoSwitcher.decryptF2F(SavePass.get_pass(a), a.dfu.getFile(a.dfu.findByFileUUID(argUUID)), XFile.combine(FileUtil.getInternalTempDecryptedPhotoDIR(a), argUUID));
        // The decrypt target uses argUUID, but load builds its path from the record's getUuid().
        // It finds the decrypted file only when the two are equal.
        load(XFile.combine(FileUtil.getInternalTempDecryptedPhotoDIR(a),a.dfu.findByFileUUID(argUUID).getUuid()));
    }

    /**
     * Scales the decrypted file and puts the result into the crop view. A null result from scale
     * goes to the error dialog, and the view keeps its old image.
     */
    public void load(File decryptedFile) throws Exception{
        l("load: "+decryptedFile.getName());
        if(_activity()==null)return;
        Bitmap b = TestImageView2Activity.scale(decryptedFile);
        if (b == null) {
            showOnLoadErrorMessage(null, decryptedFile);
            return;
        }
        ((CropImageView) v(R.id.vCrop)).setImageBitmap(b);
    }

    /**
     * Builds the dialog text from the record's name and, when a file is given, its modification
     * time, size and read/write flags. A readable, non-writable file shows "-R-". The exception
     * text is added only when e is not null; load always passes null.
     */
    public void showOnLoadErrorMessage(Exception e, File decryptedFile) throws Exception {
        TotalActivity a = _activity();if(a==null)return;
        String eText = getString(R.string.photo_file_is_not_image) + "\n\n";
        eText += getString(R.string.name) + ":\n" + new DFileUtil(a).findByFileUUID(argUUID).getName();
        if (decryptedFile != null) {
            eText += "\n\n" + getString(R.string.file_lastModified) + ":\n" + DateUtil.format(decryptedFile.lastModified(), DateUtil.getShortFormat());
            eText += "\n\n" + getString(R.string.file_size) + ":\n" + XIO.formatSize(decryptedFile.length());
            eText += "\n\n" + getString(R.string.file_permission) + ":\n" + "-" + (decryptedFile.canRead() ? "R" : "-") + (decryptedFile.canWrite() ? "W" : "-");
        }
        if (e != null) {
            eText += "\n\nERROR CODE:\n" + e.toString();
        }
        DlgOk.show(_activity(),eText, dialog->_activity().launchIO());
    }

    @Override
    public View _view() {
        return mView;
    }

    @Override
    public TotalActivity _activity() {
        return ((TotalActivity)mContext);
    }

    @Override
    public _IError _IError() {
        return this;
    }

    /**
     * Has no members. It serves only as the callback type parameter of the base fragment.
     */
    interface ICallback {


    }
}
