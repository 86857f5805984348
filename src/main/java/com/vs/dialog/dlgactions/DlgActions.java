/*
 * Collects Act entries and dialog options through chained setters, then show builds an AlertDialog
 * whose body is a ListView fed by ListActionAdapter. Only entries whose off flag is false reach
 * the adapter, and a row click closes the dialog and runs that entry's trigger. Exceptions from a
 * trigger travel from OCL3 through the adapter callbacks to the Consumer given to the constructor.
 * The setters only take effect if they are called before show.
 */
package com.vs.dialog.dlgactions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

// ************** Create simple list actions dialog *******************
public class DlgActions
{
	private final Activity     activity;
	private final Consumer<Throwable> errorHandler;
	private final List<Act>    _actions;
	/**
	 * Created once per instance, so a second show call reuses it together with the view, button
	 * and title already set on it.
	 */
	private final AlertDialog.Builder builder;

	private       String       _title;
	private       boolean      _hideCancel;

	public DlgActions(Activity p_activity, Consumer<Throwable> p_errorHandler)
	{
		activity     = p_activity;
		errorHandler = p_errorHandler;
		_actions     = new ArrayList<>();
		builder      = new AlertDialog.Builder(activity);
	}

	public DlgActions addItem(Act p_action)
	{
		_actions.add(p_action);

		return this;
	}

	public DlgActions addItems(List<Act> p_actions)
	{
		_actions.addAll(p_actions);

		return this;
	}

	public DlgActions title(String p_title)
	{
		_title = p_title;

		return this;
	}

	public DlgActions title(int p_title_id)
	{
		_title = activity.getString(p_title_id);

		return this;
	}

	public DlgActions hideCancel(boolean p_hideCancel)
	{
		_hideCancel = p_hideCancel;

		return this;
	}

	/**
	 * Assigned in show before the dialog is displayed, so the click callback, which can only fire
	 * after that, finds it set.
	 */
	private AlertDialog dialog;

	public void show()
	{
		// With entries [A off, B], the adapter gets [B], and position 0 maps back to B through
		// this list.
		List<Act> shownActions = new ArrayList<>();
		for(Act a : _actions)
		{
			if (!a.off)
			 shownActions.add(a);
		}
		// set dialog layout
		ListView lv = new ListView(activity);

		lv.setAdapter(
		 new ListActionAdapter(activity, shownActions.toArray(new Act[shownActions.size()]), new ListActionAdapter.ListActionAdapter_Callbacks()
		 {
			 @Override
			 public void onItemClick(int position) throws Exception
			 {
				 // Closes the dialog first, so it is gone even if the trigger throws.
				 dialog.cancel();
				 // position refers to the shown (non-off) actions
				 shownActions.get(position).trigger.run();
			 }

			 @Override
			 public void error(Throwable err)
			 {
				 errorHandler.accept(err);
			 }

			 @Override
			 public void onBnCancel() {}
		 }));

		builder.setView(lv);

		if (!_hideCancel)
		 builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss());

		builder.setCancelable(true);

		// A null or empty title leaves the dialog with no title view.
		if (_title != null && !_title.equals(""))
		{
			TextView titleView = new TextView(builder.getContext());
			titleView.setText(_title);
			titleView.setTextColor(ContextCompat.getColor(builder.getContext(), android.R.color.black));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);

			builder.setCustomTitle(titleView);
			titleView.setPadding(40, 20, 20, 40);
		}

		dialog = builder.create();

		dialog.show();

		// The button exists only after show, which is why the fixed color is applied here and not
		// earlier.
		if (!_hideCancel)
		 dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#1E90FF"));
	}
}
