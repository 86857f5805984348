/*
 * Action that opens a list dialog of the names of the actions a subclass returns, then runs the
 * one the user picks. The dialog can be cancelled and also has a Cancel button.
 */
package ru.dalvilix.safephotolite.util.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class BaseShowMenuAction implements Action{

	protected Context context;
	private String title;

	protected BaseShowMenuAction(Context ctx,String title){
		this.context = ctx;
		this.title = title;
	}

	@Override
	public CharSequence getName(){
		return title;
	}

	/**
	 * Called on every performAction(); position i in the dialog maps to element i, so the array
	 * order is the menu order.
	 */
	protected abstract Action[] getActions();

	@Override
	public int getIcon(){
		return -1;
	}

	@Override
	public void performAction(Object... params){
		final Action[] actions = getActions();
		int len=actions.length;
		CharSequence[] names = new CharSequence[len];
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);	
		for(int i=0;i<len;i++){
			Action action = actions[i];
			names[i]=action.getName();
		}
		builder.setItems(names, new DialogInterface.OnClickListener (){
			public void onClick(DialogInterface dialog,int id){
				// Closes the menu before starting the chosen action, which runs with no
				// parameters.
				dialog.cancel();
				actions[id].performAction();
			}
		}).setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		}).setCancelable(true);
		// With a null title, the dialog is shown without a title.
		if(this.title!=null)
			builder.setTitle(title);
		AlertDialog dlg=builder.create();
		dlg.show();
		
	}
	
}
