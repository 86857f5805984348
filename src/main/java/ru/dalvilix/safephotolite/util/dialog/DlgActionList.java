/*
 * Shows a list of Action items in an AlertDialog that is built once in the constructor and
 * displayed by show(). The ListActionAdapter reports row taps back through onItemClick, which runs
 * the tapped action and then cancels the dialog. The cancel button only dismisses the dialog.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.adapter.ListActionAdapter;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.action.Action;

public class DlgActionList implements ListActionAdapter.ListActionAdapter_Callbacks {
	private Activity context;
	private AlertDialog d;
	private Action[] items;

	public DlgActionList(Activity context, String title, Action[] items) {
		this.context = context;
		this.items = items;
		ListView list = new ListView(context);
		list.setAdapter(new ListActionAdapter(R.layout.dlg_list_action, R.layout.row_action, this.context, items, this));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(list);

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);

		if (!StringUtil.isNullOrEmpty(title))
			builder.setTitle(title);

		d = builder.create();
	}

	@Override
	public void onItemClick(int position) {
		// The position indexes the same array that was handed to the adapter, so row n runs
		// items[n].
		items[position].performAction();
		d.cancel();
	}

	public void show() {
		d.show();
		// AlertDialog creates its buttons only when it is first shown, so the colour has to be
		// applied after show().
		d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor(d.getContext()));
	}

	@Override
	public void onBnCancel() {
	}
}
