/*
 * Adapts AsyncActionZ to callbacks passed in: the background work, the success step, the failure
 * handler and the display name.
 */
package ru.dalvilix.safephotolite.util.action;

import android.content.Context;

public class AsyncActionZZ extends AsyncActionZ{

	private IAction longTask;
	private IAction success;
	private String name;
	private IFail fail;

	public AsyncActionZZ(Context context, DialogProgressStyle dialogProgressStyle, String name,IAction longTask, IAction success, IFail fail) {
		super(context, dialogProgressStyle);
		this.longTask = longTask;
		this.success = success;
		this.fail = fail;
		this.name = name;
	}

	@Override
	protected void longTask() throws Exception {
		longTask.run();
	}

	@Override
	protected void success() throws Exception {
		success.run();
	}

	/**
	 * Replaces the wrapping rethrow in the base class, so the handler gets the original exception
	 * from longTask() and the base class logs only what the handler itself throws.
	 */
	@Override
	protected void fail(Exception e) throws Exception {
		fail.fail(e);
	}

	@Override
	public CharSequence getName() {
		return name;
	}

	public interface IAction{
		void run() throws Exception;
	}
	
	public interface IFail{
		void fail(Throwable e) throws Exception;
	}
}
