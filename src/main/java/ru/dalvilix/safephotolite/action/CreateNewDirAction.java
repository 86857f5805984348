/*
 * Asks for a folder name in an edit dialog and creates a folder with that name in the activity's
 * current folder through DFileUtil. It then refreshes the IOFragment if one exists. Empty names,
 * and names already used by an entry in that folder, are rejected with a message.
 */
package ru.dalvilix.safephotolite.action;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.dialog.DlgEditW;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;

public class CreateNewDirAction implements Action<Object> {
	private static final String TAG = "CreateNewDirAction";
	TotalActivity mActivity;

	@Override
	public CharSequence getName() {
		return mActivity.getString(R.string.new_dir);
	}

	@Override
	public void performAction(Object... objects) {
		DlgEditW dEditW = new DlgEditW(mActivity);
		dEditW.title(R.string.directory);
		dEditW.ok(new DlgEditW.ICallback(){
			@Override
			public void exec(String dirName) throws Exception {
				// A null or empty name shows a message and returns before any lookup or creation.
				if (StringUtil.isNullOrEmpty(dirName)) {
					new DlgOkW(mActivity)
							.message(R.string.can_not_be_empty)
							.show();
					return;
				}

				// Any non-null result from isEntryExists for this name in the current folder
				// blocks creation. The message says a directory or a file with that name already
				// exists.
				if (new DFileUtil(mActivity).isEntryExists(
						mActivity.getCurDir().getFileId(),
						dirName
				) != null) {
					new DlgOkW(mActivity)
							.message(mActivity
									.getString(R.string.directory) + "\n" + mActivity.getString(R.string.or)
									+ " " + mActivity.getString(R.string.file) + "\n" + dirName
									+ "\n" + mActivity.getString(R.string.exist_already))
							.show();
					return;
				}

				// Creation runs only after both checks pass, and it uses the same current folder
				// that was checked.
				new DFileUtil(mActivity)
						.createDir(dirName, mActivity.getCurDir());
				IOFragment fragmentIO = mActivity.getFragmentIO();
				if (fragmentIO != null) {
					fragmentIO.update();
				}
			}
		});
		dEditW.show();
	}

	public CreateNewDirAction(TotalActivity activity) {
		this.mActivity = activity;
	}

	@Override
	public int getIcon() {
		return R.drawable.folder_filled;
	}
}
