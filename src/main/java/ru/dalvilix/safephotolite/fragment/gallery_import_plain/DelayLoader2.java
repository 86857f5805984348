/*
 * Reloads the import grid. update first clears x.items and makes the progress view visible, then
 * refills the items on a background task through x.callback.reInitItems. On success it rebinds the
 * adapter, shows container1 only for an empty result and hides the progress view. The firstTime
 * argument is not read.
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import android.view.View;

import com.androidquery.AQuery;

import java.util.ArrayList;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.AsyncActionZ;

public class DelayLoader2 {
	private static final String TAG = "DelayLoader2";
	private X x;

	public DelayLoader2(X x) {
		this.x = x;
	}

	public void update(final boolean firstTime) {
		try {
			AQuery aq = x.fragment.mAQuery.id(R.id.progress);
			aq.getView().setAlpha(0.8f);

			// An empty list is bound before loading, so the grid shows nothing instead of the
			// previous entries while the reload runs.
			x.items = new ArrayList<>();
			x.gridView.setAdapter(x.adapter);
			x.adapter.notifyDataSetChanged();

			AsyncActionZ a = new AsyncActionZ(x.activity, AsyncActionZ.DialogProgressStyle.NOT_SHOW) {

				@Override
				protected void longTask() throws Exception {
					x.callback.reInitItems();
				}

				@Override
				protected void success() throws Exception {
					x.gridView.setAdapter(x.adapter);
					x.adapter.notifyDataSetChanged();
					L.d(TAG, x.items.size());

					AQuery aq = x.fragment.mAQuery.id(R.id.container1);
					// container1 shows only for an empty result; for example, 0 items gives
					// VISIBLE and 3 items give INVISIBLE.
					aq.visibility(x.items.size() != 0 ? View.INVISIBLE : View.VISIBLE);

					AQuery aq1 = x.fragment.mAQuery.id(R.id.progress);
					aq1.getView().setAlpha(0f);

				}

				@Override
				protected void fail(Exception e) throws Exception {
					// The exception is rethrown to AsyncActionZ. Only success resets the progress
					// view's alpha, so on failure it stays at 0.8.
					throw e;
				}

				@Override
				public CharSequence getName() {
					return null;
				}
			};
			a.performAction();

		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
}
