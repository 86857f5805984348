/*
 * Lets Picasso turn a URI with scheme "video" into a bitmap by treating the URI path as a file
 * path and asking ThumbnailUtils for a MINI_KIND frame. The result is reported to Picasso as
 * loaded from disk.
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoRequestHandler extends RequestHandler {

    public static String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        // The match is case-sensitive, and a URI without a scheme is not claimed.
        String scheme = data.uri.getScheme();
        return (SCHEME_VIDEO.equals(scheme));
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {

        // createVideoThumbnail returns null when the file cannot be decoded.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), Thumbnails.MINI_KIND);

        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
