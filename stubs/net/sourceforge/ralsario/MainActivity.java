// Stand-in for net.sourceforge.ralsario.MainActivity, the in-app camera (not served here). There
// is no camera device: it "takes" one generated picture, writes it as a JPEG into the camera's
// cache folder (cache/vs_camera), posts a PictureTakenEvent for the gallery folder given in the
// extra "galleryDirPathDFileId" (TakePictureService encrypts it into that folder), and finishes
// with RESULT_OK. The extras "storage" and "storageIsExternalRemovable" are not needed here.
package net.sourceforge.ralsario;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import net.sourceforge.ralsario.EventBus.PictureTakenEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (!getIntent().hasExtra("galleryDirPathDFileId"))
                throw new IOException("no galleryDirPathDFileId");
            long dirId = getIntent().getLongExtra("galleryDirPathDFileId", 0);
            File picture = takePicture();
            // this camera has no settings screen: no sound when the encryption ends
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("preference_play_sound_crypt_end", false).apply();
            EventBus.getDefault().post(new PictureTakenEvent(picture.getAbsolutePath(), dirId));
            setResult(RESULT_OK);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private File takePicture() throws IOException {
        File dir = new File(getCacheDir(), "vs_camera");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                pixels[y * WIDTH + x] = 0xff000000 | (x * 255 / WIDTH) << 16 | (y * 255 / HEIGHT) << 8 | 0x80;
        Bitmap bitmap = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("cannot write " + file);
        }
        return file;
    }
}
