/*
 * A menu action for choosing the IO font size. performAction opens a radio-list dialog of three
 * size labels with the saved index preselected. On OK, the chosen index goes to AppPrefs and the
 * IOFragment is refreshed if the activity has one. Errors are logged, not thrown.
 */
package ru.dalvilix.safephotolite.action;

import ru.dalvilix.safephotolite.AppPrefs;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.dialog.DlgListRadio;

public class ChangeIOFontSizeAction implements Action<Object> {
	
	private static final String TAG = ChangeIOFontSizeAction.class.getSimpleName();
	private TotalActivity activity;
	
	private TotalActivity getActivity() {
		return activity;
	}
	
	@Override
	public CharSequence getName() {
		return getActivity().getString(R.string.font_size);
	}
	
	@Override
	public void performAction(Object... objects) {
		try {
			changeIOFontSize();
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	public ChangeIOFontSizeAction(TotalActivity activity) {
		this.activity = activity;
	}
	
	private void changeIOFontSize() {
		final AppPrefs appPrefs = new AppPrefs(getActivity());
		// The order small, norm, big defines the stored value, because the dialog index 0, 1 or 2
		// is saved as is. Reordering these items would change the meaning of existing preferences.
		String[] items = new String[]{
				getActivity().getString(R.string.small),
				getActivity().getString(R.string.norm),
				getActivity().getString(R.string.big)
		};
		
		DlgListRadio dlg = new DlgListRadio();
		dlg.show(getActivity(),
				"",
				items,
				appPrefs.get_io_font_size(),
				new DlgListRadio.IResult() {
					@Override
					public void onBnOkCancel(boolean bnOk, int index) {
						// Cancel leaves both the preference and the fragment untouched.
						if (!bnOk) return;
						try {
							appPrefs.set_io_font_size(index);
							L.d(TAG, "changeIOFontSize",
									"font size pos",
									index);
							IOFragment fragmentIO = getActivity().getFragmentIO();
							// When getFragmentIO returns null, the new index is still saved and
							// only the refresh is skipped.
							if (fragmentIO != null) fragmentIO.update();
						} catch (Exception e) {
							L.e(TAG,
									e);
						}
					}
				});
	}
	
	@Override
	public int getIcon() {
		return R.drawable.edit;
	}
}
