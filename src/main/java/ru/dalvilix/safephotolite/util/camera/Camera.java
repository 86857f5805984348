/*
 * Takes a photo through the system camera app and returns it as in-memory JPEG bytes.
 * takePicture() creates a uniquely named jpg file in the external temp directory, exposes it
 * through a FileProvider URI and launches the capture intent. onActivityResult() later decodes
 * that photo, re-encodes it, deletes the file and passes the bytes to an ICameraCallback.
 * imageFile and imageUri carry state between the two calls, so the instance that took the picture
 * must handle the result.
 */
package ru.dalvilix.safephotolite.util.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.image.BitmapUtils;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

public class Camera implements ICamera{

	private static final String TAG = Camera.class.getSimpleName();
	private Activity activity;
	/**
	 * Request code for the capture intent; onActivityResult acts only on this code combined with
	 * RESULT_OK.
	 */
	public static final int RESULT_TAKE_IMAGE=18;
	private File imageFile;
	private Uri imageUri;

	public Camera(Activity activity) {
		this.activity=activity;
	}

	public void takePicture() {
		try{
			File dstDir=getPictureDirectory();
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			XDir.create(dstDir);
			imageFile= XIO.combine(dstDir, XFile.getUniqueName("", "jpg"));
			// The camera app writes to this content URI; the authority string must match a
			// FileProvider declared for the app.
			imageUri= FileProvider.getUriForFile(activity, "ru.dalvilix.safephotolite.fileprovider", imageFile);
			L.d(TAG,"uri: "+imageUri.toString());
			pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			activity.startActivityForResult(pictureIntent,
					RESULT_TAKE_IMAGE);
		}catch (Exception e){
			L.e(TAG,e);
		}
	}

	@Override
	public File getPictureDirectory() throws Exception {
		return FileUtil.getExternalTempDir(activity);
	}

	public void onActivityResult(int requestCode, final int resultCode, ICameraCallback callback) {
		// A cancelled or failed capture does nothing, and the callback is never called.
		if (resultCode != Activity.RESULT_OK) return;
		switch(requestCode) {
			case(RESULT_TAKE_IMAGE): try{
				imageFile=BitmapUtils.rotateToCorrectOrientation(activity,imageFile,imageFile.getAbsolutePath());
				ContentResolver cr = activity.getContentResolver();
				cr.notifyChange(imageUri, null);
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
				// If decoding yields null, the callback is not called and the file is not deleted.
				if(bitmap!=null) {
					byte[] data;
					ByteArrayOutputStream byteArrayObject = null;
					try{
						byteArrayObject = new ByteArrayOutputStream();
						// Re-encoded as JPEG at quality 60 out of 100.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayObject);
						data=byteArrayObject.toByteArray();
						// The file is removed before the callback runs, so the callback has only
						// the bytes to work with.
						XFile.delete(imageFile);
					}finally {
						if(byteArrayObject!=null){
							byteArrayObject.close();
						}
					}
					callback.perform(data);
				}
			}catch(Exception e){
				L.e(TAG, e);
			}
		}
	}

}
