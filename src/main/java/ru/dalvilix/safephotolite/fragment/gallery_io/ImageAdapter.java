/*
 * Binds gallery grid cells from the shared IOFragment.X state: the items, the selection, the cell
 * width, the file helper and the image loader. For each position, getView classifies the file by
 * its name and sets a type badge. It sizes the thumbnail square to state.imageWidth. It then draws
 * either a folder tile with the item's name and file count, or hands the file's path to the loader
 * for a thumbnail. Selection shows as a dimmed thumbnail plus two overlay views. select repeats
 * only that part on a row that is already bound.
 */
package ru.dalvilix.safephotolite.fragment.gallery_io;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.lazylist.ImageLoader;

public class ImageAdapter extends BaseAdapter {
    private static final String TAG = "ImageAdapter";
    private final LayoutInflater inflater;
    /**
     * The state is read on every call rather than copied, so rows follow the current items and
     * selection.
     */
    private final IOFragment.X state;

    public ImageAdapter(IOFragment.X state) throws Exception {
        this.state = state;
        this.inflater = LayoutInflater.from(state.activity);

        L.d(TAG, "x.imageWidth", state.imageWidth);
    }

    public int getCount() {
        return state.items.size();
    }

    public Object getItem(int position) {
        return state.items.get(position);
    }

    public long getItemId(int i) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        try {
            DFile item = state.items.get(position);
            // UNKNOWN is kept when no check matches. The checks run in order, so a name that
            // counts as video never reaches the image test. GIFs are treated as images.
            ImageLoader.FileType fileType = ImageLoader.FileType.UNKNOWN;

            if (XFile.isVideo(item.getName())) {
                fileType = ImageLoader.FileType.VIDEO;
            } else if (XFile.isStaticImage(item.getName()) || XFile.isGif(item.getName())) {
                fileType = ImageLoader.FileType.IMAGE;
            } else if (XFile.isAudio(item.getName())) {
                fileType = ImageLoader.FileType.AUDIO;
            }

            // Any exception during binding is logged by the catch below. The view is then returned
            // as far as it got, which is convertView if nothing was inflated yet.
            final String path = state.dFileUtil.getFile(item).getAbsolutePath();
            L.d(TAG, "path", path);


            // A recycled row still holds the previous item's look, so every part that differs
            // between items is set again below.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.row_gallery_io_full3, null);
            }

            AQuery aq = new AQuery(vi);
            ImageView imageView = aq.id(R.id.image).getImageView();

            // Image and unknown files get the empty badge, which clears a video or audio badge
            // left on a recycled row.
            if (fileType == ImageLoader.FileType.VIDEO) {
                aq.id(R.id.imageType).getImageView().setImageResource(R.drawable.ic_slow_motion_video_white_48dp);
            } else if (fileType == ImageLoader.FileType.AUDIO) {
                aq.id(R.id.imageType).getImageView().setImageResource(R.drawable.audio);
            } else {
                aq.id(R.id.imageType).getImageView().setImageResource(R.drawable.empty);
            }

            // Both sides are set to imageWidth, so a width of 300 gives a 300 x 300 thumbnail
            // whatever the layout declares.
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = state.imageWidth;
            layoutParams.height = state.imageWidth;
            imageView.setLayoutParams(layoutParams);
            // Folders get a fixed tile, their name, and a count such as "(12)" taken from
            // item.fileCount. No thumbnail is loaded for them.
            if (item.isDirectory()) {
                L.d(TAG, "isDirectory");

                aq.id(R.id.nameOfNotImage).gone();
                Log.d(TAG, "getView: 1");

                int fileCount = item.fileCount;
                Log.d(TAG, "getView: 2");

                aq.id(R.id.name).text(item.getName()).visible();
                aq.id(R.id.count).text("(" + fileCount + ")").visible();
                Log.d(TAG, "getView: 3");

                ThemeUtil.text_setTextSize(state.activity, aq.id(R.id.name).getTextView());
                ThemeUtil.text_setTextSizeSmall(state.activity, aq.id(R.id.count).getTextView());
                Log.d(TAG, "getView: 4");

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Selected items are dimmed to 0.3. Unselected ones are reset to full opacity
                // because rows are recycled.
                imageView.setAlpha(state.selector.isSelected(position) ? 0.3f : 1f);
                Log.d(TAG, "getView: 5");
                imageView.setImageResource(R.drawable.rect_bg_folder);

                Log.d(TAG, "getView: 6");

            } else {

                // Files hide the folder labels and instead show their name without its extension,
                // drawn in the theme's background color.
                aq.id(R.id.name).gone();
                aq.id(R.id.count).gone();
                aq.id(R.id.nameOfNotImage).visible().text(XFile.getFileNameWithoutExtension(item.getName())).textColor(ThemeUtil.getBackgroundColor(state.activity));

                imageView.setAlpha(state.selector.isSelected(position) ? 0.3f : 1f);

                // Loading is delegated to state.manager together with the computed file type.
                state.manager.DisplayImage(path, imageView, fileType);
            }
            // The overlays use the same selection test as the alpha above.
            aq.id(R.id.selectionImage).visibility(state.selector.isSelected(position) ? View.VISIBLE : View.GONE);
            aq.id(R.id.selectionBackground).visibility(state.selector.isSelected(position) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return vi;
    }

    /**
     * Reapplies only the selection look on an already bound row, using the same rules as getView.
     * vi must be a row of this adapter's layout, because its views are found by the same ids.
     */
    public void select(int position, View vi) {

        Log.d(TAG, "select: ");
        vi.findViewById(R.id.image).setAlpha(state.selector.isSelected(position) ? 0.3f : 1f);

        vi.findViewById(R.id.selectionImage).setVisibility(state.selector.isSelected(position) ? View.VISIBLE : View.GONE);
        vi.findViewById(R.id.selectionBackground).setVisibility(state.selector.isSelected(position) ? View.VISIBLE : View.GONE);
    }
}
