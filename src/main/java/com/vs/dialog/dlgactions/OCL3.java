/*
 * Click listener that hands the view to a callback that may throw. It sends any Throwable to a
 * separate error callback and ignores repeat clicks.
 */
package com.vs.dialog.dlgactions;

import android.os.SystemClock;
import android.view.View;

public class OCL3 implements View.OnClickListener
{
	/**
	 * Starting at 0 lets the first click through.
	 */
	private       long                lastClickTime = 0;
	private final IClick              clickListener;
	private final IError              errorListener;

	public OCL3(IError p_errorListener, IClick listener)
	{
		clickListener = listener;
		errorListener = p_errorListener;
	}

	// ignores clicks that follow the previous one within 300 ms
	@Override
	public void onClick(View v)
	{
		long now = SystemClock.elapsedRealtime();
		if ((now - lastClickTime) > 300)
		{
			// The time is stamped before the callback runs, so a click whose callback throws still
			// starts the window.
			lastClickTime = SystemClock.elapsedRealtime();
			try
			{
				clickListener.accept(v);
			}
			catch (Throwable e)
			{
				// Catches Throwable, including Errors, so nothing from the callback reaches the
				// view system.
				errorListener.accept(e);
			}
		}
	}

	@FunctionalInterface
	public interface IClick
	{
		void accept(View v) throws Exception;
	}

	@FunctionalInterface
	public interface IError
	{
		void accept(Throwable err);
	}
}
