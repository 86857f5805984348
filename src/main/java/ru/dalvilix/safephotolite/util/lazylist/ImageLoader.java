/*
 * Loads thumbnails for encrypted files into ImageViews. DisplayImage shows a loading stub and
 * records which url each view now expects. It then applies a bitmap from MemoryCache, shows the
 * audio stub, or queues a job on a pool of five threads. Each job builds the bitmap through
 * getBitmap, using a ThumbnailCache file when one exists or a decrypted temp copy otherwise, and
 * posts the result to the UI handler. Because views are recycled, the url map is checked before
 * loading, after loading and again on the UI thread. A result is dropped once its view expects
 * another url.
 */
package ru.dalvilix.safephotolite.util.lazylist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.vs.crypt.CryptoSwitcher;
import com.vs.crypt.EncrypterMy;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.image.ImageUtil;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

public class ImageLoader {
	private final MemoryCache memoryCache = new MemoryCache();
	/**
	 * Weak keys let views that are no longer referenced be collected. The map is synchronized
	 * because worker threads read it while the UI thread writes to it.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * A Handler built without a Looper argument binds to the constructing thread's looper, so the
	 * loader has to be created on the UI thread for DisplayBitmap to run there.
	 */
	private final Handler handler = new Handler();
	private final ExecutorService executorService;
	private final Bitmap stub_loading_image;
	private final Bitmap stub_audio_image;
	private static final String TAG = "ImageLoader";

	public enum FileType {
		UNKNOWN, IMAGE, VIDEO, AUDIO
	}

	/**
	 * What the loader reads from a screen's shared state; the gallery and the video-from-images
	 * lists each extend it.
	 */
	public static class State<A extends Activity> {
		public A activity;
		public int imageWidth;
		public String pass;
	}

	private final State<?> x;

	public ImageLoader(State<?> sharedState) throws Exception {
		// With five worker threads, at most five thumbnails are decoded at once, and further jobs
		// wait in the pool's queue.
		this.executorService = Executors.newFixedThreadPool(5);

		this.x = sharedState;

		stub_audio_image = ImageUtil.getBitmapFromResource(this.x.activity, R.drawable.audio);
		stub_loading_image = ImageUtil.getBitmapFromResource(this.x.activity, R.drawable.loading_transparent_60);
	}

	public void DisplayImage(String url, ImageView imageView, FileType fileType) throws Exception {
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setImageBitmap(stub_loading_image);
		// The url is recorded before the cache check, so a job still running for this view's
		// previous url finds a mismatch and discards its result.
		this.imageViews.put(imageView, url);
		final Bitmap bitmap = this.memoryCache.get(url);

		if (bitmap != null) {
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setImageBitmap(bitmap);
		} else {
			// An audio file with no bitmap in the memory cache gets the audio stub and is not
			// queued.
			if (fileType == FileType.AUDIO) {
				imageView.setImageBitmap(stub_audio_image);
			} else {
				this.queuePhoto(url, imageView, fileType);
			}
		}
	}

	private void queuePhoto(String url, ImageView imageView, FileType fileType) {
		final PhotoToLoad p = new PhotoToLoad(fileType, url, imageView);
		this.executorService.submit(new PhotosLoader(p));
	}

	private Bitmap getBitmap(String url, FileType fileType) throws Exception {
		// A thumbnail file on disk is preferred; otherwise a new bitmap is made from a decrypted
		// temp copy.
		final File f = ThumbnailCache.getThumbnail(url, this.x.activity);
		Bitmap myBitmap = null;

		if (f.exists()) {
			myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
		} else {
			Bitmap b = null;
			File tmpDec = null;
			try {
				boolean bitmapWillBeCached = false;
				// The size limit for UNKNOWN is 10000 * 1024 = 10,240,000 bytes. An 8,000,000-byte
				// unknown file is decoded as an image, while a 12,000,000-byte one gets no bitmap.
				if (fileType == FileType.IMAGE || (fileType == FileType.UNKNOWN && new File(url).length() <= 10000 * 1024)) {
					tmpDec = XIO.combine(FileUtil.getInternalTempDir(this.x.activity), EncrypterMy.getNewUUID());

					CryptoSwitcher.decryptF2F(this.x.pass, new File(url), tmpDec);
					// The bitmap is sampled with imageWidth as both the target width and the
					// target height.
					b = ImageUtil.decodeSampledBitmapFromFile(tmpDec, this.x.imageWidth, this.x.imageWidth);
					bitmapWillBeCached = b != null;
				} else if (fileType == FileType.VIDEO) {
					tmpDec = XIO.combine(FileUtil.getInternalTempDir(this.x.activity), EncrypterMy.getNewUUID());
					CryptoSwitcher.decryptF2F(this.x.pass, new File(url), tmpDec);

					// For a video, this call only writes its thumbnail file through ThumbnailCache
					// and returns null. A later DisplayImage for the same url finds that file
					// through the exists branch.
					bitmapWillBeCached = false;
					ThumbnailCache.cacheThumbnail(this.x.activity, url, tmpDec);
					return null;
				} else {
					bitmapWillBeCached = false;
				}

				// cache bitmap
				if (bitmapWillBeCached) {
					ImageUtil.bitmapToFile(b, f);
				}

				return b;
			} catch (Throwable ex) {
				Log.e(TAG, "", ex);
				if (ex instanceof OutOfMemoryError) {
					this.memoryCache.clear();
				}
				return b;
			} finally {
				// The decrypted temp copy is deleted on every path, including the early return for
				// videos.
				if (tmpDec != null) {
					try {
						XFile.delete(tmpDec);
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
			}
		}
		return myBitmap;
	}

	// Task for the queue
	private static class PhotoToLoad {
		String url;
		public ImageView imageView;
		FileType fileType;

		PhotoToLoad(FileType fileType, String url, ImageView imageView) {
			this.fileType = fileType;
			this.url = url;
			this.imageView = imageView;
		}
	}

	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			try {
				// This first check skips decoding for a view that already expects another url.
				if (ImageLoader.this.imageViewReused(this.photoToLoad)) {
					return;
				}
				final Bitmap bmp = getBitmap(this.photoToLoad.url, this.photoToLoad.fileType);
				// The bitmap is cached even if the view has moved on, so a later request for the
				// same url is served from memory.
				ImageLoader.this.memoryCache.put(this.photoToLoad.url, bmp);
				if (ImageLoader.this.imageViewReused(this.photoToLoad)) {
					return;
				}
				// tossing the bitmap from the image to the UI thread
				final DisplayBitmap bd = new DisplayBitmap(bmp, this.photoToLoad);
				ImageLoader.this.handler.post(bd);
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * Used to display bitmap in the UI thread
	 */
	class DisplayBitmap implements Runnable {
		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		DisplayBitmap(Bitmap bitmap, PhotoToLoad photoToLoad) {
			this.bitmap = bitmap;
			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			if (ImageLoader.this.imageViewReused(this.photoToLoad)) {
				return;
			}
			this.photoToLoad.imageView.setImageBitmap(this.bitmap);

			this.photoToLoad.imageView.setScaleType(ScaleType.CENTER_CROP);
			this.photoToLoad.imageView.setAlpha(1f);
		}
	}

	private boolean imageViewReused(PhotoToLoad photoToLoad) {
		final String tag = this.imageViews.get(photoToLoad.imageView);
		// A missing entry counts the same as a different url, and the result is discarded in both
		// cases.
		if (tag == null || !tag.equals(photoToLoad.url)) {
			return true;
		}
		return false;
	}

}
