/*
 * Shows the update history screen. init() builds an UpdatesInitializer, which inflates the updates
 * layout into the _2 container and renders the updates_history string as HTML with tappable links.
 * It also wires the close button to backPressed. backPressed reads argFrom, set in newInstance, to
 * choose where to return. The task field is assigned only in init(), so backPressed depends on
 * init() having run with an attached activity.
 */
package ru.dalvilix.safephotolite.fragment.updates;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.github.ajalt.autobundle.BundleArgument;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.base._IRes;
import ru.dalvilix.safephotolite.util.fragment.BaseAutoBundleFragment;

public class UpdatesFragment extends
		BaseAutoBundleFragment<UpdatesFragment.UpdatesFragment_Callback>
		implements _IRes, _IError {
	/**
	 * Holds the activity and fragment so the close handler and back navigation can reach
	 * TotalActivity.
	 */
	public static class UpdatesInitializer {
		UpdatesFragment fragment;
		private final TotalActivity activity;

		private TotalActivity getActivity() {
			return activity;
		}

		public UpdatesInitializer(TotalActivity activity) {
			this.activity = activity;
		}

		public void init(final AQuery root, UpdatesFragment fragment) {
			this.fragment = fragment;
			fragment.click(R.id.close,
					() -> fragment.backPressed(fragment));
			// The updates layout is inflated into the existing _2 container rather than replacing
			// it, and the container is then made visible.
			ViewGroup layout = (ViewGroup) root.id(R.id._2).getView();
			activity.getLayoutInflater().inflate(
					R.layout.fragment_updates, layout);
			layout.setVisibility(View.VISIBLE);
			AQuery q = new AQuery(layout);
			// The HTML string is parsed first; LinkMovementMethod is what makes its links react to
			// taps, which clickable(true) alone does not.
			q.id(R.id.updates)
					.text(Html.fromHtml(getActivity().getString(
							R.string.updates_history)))
					.clickable(true)
					.getTextView()
					.setMovementMethod(LinkMovementMethod.getInstance());
		}

	}

	interface UpdatesFragment_Callback {

	}

	@Override
	public _IError _IError() {
		return this;
	}

	@Override
	protected int layout() {
		return R.layout.activity_updates;
	}

	@Override
	protected void init() throws Exception {
		// With no activity, init() returns early and task stays unset.
		if (getActivity() == null) {
			return;
		}
		TotalActivity tA = (TotalActivity) getActivity();
		task = new UpdatesInitializer(tA);
		AQuery aQ = new AQuery(getView());
		task.init(aQ, this);
	}

	@Override
	protected void resume() throws Exception {

	}

	@Override
	protected void pause() throws Exception {

	}

	@Override
	protected void destroy() throws Exception {
	}

	/**
	 * argFrom chooses the back destination: 0 returns to the IO screen, and any other value
	 * returns to settings.
	 */
	public static UpdatesFragment newInstance(int argFrom) {
		UpdatesFragment fragment = new UpdatesFragment();
		fragment.argFrom = argFrom;
		return fragment;
	}

	@BundleArgument
	public int argFrom;

	@Override
	public View _view() {
		return mView;
	}

	@Override
	public Activity _activity() {
		return getActivity();
	}

	/**
	 * Navigates through the initializer's activity and returns true in both branches.
	 */
	public boolean backPressed(UpdatesFragment fragment) throws Exception {
		if (fragment.argFrom == 0) {
			task.getActivity().launchIO();
		} else {
			task.getActivity().launchSettings();
		}

		return true;
	}

	private UpdatesInitializer task;

}
