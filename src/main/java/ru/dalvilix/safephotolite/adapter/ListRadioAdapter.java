/*
 * Drives a single-choice list whose labels come from the callbacks each time they are needed. The
 * row whose position equals the selection given at construction shows a checked radio button. A
 * tap anywhere on a row reports its position back through the same callbacks.
 */
package ru.dalvilix.safephotolite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class ListRadioAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = ListRadioAdapter.class.getSimpleName();

	/**
	 * Set only in the constructor and compared on every bind; for example, with 2 only the third
	 * row is checked, and with -1 none is.
	 */
	private int mSelection;

	private Callbacks_ListRadioAdapter mCallbacks;
	private Context mContext;

	public ListRadioAdapter(Context context,
			int initialSelection, 
			Callbacks_ListRadioAdapter mCallbacks) {
		mContext = context;
		mSelection = initialSelection;
		this.mCallbacks=mCallbacks;
	}

	public interface Callbacks_ListRadioAdapter {
		void onItemClick(int position);
		String[] getItems();
	}
	@Override
	public int getCount() {
		// The count comes straight from getItems, so a changed array shows up the next time the
		// list asks for it.
		return mCallbacks.getItems().length;
	}

	@Override
	public Object getItem(int position) {
		return mCallbacks.getItems()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.row_radio, null);

		}
		RadioButton radio = v.findViewById(R.id.radio);
		TextView text = v.findViewById(R.id.text);
		
		// One listener is shared by the radio, the label and the row, so a tap on any of them
		// reports the same position.
		OCL clickListener = new OCL() {
			@Override
			public void onC(View view) {
				mCallbacks.onItemClick(position);
			}
		};
		boolean checked = position == mSelection;
		radio.setChecked(checked);
		text.setText(mCallbacks.getItems()[position]);
		radio.setOnClickListener(clickListener);
		text.setOnClickListener(clickListener);
		v.setOnClickListener(clickListener);
		return v;
	}
}
