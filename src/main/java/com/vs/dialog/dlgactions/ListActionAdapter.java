/*
 * Adapts an Act array to list rows. Each row shows the entry's name and icon, and a click on the
 * name goes through OCL3 to the host callbacks. The positions it reports are indexes into the
 * array it was given.
 */
package com.vs.dialog.dlgactions;

import android.app.Activity;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vs.dialog.R;

class ListActionAdapter extends ArrayAdapter<Act>
{
	private final LayoutInflater            _inflater;
	private final Act[]                     _items;
	private final ListActionAdapter_Callbacks _host;

	ListActionAdapter(Activity activity, Act[] items, ListActionAdapter_Callbacks host)
	{
		// getView is overridden and inflates dialog_actions_row itself, so this layout is not used
		// for the rows it returns.
		super(activity, R.layout.dialog_actions, items);

		_items    = items;
		_host     = host;
		_inflater = LayoutInflater.from(activity);
	}

	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull ViewGroup parent)
	{
		View v = convertView;

		// A recycled row is reused as is, and the text, tag, listener and icon are all set again
		// below, so nothing carries over from its earlier position.
		if (v == null)
		 v = _inflater.inflate(R.layout.dialog_actions_row, null);

		Act item = _items[position];

		TextView txt_title = v.findViewById(R.id.lir_title);
		// The position goes into the tag and is read back on click, so a recycled row reports its
		// current position.
		txt_title.setTag(position);
		txt_title.setText(item.name);
		// OCL3 drops rapid repeat clicks and sends any exception from onItemClick to the host's
		// error callback.
		txt_title.setOnClickListener(new OCL3(_host::error, p_view->{
			int p_position = (int)p_view.getTag();
			_host.onItemClick(p_position);
		}));

		ImageView lir_mark = v.findViewById(R.id.lir_mark);
		// Entries with icon 0 get the empty drawable.
		lir_mark.setImageResource(item.icon != 0 ? item.icon : R.drawable.empty);
		// Tints whatever drawable was set with a fixed color.
		setColorFilter(lir_mark.getDrawable(), Color.parseColor("#cc000000"));

		return v;
	}

	/**
	 * On Q and later this uses BlendModeColorFilter, and before Q the PorterDuff overload. Both
	 * use SRC_IN, which keeps the drawable's shape and replaces its colors.
	 */
	private static void setColorFilter(Drawable drawable, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
		} else {
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	public interface ListActionAdapter_Callbacks
	{
		void	onItemClick(int position) throws Exception;
		/**
		 * This adapter never calls it.
		 */
		void	onBnCancel();
		void	error(Throwable err);
	}
}
