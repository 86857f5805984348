/*
 * A menu action built on BaseShowMenuAction, which receives the activity and tag from the
 * constructor. getActions supplies a single entry whose name is null, whose icon is 0 and whose
 * performAction has an empty body.
 */
package ru.dalvilix.safephotolite.action;

import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.action.BaseShowMenuAction;

public class CheckEntryExistAction extends BaseShowMenuAction {


	private TotalActivity activity;

	private TotalActivity getActivity() {
		return activity;
	}

	public CheckEntryExistAction(TotalActivity activity, String tag) {
		super(activity, tag);
	}

	@Override
	protected Action[] getActions() {
		return new Action[] {new Action() {
			@Override
			public CharSequence getName() {
				return null;
			}

			@Override
			public void performAction(Object[] objects) {

			}

			@Override
			public int getIcon() {
				return 0;
			}
		}

		};
	}
}
