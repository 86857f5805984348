/*
 * Runs a subclass's longTask() on an AsyncTask background thread while an optional progress dialog
 * is shown. On the UI thread it then dismisses the dialog and calls either success() or fail().
 * performAction() creates the dialog before it starts the task, so progress reported from
 * longTask() through setProgress() finds an existing dialog. The exception field carries a
 * background failure over to onPostExecute.
 */
package ru.dalvilix.safephotolite.util.action;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;

public abstract class AsyncActionZ implements Action{

	private static final String TAG = AsyncActionZ.class.getSimpleName();
	/**
	 * NOT_SHOW yields no dialog, INDETERMINATE gives a spinner, and NOT_INDETERMINATE gives a
	 * horizontal bar that follows setProgress().
	 */
	public enum DialogProgressStyle{NOT_SHOW, INDETERMINATE, NOT_INDETERMINATE}
	/**
	 * Always false, so neither dialog style can be dismissed with the back key.
	 */
	public final boolean cancelable=false;
	public ProgressDialog progressDialog;
	private DialogProgressStyle dialogProgressStyle;
	/**
	 * When false, performAction() skips the dialog, and progress updates are dropped while
	 * progressDialog is null.
	 */
	public boolean showDialog=true;
	public Context context;
	/**
	 * Replaced by each performAction() call; setProgress() dereferences it, so it works only after
	 * performAction() has run.
	 */
	public Impl asyncTask;
	private String name;
	/**
	 * Written on the background thread and read in onPostExecute; null means longTask() finished
	 * without throwing.
	 */
	private Exception exception;
	/**
	 * Message that the default fail() uses to wrap the cause, built from getName() at
	 * construction.
	 */
	private String detailMessage = "";

	public AsyncActionZ(Context context,DialogProgressStyle dialogProgressStyle){
		this.context = context;
		this.dialogProgressStyle = dialogProgressStyle;
		name = context.getString(R.string.action);
		detailMessage = getName() + " " + context.getString(R.string.fail);
	}
	
	/**
	 * The default rethrows the cause wrapped with detailMessage; onPostExecute catches that and
	 * only logs it, so reacting beyond a log entry means overriding this.
	 */
	protected void fail(Exception e) throws Exception{
		throw new Exception(detailMessage,e);
	}
	
	/**
	 * Task bound to the enclosing action; its callbacks read and write the outer progressDialog
	 * and exception fields.
	 */
	public class Impl extends AsyncTask<Void, Integer, Void>{
		
		
		/**
		 * Packs both numbers into one publishProgress call, so onProgressUpdate reads values[0] as
		 * progress and values[1] as max.
		 */
		public void setProgress(int progress,int max){
			publishProgress(progress, max);
		}

		@Override
		protected Void doInBackground(Void... params){
			// Reset first so that a failure from an earlier run of this action is not reported for
			// this one.
			exception = null;
			try{
				AsyncActionZ.this.longTask();
			}catch(Exception e){
				// The exception is kept rather than thrown, so it is handled on the UI thread
				// after the dialog closes.
				exception = e;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values){
			if(progressDialog != null){
				// Max changes only when it differs; for example, setProgress(3, 10) on a dialog
				// with max 100 sets max to 10 and then progress to 3, which fills 30% of the bar.
				int max = progressDialog.getMax();
				int newMax = values[1];
				if(max != newMax){
					progressDialog.setMax(newMax);
				}
				progressDialog.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result){
			// Dismiss errors are swallowed so that the result callbacks still run.
			try{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}catch(Exception ex){}
			try{
				// Exactly one of success() or fail() runs; anything either one throws, including
				// the default fail()'s wrapped exception, is only logged.
				if(exception == null){
					success();
				}else{
					fail(exception);
				}
			}catch(Exception e){
				L.e(TAG, e);
			}
		}
	}

	/**
	 * Runs on the background thread, so it must not touch views; it may report progress through
	 * setProgress().
	 */
	protected abstract void longTask() throws Exception;

	/**
	 * Runs on the UI thread after the dialog is dismissed, and only when longTask() did not throw.
	 */
	protected abstract void success() throws Exception;

	/**
	 * Meant to be called from longTask(); the values travel through the running task to the UI
	 * thread.
	 */
	public void setProgress(int progress,int max){
		asyncTask.setProgress(progress, max);
	}

	/**
	 * Builds, shows and stores the dialog for the given style, and returns null for NOT_SHOW.
	 */
	protected ProgressDialog onCreateDialog(DialogProgressStyle dialogProgressStyle){
		switch(dialogProgressStyle){
			case INDETERMINATE:
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getName() + "...");
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
				return progressDialog;
			case NOT_INDETERMINATE:
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getName() + "...");
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
				return progressDialog;
		}
		return null;
	}

	@Override
	public void performAction(Object... parameters){
		try{
			if(showDialog){
				progressDialog=onCreateDialog(dialogProgressStyle);
			}
			asyncTask = new Impl();
			asyncTask.execute();
		}catch(Exception e){
			Log.d(TAG, "performAction: "+e.toString());
			try{
				fail(e);
			}catch(Exception ee){
				Log.d(TAG, "performAction: fail(e): "+e.toString());
			}
		}
	}

	@Override
	public int getIcon(){
		return 0;
	}

	@Override
	public CharSequence getName(){
		return name;
	}

}
