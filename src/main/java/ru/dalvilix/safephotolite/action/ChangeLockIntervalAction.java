/*
 * Lets the user choose the lock interval. The options come as strings from
 * SavePass.get_lock_intervals, and the current value is preselected by matching its decimal text
 * against them. On OK, the chosen string is parsed back to an int and saved through SavePass.
 * Errors are logged, not thrown.
 */
package ru.dalvilix.safephotolite.action;

import com.vs.lock.SavePass;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.dialog.DlgListRadio;

public class ChangeLockIntervalAction implements Action<Object> {
	
	private static final String TAG = ChangeLockIntervalAction.class.getSimpleName();
	private TotalActivity activity;
	
	private TotalActivity getActivity() {
		return activity;
	}
	
	@Override
	public CharSequence getName() {
		return getActivity().getString(R.string.lock_interval_sec);
	}
	
	@Override
	public void performAction(Object... objects) {
		try {
			changeLockInterval();
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	public ChangeLockIntervalAction(TotalActivity activity) {
		this.activity = activity;
	}
	
	private void changeLockInterval() {
		final String[] opt = SavePass.get_lock_intervals();
		DlgListRadio dlg = new DlgListRadio();
		// Preselection works only if the text of the saved interval equals one option exactly; for
		// example, a saved 60 is looked up as "60". Whatever findPosOf returns when nothing
		// matches is passed straight to the dialog.
		dlg.show(getActivity(),
				getActivity().getString(R.string.interval_sec),
				opt,
				CollectionsUtil.findPosOf(String
						.valueOf(SavePass
								.get_lock_interval(
										getActivity())),
						opt),
				new DlgListRadio.IResult() {
					@Override
					public void onBnOkCancel(boolean bnOk, int index) {
						if (!bnOk) return;
						try {
							// Options must be plain integer text. A non-numeric entry throws
							// NumberFormatException here, which is logged, and nothing is saved.
							int val = Integer.parseInt(
									opt[index]);
							SavePass.set_lock_interval(
									getActivity(),
									val);
						} catch (Exception e) {
							L.e(TAG, e);
						}
					}
				});
	}
	
	@Override
	public int getIcon() {
		return R.drawable.lock;
	}
}
