/*
 * Handles the menu and button actions of the plain import screen. These cover an options list
 * (select, select all, settings), the lock screen, leaving through launchIO, and OK. OK starts
 * DataImportAction2 on the items whose positions x.selector marks. The path shown for this screen
 * is the fixed string "SDCARD".
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.dialog.DlgActionList;
import ru.dalvilix.safephotolite.util.image.VideoInfo;

/**
 * This class contains all business logic to work with data source.
 */
public class Disk {

	private int mNstTryToMoveROOTLevelUp = 0;

	private static final String TAG = "Disk";
	public X x;

	public void listFolderItems_before() {
	}

	public void listFolderItems_after() {
	}

	public Disk(X x) {
		this.x = x;
	}

	/**
	 * Exceptions from getCurrentFolderPath or setPath are caught here, so updating the path does
	 * not throw to the caller.
	 */
	public void updatePath() {
		try {
			this.x.fragment.setPath(getCurrentFolderPath());
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}

	public TotalActivity getActivity() {
		return x.activity;
	}

	private int getNstBackPressed() throws Exception {
		return 0;
	}

	public void clickMenu1Help() {
	}

	/**
	 * Builds three actions and shows them in a DlgActionList with an empty title. Select turns on
	 * the fragment's select mode, select all calls selectAll(true), and settings calls
	 * launchSettings and catches its exception.
	 */
	public void clickMenu1Options() {
		Action[] actionsArray = new Action[] {
		        new Action() {

			        @Override
			        public CharSequence getName() {
				        return getActivity().getString(R.string.select);
			        }

			        @Override
			        public void performAction(Object[] objects) {
				        x.fragment.setSelectMode(true);
			        }

			        @Override
			        public int getIcon() {
				        return R.drawable.select;
			        }
		        },
		        new Action() {

			        @Override
			        public CharSequence getName() {
				        return getActivity().getString(R.string.select_all);
			        }

			        @Override
			        public void performAction(Object[] objects) {
				        x.fragment.selectAll(true);
			        }

			        @Override
			        public int getIcon() {
				        return R.drawable.select_all;
			        }
		        },
		        new Action() {

			        @Override
			        public CharSequence getName() {
				        return getActivity().getString(R.string.settings);
			        }

			        @Override
			        public void performAction(Object[] objects) {
				        try {
					        getActivity().launchSettings();
				        } catch (Exception e) {
					        L.e(TAG, e);
				        }
			        }

			        @Override
			        public int getIcon() {
				        return R.drawable.settings;
			        }
		        },
		};// end actionsArray
		new DlgActionList(getActivity(), "", actionsArray).show();

	}

	public void clickMenu1Lock() {
		getActivity().pinCode.showPinView();
	}

	/**
	 * Leaves through launchIO and then returns false.
	 */
	public boolean clickMenu1DirUp() throws Exception {
		x.activity.launchIO();
		return false;
	}

	public void clickMenu1Add() throws Exception {
		throw new Exception("Not implemented");
	}

	public void clickMenu1Cancel() throws Exception {
		x.activity.launchIO();
	}

	/**
	 * Items are imported as NOT_ENCRYPTED, so no password is asked for. The marked list is taken
	 * at click time, so selection changes after the click do not affect the run.
	 */
	public void clickMenu2Ok() throws Exception {
		DataImportAction2 dataImportAction = new DataImportAction2(x.activity, getMarkedFiles(), DataImportAction2.EncryptionMode.NOT_ENCRYPTED,
		        DataImportAction2.DeleteOriginalFilesMode.ASK);
		dataImportAction.performAction();

	}

	public void clickMenu2Rename() throws Exception {
		throw new Exception("Not implemented");

	}

	public void clickMenu2Info() throws Exception {

	}

	public void clickMenu2Move() throws Exception {
		throw new Exception("Not implemented");
	}

	public void clickMenu2Delete() throws Exception {
		throw new Exception("Not implemented");
	}

	public void clickMenu2Cancel() throws Exception {
	}

	public boolean doMoveUpLevel() throws Exception {
		return false;
	}

	public String getCurrentFolderPath() throws Exception {
		return "SDCARD";
	}

	/**
	 * Positions come from the selector and index x.items directly.
	 */
	public List<VideoInfo> getMarkedFiles() {
		// Example: with 4 items and positions 1 and 3 selected, the result holds items 1 and 3 in
		// grid order.
		List<VideoInfo> out = new ArrayList<>();
		for (int i = 0; i < x.items.size(); i++) {
			if (x.selector.isSelected(i)) {
				VideoInfo item = x.items.get(i);
				out.add(item);
			}
		}
		return out;
	}

	public void onHBMenuPressed() {
		// The options list opens only outside select mode; in select mode the press does nothing
		// here.
		if (!x.selector.selectMode) {
			this.clickMenu1Options();
		}

	}

}
