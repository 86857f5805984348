package ru.dalvilix.safephotolite.util.image;

import android.net.Uri;

/**
 * One media item on the device: content uri, display name, size in bytes, last change in ms.
 */
public class VideoInfo {
    public final Uri uri;
    public final String name;
    public final long size;
    public final long date;

    public VideoInfo(Uri uri, String name, long size, long date) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.date = date;
    }
}
