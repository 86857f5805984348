/*
 * Lets the user draw over one stored photo, picked by argUUID, and save the result. init sets up
 * the paint view and its controls. RGB seek bars set the stroke colour, and two more seek bars set
 * touch tolerance and stroke width. Each resume decrypts the photo to a temp file and loads a
 * scaled copy into the paint view; if it cannot be read as an image, an error dialog is shown.
 * Save compresses the view's bitmap to JPEG and writes it as a new record with the source's parent
 * and name. In limited builds without PRO, a counter under the key "paint" blocks saving at 2.
 */
package ru.dalvilix.safephotolite.fragment.photo_edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.github.ajalt.autobundle.BundleArgument;
import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;
import com.vs.paintview.PaintImageView;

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

public class PaintFragment extends BaseAutoBundleFragment<PaintFragment.ICallback>  implements _IError , _IRes {
    @BundleArgument
    String argUUID;

    public static PaintFragment newInstance(String argUUID) {
        PaintFragment fragment = new PaintFragment();
        fragment.argUUID = argUUID;
        return fragment;
    }

    @Override
    protected int layout() {
        return R.layout.fragment_paint;
    }

    @Override
    protected void init() {
        PaintImageView piv = v(R.id.finger);
        // The starting colour is opaque red. The red bar is set to 255 to match, and the preview
        // shows the same colour.
        piv.setStrokeColor(Color.argb(255, 255, 0, 0));
        // This runs before the listener is attached further down, so it does not fire
        // onProgressChanged. The green and blue bars keep their layout values until the user moves
        // a bar.
        v_sb(R.id.red).setProgress(255);
        v_tv(R.id.colorPreview).setBackgroundColor(piv.getStrokeColor());
        click(R.id.cancel, ()->{
            if(_activity()==null)return;
            _activity().launchIO();
        });
        click(R.id.save, ()->{
            // Without PRO in a limited build, two counted saves raise the counter to 2. The third
            // attempt opens the purchase dialog and returns without writing.
            if(XBuildConfig.isLimitFunctions()&&!_activity().billing.isPROPurchased(_activity())&&InsideDayCounter.pub.value(_activity(),"paint")>=2){
                _activity().billing.showBuyDlg(_activity(),"upgrade_to_pro_150",getString(R.string.paint)+" - "+getString(R.string.day_limit_reached));
                return;
            }

            {
                TotalActivity a = _activity();if(a==null)return;
                DFileUtil d = new DFileUtil(a);
                DFile f = d.findByFileUUID(argUUID);
                // Saves whatever bitmap the paint view returns. If that is null, compressImage
                // throws, and nothing is written or counted.
                Bitmap bitmap = piv.getBitmap();
                byte[] data = compressImage(bitmap);
                // The edited image is stored in a new record; f supplies only the parent id and
                // the name.
                d.setFileBytes(d.createFile(f.getParentFileId(), f.getName()), data);

                // The counter goes up only after the write returns, so a failed save is not
                // counted.
                if (XBuildConfig.isLimitFunctions()) {
                    InsideDayCounter.pub.increment(_activity(), "paint");
                }

                _activity().launchIO();
            }
        });

        // Each method reference is bound to this piv instance when init runs.
        click(R.id.undo, piv::undo);
        click(R.id.clear, piv::clear);
        click(R.id.normal, piv::normal);
        click(R.id.emboss, piv::emboss);
        click(R.id.blur, piv::blur);

        // One listener serves all five bars and tells them apart by view id.
        SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int id = seekBar.getId();
                SeekBar red = v_sb(R.id.red), green = v_sb(R.id.green), blue = v_sb(R.id.blue);
                PaintImageView piv = v(R.id.finger);
                // Any colour bar rebuilds the whole colour from the current progress of all three
                // bars. For example, red 255, green 128 and blue 0 give opaque orange, which goes
                // to both the stroke and the preview.
                if (id == red.getId() || id == green.getId() || id == blue.getId()) {
                    int color = Color.argb(
                            255,
                            red.getProgress(),
                            green.getProgress(),
                            blue.getProgress()
                    );
                    piv.setStrokeColor(color);
                    v_tv(R.id.colorPreview).setBackgroundColor(color);
                } else if (id == v(R.id.tolerance).getId()) {
                    // The raw progress value is passed on unscaled. The same holds for stroke
                    // width below.
                    piv.setTouchTolerance(progress);
                } else if (id == v_sb(R.id.width).getId()) {
                    piv.setStrokeWidth(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        v_sb(R.id.red).setOnSeekBarChangeListener(seekBarChangeListener);
        v_sb(R.id.green).setOnSeekBarChangeListener(seekBarChangeListener);
        v_sb(R.id.blue).setOnSeekBarChangeListener(seekBarChangeListener);
        v_sb(R.id.tolerance).setOnSeekBarChangeListener(seekBarChangeListener);
        v_sb(R.id.width).setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /**
     * Encodes the bitmap as JPEG at quality 60 into memory. A null bitmap throws instead of
     * producing empty data.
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
        TotalActivity a = _activity();if(a==null)return;
        // The file is decrypted on every resume into the temp decrypted-photo folder, named by its
        // UUID, and loaded from there.
        CryptoSwitcher.decryptF2F(SavePass.get_pass(a), a.dfu.getFile(a.dfu.findByFileUUID(argUUID)), XFile.combine(FileUtil.getInternalTempDecryptedPhotoDIR(a), argUUID));
        // The decrypt target uses argUUID, but this path uses the record's getUuid(). The
        // decrypted file is found only when the two are equal.
        load(XFile.combine(FileUtil.getInternalTempDecryptedPhotoDIR(a),a.dfu.findByFileUUID(argUUID).getUuid()));
    }

    /**
     * Scales the decrypted file and shows it in the paint view. A null result goes to the error
     * dialog, and the view keeps its old image.
     */
    public void load(File decryptedFile) throws Exception{
        l("load: "+decryptedFile.getName());
        if(_activity()==null)return;
        Bitmap b = TestImageView2Activity.scale(decryptedFile);
        if (b == null) {
            showOnLoadErrorMessage(null, decryptedFile);
            return;
        }
        ((PaintImageView) v(R.id.finger)).setImageBitmap(b);
    }

    /**
     * Builds the dialog text from the record's name and, when a file is given, its modification
     * time, size and read/write flags, such as "-RW". The exception text is added only for a
     * non-null e. Dismissing the dialog calls launchIO().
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
