/*
 * A menu action that supplies its title from R.string.new_file and the file icon. It keeps the
 * activity only to look up that string.
 */
package ru.dalvilix.safephotolite.action;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.action.Action;

public class CreateNewFileAction implements Action<Object> {
	
	private static final String TAG = CreateNewFileAction.class.getSimpleName();
	private TotalActivity activity;
	
	private TotalActivity getActivity() {
		return activity;
	}
	
	@Override
	public CharSequence getName() {
		return getActivity().getString(R.string.new_file);
	}
	
	@Override
	public void performAction(Object... objects) {
		
	}
	
	public CreateNewFileAction(TotalActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public int getIcon() {
		return R.drawable.file;
	}
}
