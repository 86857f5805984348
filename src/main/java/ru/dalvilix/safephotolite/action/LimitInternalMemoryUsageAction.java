/*
 * Lets the user pick an internal memory limit from a fixed list of ten values. The saved limit is
 * preselected by matching its text against the list. On OK, the chosen entry is parsed with
 * Long.valueOf and saved to AppPrefs.
 */
package ru.dalvilix.safephotolite.action;

import ru.dalvilix.safephotolite.AppPrefs;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.dialog.DlgListRadio;

public class LimitInternalMemoryUsageAction implements Action<Object> {
	
	private static final String TAG = LimitInternalMemoryUsageAction.class.getSimpleName();
	private TotalActivity activity;
	
	private TotalActivity getActivity() {
		return activity;
	}
	
	@Override
	public CharSequence getName() {
		return getActivity().getString(R.string.internal_memory_limit_it);
	}
	
	@Override
	public void performAction(Object... objects) {
		try {
			limitInternalMemoryUsage();
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	public LimitInternalMemoryUsageAction(TotalActivity activity) {
		this.activity = activity;
	}
	
	private void limitInternalMemoryUsage() {
		DlgListRadio dlg = new DlgListRadio();
		String title = getActivity().getString(R.string.internal_memory_dlg_limit_title);
		// These must stay plain decimal text, because they are both matched against the saved
		// number and parsed back. A saved value not in the list, such as 150, finds no matching
		// position in findPosOf.
		final String[] limits_m_bytes = new String[]{"10", "50", "100",
				"200", "300", "400", "500",
				"1000", "2000", "4000"};
		final AppPrefs appPrefs = new AppPrefs(getActivity());
		int curPos = CollectionsUtil.findPosOf(
				String.valueOf(appPrefs.get_internal_memory_limit_mbytes()),
				limits_m_bytes);
		dlg.show(
				getActivity(),
				title, limits_m_bytes, curPos, new DlgListRadio.IResult() {
					@Override
					public void onBnOkCancel(boolean ok, int pos) {
						// Cancel keeps the previous limit. There is no try block here, so an
						// exception from the setter reaches whatever invokes this callback.
						if (!ok) return;
						appPrefs.set_internal_memory_limit_mbytes(Long.valueOf(
								limits_m_bytes[pos]));
					}
				});
	}
	
	@Override
	public int getIcon() {
		return R.drawable.settings;
	}
}
