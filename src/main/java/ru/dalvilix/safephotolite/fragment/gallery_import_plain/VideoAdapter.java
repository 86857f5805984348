/*
 * Binds the shared item list to grid cells like the image adapter, but loads through its own
 * Picasso instance that has a VideoRequestHandler added. Items whose URI scheme is "video" are
 * then drawn as video thumbnails, while other URIs fall to Picasso's built-in handlers. Selection
 * state is read from X on each call, and the fragment triggers redraws with notifyDataSetChanged.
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

public class VideoAdapter extends BaseAdapter {
    private final static String TAG = "VideoAdapter";

    X x;
    LayoutInflater inflater;

    VideoRequestHandler videoRequestHandler;

    Picasso picassoInstance;

    public VideoAdapter(X x) {
        this.x = x;
        inflater = LayoutInflater.from(x.activity);

        videoRequestHandler = new VideoRequestHandler();

        // Built on the application context rather than the activity, once per adapter, and used
        // for every cell this adapter draws.
        picassoInstance = new Picasso.Builder(x.activity.getApplicationContext())
                .addRequestHandler(videoRequestHandler)
                .build();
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
            // Recycled views keep their old values, so alpha, image and overlay are all set again
            // below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_gallery, null);
            }
            ImageView imageView = convertView.findViewById(R.id.image);
            // Selected cells are dimmed to 30%, matching the overlay shown below.
            imageView.setAlpha(x.selector.isSelected(position) ? 0.3f : 1f);
            picassoInstance
                    .load(x.items.get(position).uri)
                    .placeholder(R.drawable.unknown_s)
                    .fit().centerCrop()
                    .into(imageView);

            convertView.findViewById(R.id.selection).setVisibility(x.selector.isSelected(position) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            L.e(TAG, e);
        }


        return convertView;
    }


}
