/*
 * Binds gallery rows from the shared IOFragment.X state. Each item's on-disk file is loaded into
 * its image view through a Picasso instance built with an added VideoRequestHandler. getView
 * inflates or reuses a row, applies the selection look through select, and then starts a Picasso
 * load that fits and center-crops the file, showing a placeholder in the meantime.
 * CropSquareTransformation is a square-crop transformation that can be passed to Picasso requests.
 */
package ru.dalvilix.safephotolite.fragment.gallery_io;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.fragment.gallery_import_plain.VideoRequestHandler;

public class MediaAdapter extends BaseAdapter {
    private static final String TAG = "MediaAdapter";
    private final LayoutInflater inflater;
    VideoRequestHandler videoRequestHandler;
    Picasso picassoInstance;
    private final IOFragment.X state;

    public MediaAdapter(IOFragment.X state) throws Exception {
        this.state = state;
        this.inflater = LayoutInflater.from(state.activity);
        videoRequestHandler = new VideoRequestHandler();
        // One Picasso instance is built per adapter on the application context. The extra handler
        // is added to its chain of request handlers.
        picassoInstance = new Picasso.Builder(state.activity.getApplicationContext()).addRequestHandler(videoRequestHandler).build();
    }

    public int getCount() {
        return state.items.size();
    }

    public Object getItem(int position) {
        return state.items.get(position);
    }

    public long getItemId(int i) {
        // All rows report id 0.
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            // Recycled rows keep their old state, so the alpha and the selection markers are
            // reapplied on every bind.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.row_gallery_io_full3, null);
            }

            DFile item = state.items.get(position);
            String absolutePath = state.dFileUtil.getFile(item).getAbsolutePath();
            Log.d("XXX", absolutePath);
            ImageView image = vi.findViewById(R.id.image);
            // The selection look is applied before the load starts, so the placeholder is dimmed
            // too.
            select(position, vi);

            // fit decodes to the image view's measured size and centerCrop fills it. Picasso drops
            // any earlier request on this recycled image view.
            picassoInstance.load(absolutePath).placeholder(R.drawable.unknown_s).fit().centerCrop().into(image);

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return vi;
    }

    public void select(int position, View vi) {

        vi.findViewById(R.id.image).setAlpha(state.selector.isSelected(position) ? 0.3f : 1f);

        vi.findViewById(R.id.selectionImage).setVisibility(state.selector.isSelected(position) ? View.VISIBLE : View.GONE);
        vi.findViewById(R.id.selectionBackground).setVisibility(state.selector.isSelected(position) ? View.VISIBLE : View.GONE);
    }


    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Cuts a square whose side is the shorter dimension. For example, 400 x 300 gives a
            // side of 300, a left offset of (400-300)/4 = 25, and a top offset of 0.
            int size = Math.min(source.getWidth(), source.getHeight());

            Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - size) / 4, (source.getHeight() - size) / 4, size, size);
            // createBitmap can hand back the source itself. The source is recycled only when a
            // different bitmap was made, so the returned bitmap stays usable.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso uses this key to tell transformed results apart in its cache.
            return "square()";
        }
    }
}
