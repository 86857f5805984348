/*
 * Describes one entry of the action list dialog: its label, an optional icon resource, the
 * callback to run and an off flag; the shorter constructors set the icon to 0 and off to false.
 */
package com.vs.dialog.dlgactions;

public class Act
{
	public CharSequence name;
	/**
	 * Zero means no icon, and ListActionAdapter then shows its empty drawable.
	 */
	public int          icon;
		IRunnable	        trigger;
	/**
	 * Entries with this set to true are left out when DlgActions.show builds the list.
	 */
	public boolean          off;

	public Act(CharSequence p_name, int p_icon, IRunnable p_action, boolean p_off)
	{
		name    = p_name;
		icon    = p_icon;
		trigger = p_action;
		off     = p_off;
	}

	public Act(CharSequence p_name, int p_icon, IRunnable p_action)
	{
		this(p_name, p_icon, p_action, false);
	}

	public Act(CharSequence p_name, IRunnable p_action, boolean p_off)
	{
		this(p_name, 0, p_action, p_off);
	}

	public Act(CharSequence p_name, IRunnable p_action)
	{
		this(p_name, 0, p_action, false);
	}

	public interface IRunnable
	{
		/**
		 * Any exception thrown here reaches the dialog's error handler by way of OCL3.
		 */
		void run() throws Exception;
	}
}
