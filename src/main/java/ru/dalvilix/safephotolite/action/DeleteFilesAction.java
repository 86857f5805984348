/*
 * Deletes the given DFile list after the user confirms. An empty list only shows a toast.
 * Otherwise a yes/no dialog leads to deleteFiles, which removes each entry through DFileUtil
 * inside AsyncActionZ with an indeterminate progress dialog. The callback receives null after
 * success and after failure.
 */
package ru.dalvilix.safephotolite.action;

import java.util.List;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.action.ActionCallback;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;
import ru.dalvilix.safephotolite.util.dialog.DlgOkNo;
import ru.dalvilix.safephotolite.util.dialog.DlgToast;

public class DeleteFilesAction implements Action<Object> {
	
	private static final String TAG = DeleteFilesAction.class.getSimpleName();
	private TotalActivity activity;
	/**
	 * Held by reference, not copied, so any changes the caller makes before deletion runs are seen
	 * here.
	 */
	private List<DFile> dFiles;
	private ActionCallback callback;
	
	private TotalActivity getActivity() {
		return activity;
	}
	
	@Override
	public CharSequence getName() {
		return getActivity().getString(R.string.delete);
	}
	
	@Override
	public void performAction(Object... objects) {
		try {
			// A null list throws here, and the catch below logs it.
			if (dFiles.size() == 0) {
				DlgToast.showShort(getActivity(),
						getActivity().getString(R.string.nothing_selected));
			} else {
				DlgOkNo.show(getActivity(),
						getActivity().getString(R.string.delete_selection) + "?",
						okNo -> {
							if (okNo) {
								deleteFiles();
							}
						});
			}
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	public DeleteFilesAction(TotalActivity activity, List<DFile> dFiles, ActionCallback callback) {
		this.activity = activity;
		this.dFiles = dFiles;
		this.callback = callback;
	}
	
	public void deleteFiles() {
		new AsyncActionZ(getActivity(),
				AsyncActionZ.DialogProgressStyle.INDETERMINATE) {
			
			@Override
			public CharSequence getName() {
				return DeleteFilesAction.this.getName();
			}
			
			@Override
			protected void longTask() throws Exception {
				DFileUtil dFileUtil = new DFileUtil(DeleteFilesAction.this.getActivity());
				// Entries are removed in list order. If a remove throws, the loop stops: earlier
				// entries stay deleted and later ones are not attempted.
				for (DFile dFile : dFiles) {
					dFileUtil.remove(dFile);
				}
			}
			
			@Override
			protected void success() throws Exception {
				DeleteFilesAction.this.callback.actionPerformed(null);
			}
			
			@Override
			protected void fail(Exception e) throws Exception {
				DeleteFilesAction.this.callback.actionPerformed(null);
				// The callback runs first, then the error is rethrown and handed back to
				// AsyncActionZ.
				throw e;
			}
		}.performAction();
	}
	
	@Override
	public int getIcon() {
		return R.drawable.delete;
	}
}
