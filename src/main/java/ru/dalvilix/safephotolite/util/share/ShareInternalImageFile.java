/*
 * Prepares cache subdirectories for files to be shared and hands files to other apps through
 * content URIs from the app's FileProvider, with read access granted on the intent. getShareDir
 * picks one of two cache subdirectories by the encrypted flag and creates it on demand, and
 * cleanShareDir empties both. The share methods send one file to a named app, send one file as
 * video, or send several files through a chooser.
 */
package ru.dalvilix.safephotolite.util.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XIO;

public class ShareInternalImageFile {
    private static final String TAG = ShareInternalImageFile.class.getSimpleName();

    /**
     * getShareDir already creates each directory, so each block deletes a directory that exists
     * and then recreates it empty.
     */
    public void cleanShareDir(Activity activity) throws Exception {
        L.d(TAG, "cleanShareDir: ");

        {
            XDir.delete(getShareDir(activity, true));
            XDir.create(getShareDir(activity, true));
        }

        {
            XDir.delete(getShareDir(activity, false));
            XDir.create(getShareDir(activity, false));
        }
    }

    /**
     * With encrypted true this gives cacheDir/share_e_images, and with false it gives
     * cacheDir/share_d_images; the directory exists before it is returned.
     */
    public File getShareDir(Activity activity, boolean encrypted) throws Exception {
        L.d(TAG, "getShareDir: ");

        final File sharedImagesDir = XIO.combine(activity.getCacheDir()
                , (encrypted ? "share_e_images" : "share_d_images"));
        XDir.create(sharedImagesDir);
        return sharedImagesDir;
    }

    public void shareFileToAppByPackageName(Activity activity, File file, String appPackageName) throws Exception {
        L.d(TAG, "shareToAppByPackageName: ");

        // getUriForFile needs the file to lie under a path configured for this authority and
        // throws IllegalArgumentException otherwise.
        Uri uri = FileProvider.getUriForFile(activity, "ru.dalvilix.safephotolite.fileprovider", file);
        Intent intent = ShareCompat.IntentBuilder.from(activity)
                .setText(activity.getString(R.string.share))
                .setType("image/*")
                .setStream(uri) // uri from FileProvider
                .getIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // show to application:
        intent = intent.setPackage(appPackageName);
        // With a package set, the intent goes straight to that app with no chooser; if nothing
        // there accepts it, startActivity throws ActivityNotFoundException.
        activity.startActivity(intent);
    }

    public void shareFile(Activity activity, File file) throws Exception {
        L.d(TAG, "getShareDir: ");

        Uri uri = FileProvider.getUriForFile(activity, "ru.dalvilix.safephotolite.fileprovider", file);
        Intent intent = ShareCompat.IntentBuilder.from(activity)
                .setText(activity.getString(R.string.share))
                .setType("video/mp4")
                .setStream(uri) // uri from FileProvider
                .getIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(intent);

    }

    public void shareFiles(Activity activity, List<File> files) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        for (File file : files) {
            imageUris.add(
                    FileProvider.getUriForFile(
                            activity, "ru.dalvilix.safephotolite.fileprovider", file)
                            );
        }

        // All URIs go in one EXTRA_STREAM list, and an empty file list still opens the chooser
        // with no streams.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*|video/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
    }

}
