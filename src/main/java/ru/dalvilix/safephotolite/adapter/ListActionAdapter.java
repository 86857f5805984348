/*
 * Binds an array of Action objects to list rows, each showing the action's name and its icon
 * tinted with the theme's text color. A tap on a row's title reports that row's position to the
 * host callbacks, which decide what to run.
 */
package ru.dalvilix.safephotolite.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class ListActionAdapter extends ArrayAdapter<Action> {
	private static final String TAG = ListActionAdapter.class.getSimpleName();
	private Action[] mItems;
	/**
	 * textViewResourceId is also kept as the layout that getView inflates for each new row.
	 */
	private int mRowID;
	private LayoutInflater mInflater;
    ListActionAdapter_Callbacks host;

	public ListActionAdapter(int resource, int textViewResourceId,
			Activity activity, Action[] objects, ListActionAdapter_Callbacks host) {
		super(activity, resource, textViewResourceId, objects);
		mItems = objects;
		mRowID = textViewResourceId;
		this.host=host;
		// If this fails mInflater stays null, and a getView call with no recycled row then fails
		// inside the catch and returns null.
		try {
			mInflater = LayoutInflater.from(activity);
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		try {
			if (view == null) {
				view = mInflater.inflate(mRowID, null);
			}
			Action item = mItems[position];
			
			TextView title = view
					.findViewById(R.id.lir_title);
			// The position goes into the tag so the shared listener reads it from the clicked
			// view; recycled rows are tagged again on each bind.
			title.setTag(position);
			title.setText(item.getName());
			title.setOnClickListener(new OCL() {
				@Override
				public void onC(View v) {
					host.onItemClick((Integer)v.getTag());
				}
			});
			ImageView imageViewMark = view.findViewById(R.id.lir_mark);
			
			// An icon id of 0 means the action has none, so a blank drawable is shown instead.
			imageViewMark.setImageResource(item.getIcon()==0?R.drawable.empty:item.getIcon());
			// tint the icon with the theme's text color
			int[] attr = { R.attr.myColorText };
			TypedValue typedValue = new TypedValue();
			// Reads myColorText from the context's theme, with white as the default if it is
			// absent.
			TypedArray typedArray = getContext().obtainStyledAttributes(typedValue.data, attr);
			int color = typedArray.getColor(0, Color.WHITE);
			// The TypedArray must be recycled once its value is read.
			typedArray.recycle();
			
			ThemeUtil.setImageViewColor(getContext(), imageViewMark, color);

		} catch (Exception e) {
			L.e(TAG, e);
		}
		return view;
	}
	/**
	 * Only onItemClick is called from this adapter; onBnCancel is for the host's own cancel
	 * button.
	 */
	public interface ListActionAdapter_Callbacks {
        void onItemClick(int position);
        void onBnCancel();
    }
}
