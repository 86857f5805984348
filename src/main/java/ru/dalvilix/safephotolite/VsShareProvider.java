/*
 * Exposes files from the app's cache directory to other apps as read-only descriptors.
 * getShareFile gives a writer the share.jpeg path under the cache, and openFile serves reads. The
 * other provider operations return 0, null or false and touch no data.
 */
package ru.dalvilix.safephotolite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XIO;

public class VsShareProvider extends ContentProvider {
	
	private static final String TAG = VsShareProvider.class.getSimpleName();
	
	/**
	 * Creates the share_x_images folder under the cache directory before returning the path of
	 * share.jpeg inside it, so a caller can write there without making the folder. Any failure
	 * from XDir or XIO propagates as Exception.
	 */
	public static File getShareFile(Context context) throws Exception {
		XDir.create(XIO.combine(context.getCacheDir(),
				"share_x_images"));
		return XIO.combine(context.getCacheDir(),
				"share_x_images",
				"share.jpeg");
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the last path segment of the URI is joined to the cache directory, so any folders
		// earlier in the URI path are dropped.
		String privateFile = getContext().getCacheDir() + "/" + uri.getLastPathSegment();
		L.d(TAG, "privateFile: " + privateFile);
		File file = new File(privateFile);
		// only files inside the cache directory may be opened
		try {
			// Canonical paths resolve '..' and links before the comparison. The trailing separator
			// makes the prefix test accept only paths inside the cache directory, not a sibling
			// folder whose name merely begins the same way.
			String cacheDir = getContext().getCacheDir().getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(cacheDir)) {
				throw new FileNotFoundException(privateFile);
			}
		} catch (IOException e) {
			// If either canonical path cannot be resolved, it is reported as
			// FileNotFoundException, just like a path outside the cache.
			throw new FileNotFoundException(privateFile);
		}
		// The mode argument is ignored, so the file is always opened read-only.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public boolean onCreate() {
		return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	                    String sortOrder) {
		return null;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
}
