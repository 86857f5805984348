/*
 * A grid adapter that draws every entry in x.items with the same audio icon. It dims the icon to
 * 0.3 alpha and shows the selection mark when x.selector reports that position as selected.
 * getCount and getItem read x.items directly, so the grid reflects whatever list is current when
 * notifyDataSetChanged runs.
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;

public class AudioAdapter extends BaseAdapter {

	X x;
	LayoutInflater inflater;
	private static final String TAG = "AudioAdapter";

	public AudioAdapter(X importState) {
		x = importState;
		inflater = LayoutInflater.from(x.activity);
	}

	@Override
	public int getCount() {
		return x.items.size();
	}

	@Override
	public Object getItem(int i) {
		return x.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		try {
			ImageView view = null;
			// A row is inflated only when the grid offers no recycled view. A recycled row has its
			// alpha, icon and selection mark set again below, so the state of its previous
			// position does not carry over.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.row_gallery, null);
			}

			view = vi.findViewById(R.id.image);
			view.setAlpha(x.selector.isSelected(position) ? 0.3f : 1f);

			view.setImageResource(R.drawable.audio);

			ImageView iv = vi.findViewById(R.id.selection);
			iv.setVisibility(x.selector.isSelected(position) ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			L.e(TAG, e);
		}
		return vi;
	}

}
