/*
 * A list adapter that draws one row for each DFile in the shared X state, reading x.items on every
 * call, so it always reflects the current list. getView sets a type badge and a square thumbnail
 * sized to x.imageWidth, and wires the arrow, info and remove buttons to X's IO handlers. Folder
 * entries show a name and a file count instead.
 */
package ru.dalvilix.safephotolite.fragment.bimap2video;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.io.File;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.lazylist.ImageLoader;

public class ImageAdapter extends BaseAdapter {

    private static final String TAG = "ImageAdapter";
    private final Bitmap2VideoFragment.X x;
    private final LayoutInflater inflater;

    /**
     * Holds the fragment's X rather than a copy, so changes the fragment makes to x.items show up
     * after notifyDataSetChanged.
     */
    public ImageAdapter(Bitmap2VideoFragment.X x) throws Exception {
        this.x = x;
        this.inflater = LayoutInflater.from(x.activity);
    }

    @Override
    public int getCount() {
        return x.items.size();
    }

    @Override
    public Object getItem(int position) {
        return x.items.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        try {
            DFile fileEntry = x.items.get(position);
            ImageLoader.FileType fileType = ImageLoader.FileType.UNKNOWN;
            // The checks run in order, so a name matching video wins. GIF and static images both
            // count as IMAGE, and anything unmatched stays UNKNOWN with an empty badge.
            if (XFile.isVideo(fileEntry.getName())) {
                fileType = ImageLoader.FileType.VIDEO;
            }
            else if (XFile.isStaticImage(fileEntry.getName())) {
                fileType = ImageLoader.FileType.IMAGE;
            }
            else if (XFile.isGif(fileEntry.getName())) {
                fileType = ImageLoader.FileType.IMAGE;
            }
            else if (XFile.isAudio(fileEntry.getName())) {
                fileType = ImageLoader.FileType.AUDIO;
            }
            File file = x.activity.dfu.getFile(fileEntry);
            String path = file.getAbsolutePath();
            L.d(TAG, "path", path);

            // Rows are recycled; all visibility, sizes and click handlers are set again below so a
            // reused row doesn't keep the previous file's state.
            if (convertView == null)
                vi = inflater.inflate(R.layout.row_bitmap2video, null);
            AQuery aq = new AQuery(vi);
            ImageView imageView = aq.id(R.id.image).getImageView();
            if (fileType == ImageLoader.FileType.VIDEO) {
                aq.id(R.id.imageType).getImageView().setImageResource(R.drawable.ic_slow_motion_video_white_48dp);
            }
            else if (fileType == ImageLoader.FileType.AUDIO) {
                aq.id(R.id.imageType).getImageView().setImageResource(R.drawable.audio);
            }
            else {
                aq.id(R.id.imageType).getImageView().setImageResource(R.drawable.empty);
            }
            // Makes the thumbnail square, with both sides equal to x.imageWidth.
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            lp.height = x.imageWidth;
            lp.width = x.imageWidth;
            imageView.setLayoutParams(lp);

            if (fileEntry.isDirectory()) {
                aq.id(R.id.nameOfNotImage).gone();
                int count = fileEntry.fileCount;
                aq.id(R.id.name).text(fileEntry.getName()).visible();
                aq.id(R.id.count).text("(" + count + ")").visible();
                ThemeUtil.text_setTextSize(x.activity, aq.id(R.id.name).getTextView());
                ThemeUtil.text_setTextSizeSmall(x.activity, aq.id(R.id.count).getTextView());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setAlpha(x.selector.isSelected(position) ? 0.3f : 1f);
                imageView.setImageResource(R.drawable.rect_bg_folder);
            }
            else {
                aq.id(R.id.name).gone();
                aq.id(R.id.count).gone();
                aq.id(R.id.nameOfNotImage).gone();
                imageView.setAlpha(1f);
                // Hiding the up arrow on the first row and the down arrow on the last keeps IO's
                // swaps inside the list bounds.
                aq.id(R.id.vArrowUp).visibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                aq.id(R.id.vArrowDown).visibility(position == x.items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
                // The handlers are rebound on every call so they capture this row's current file
                // after a reorder.
                aq.id(R.id.vArrowUp).clicked((v) -> x.io.clickArrowUp(fileEntry));
                aq.id(R.id.vArrowDown).clicked((v) -> x.io.clickArrowDown(fileEntry));
                aq.id(R.id.vInfo).clicked((v) -> x.io.clickInfo(fileEntry));
                aq.id(R.id.vRemove).clicked((v) -> x.io.clickRemove(fileEntry));
                x.imageLoader.DisplayImage(path, imageView, fileType);
            }

            return vi;
        }

        catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return vi;

    }

    /**
     * Draws the Selector state for an already bound row: selected rows are dimmed to 0.3 alpha and
     * their selection overlays are shown.
     */
    public void select(int pos, View vi) {
        Log.d(TAG, "select: ");
        vi.findViewById(R.id.image).setAlpha(x.selector.isSelected(pos) ? 0.3f : 1f);
        vi.findViewById(R.id.selectionImage).setVisibility(x.selector.isSelected(pos) ? View.VISIBLE : View.GONE);
        vi.findViewById(R.id.selectionBackground).setVisibility(x.selector.isSelected(pos) ? View.VISIBLE : View.GONE);
    }

}
