/*
 * Same capture flow as Camera, but the photo file is placed in the parent directory of the file
 * returned by VsShareProvider.getShareFile, and the intent grants the camera app read access to
 * the URI. takePicture() stores the file and URI in fields, and onActivityResult() reads them
 * back, so both calls must go to one instance. On success the photo is decoded, re-encoded as JPEG
 * at quality 60, deleted from disk and handed to the callback as bytes.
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

import ru.dalvilix.safephotolite.VsShareProvider;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.image.BitmapUtils;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

public class SafeInternalCamera implements ICamera{

	private static final String TAG = SafeInternalCamera.class.getSimpleName();
	private Activity activity;

	/**
	 * Request code for the capture intent; only this code combined with RESULT_OK is processed.
	 */
	public static final int RESULT_TAKE_IMAGE = 18;
	private Uri imageUri;

	private File imageFile;

	public SafeInternalCamera(Activity activity) {
		this.activity=activity;
	}

	public void takePicture() {
		try{
			File dstDir =getPictureDirectory();
			L.d(TAG, "takePicture() called with: dstDir = [" + dstDir + "]");
			final Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			XDir.create(dstDir);
			imageFile= XIO.combine(dstDir, XFile.getUniqueName("", "jpg"));
			// The camera app writes to this content URI; the authority must match a FileProvider
			// declared for the app.
			imageUri = FileProvider.getUriForFile(activity, "ru.dalvilix.safephotolite.fileprovider", imageFile);
			L.d(TAG,"uri: "+imageUri.toString());
			// putExtra returns photoIntent itself, so intent and photoIntent are the same object
			// and the flag added next still reaches the launched intent.
			Intent intent = photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivityForResult(intent, RESULT_TAKE_IMAGE);
		}catch (Exception e){
			// Failures are only logged, and no capture activity is started.
			L.e(TAG, e);
		}
	}

	@Override
	public File getPictureDirectory() throws Exception {
		return VsShareProvider.getShareFile(activity).getParentFile();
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
				// If decoding yields null, the callback is skipped and the file stays on disk.
				if(bitmap!=null) {
					byte[] data;
					ByteArrayOutputStream byteArrayObject = null;
					try{
						byteArrayObject = new ByteArrayOutputStream();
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
				// Errors are only logged, including the null imageFile that results when this
				// instance did not start the capture.
				L.e(TAG, e);
			}

		}
	}

}
