/*
 * Holds the mutable state of one import screen, shared by the fragment, the adapters, Disk and the
 * loader so they all read the same items, selector and grid. ImportPlainFragment.update creates a
 * new instance each time it runs and fills its fields in order.
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.io.File;
import java.util.List;

import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.image.VideoInfo;

public class X {
    public Disk io;
    public GridView gridView;
    public Bitmap stabFile;
    public Bitmap stabDir;
    public TotalActivity activity;
    /**
     * Screen width divided by the column count, 3 in portrait and 5 in landscape.
     */
    public int imageWidth;

    public boolean idle;
    public File cacheDir;
    public int cachedFilesLimit;
    public int mFirstVisibleItem;
    public int mVisibleItemCount;
    public BaseAdapter adapter;
    public DelayLoader2 loader;
    public String pass;
    public Selector selector;
    public float rowTitleFontSize;
    public DFileUtil dFileUtil;
    public ImportPlainFragment fragment;
    public DelayLoader2_Callback callback;
    /**
     * The reload callback replaces this list whole, so readers should fetch x.items each time
     * instead of keeping the reference.
     */
    public List<VideoInfo> items;

    public String noItemsMessage;


    /**
     * reInitItems is implemented in update by a lambda that reloads the device media, sorts it and
     * clears the selection.
     */
    public interface DelayLoader2_Callback {
        void reInitItems() throws Exception;
    }
}
