/*
 * Binds each entry of the shared item list to a grid cell, draws its image through Picasso's
 * default instance, and dims the cells that are selected. The list and the selection come from the
 * X object passed in, and are read on every call. So the fragment must fill both before the grid
 * asks for views, and must call notifyDataSetChanged after the selection changes.
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;

public class ImageAdapter extends BaseAdapter {
    private final static String TAG = "ImageAdapter";

    X x;
    LayoutInflater inflater;

    public ImageAdapter(X x) {
        this.x = x;
        inflater = LayoutInflater.from(x.activity);
    }

    public int getCount() {
        return x.items.size();
    }

    public Object getItem(int position) {
        return x.items.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // A recycled view comes back with the values from its last position, so every property
            // below is set on each call, including resetting alpha to 1 for unselected cells.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_gallery, null);
            }
            ImageView imageView = convertView.findViewById(R.id.image);
            // Selected cells drop to 30% opacity. The check overlay below reads the same flag, so
            // the two stay in step.
            imageView.setAlpha(x.selector.isSelected(position) ? 0.3f : 1);
            Picasso.get()
                    .load(x.items.get(position).uri)
                    .placeholder(R.drawable.unknown_s)
                    .fit().centerCrop()
                    .into(imageView);

            convertView.findViewById(R.id.selection).setVisibility(x.selector.isSelected(position) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // A failure while binding is only logged, and the view is returned as far as it got.
            L.e(TAG, e);
        }

        return convertView;
    }


}
