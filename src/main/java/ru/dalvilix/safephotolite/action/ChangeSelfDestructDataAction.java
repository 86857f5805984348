/*
 * Edits the self-destruct settings. The dialog is created with a result callback, filled with four
 * current values from AppPrefs, then shown. On OK, the callback copies the four values back into
 * AppPrefs. It closes the dialog on both OK and cancel.
 */
package ru.dalvilix.safephotolite.action;

import ru.dalvilix.safephotolite.AppPrefs;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.dialog.DlgSelfDestruct;

public class ChangeSelfDestructDataAction implements Action<Object> {
	
	private static final String TAG = ChangeSelfDestructDataAction.class.getSimpleName();
	private TotalActivity activity;
	/**
	 * Kept as a field because the callback is created before this assignment completes. The
	 * callback later reads the dialog's values through this field when a button is pressed.
	 */
	private DlgSelfDestruct dsd;
	/**
	 * Created once in the constructor and shared by the loading step and the saving callback.
	 */
	private AppPrefs appPrefs;
	
	private TotalActivity getActivity() {
		return activity;
	}
	
	@Override
	public CharSequence getName() {
		return getActivity().getString(R.string.self_destruct);
	}
	
	@Override
	public void performAction(Object... objects) {
		try {
			changeSelfDestructData();
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	public ChangeSelfDestructDataAction(TotalActivity activity) {
		this.activity = activity;
		appPrefs = new AppPrefs(getActivity());
	}
	
	private void changeSelfDestructData() {
		try {
			dsd = new DlgSelfDestruct(getActivity(),
					new DlgSelfDestruct.IResult() {
						@Override
						public void onBnOkCancelClick(boolean bnOk) {
							try {
								// Cancel skips saving but still closes the dialog. If a setter
								// throws, the remaining values are not saved and close is skipped,
								// and the error is logged.
								if (bnOk) {
									appPrefs.set_self_destruct_n_guess_before_warn(
											dsd.get_n_guess_before_warn());
									appPrefs.set_self_destruct_max_guess(
											dsd.get_max_guess());
									appPrefs.set_self_destruct_warn_show(
											dsd.get_warn_show());
									appPrefs.set_self_destruct_enable(
											dsd.get_self_destruct_enable());
								}
								dsd.close();
							} catch (Exception e) {
								L.e(TAG, e);
							}
						}
					});
			// The values are set after construction and before show, so the dialog opens showing
			// the saved settings.
			dsd.set_n_guess_before_warn(
					appPrefs.get_self_destruct_n_guess_before_warn());
			dsd.set_max_guess(
					appPrefs.get_self_destruct_max_guess());
			dsd.set_warn_show(
					appPrefs.get_self_destruct_warn_show());
			dsd.set_self_destruct_enable(
					appPrefs.get_self_destruct_enable());
			dsd.show();
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	@Override
	public int getIcon() {
		return R.drawable.settings;
	}
}
