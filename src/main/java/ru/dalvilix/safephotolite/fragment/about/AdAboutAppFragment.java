/*
 * About screen fragment. onCreateView inflates the layout, creates an AdAboutAppTask for the
 * hosting TotalActivity, and lets the task insert the about layout and fill in the name, version
 * and developer. The task also wires the store, feedback-mail and all-apps links. The cancel
 * button and back navigation open the settings screen through the task's activity.
 */
package ru.dalvilix.safephotolite.fragment.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;

import ru.dalvilix.safephotolite.App;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.base._IError;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.dialog.DlgOk;
import ru.dalvilix.safephotolite.util.listeners.OCL;
import ru.dalvilix.safephotolite.util.share.XShare;

public class AdAboutAppFragment extends Fragment implements _IError {
	private static final String TAG = "AdAboutAppFragment";
	private View mView;
	public AdAboutAppTask task;

	public AdAboutAppFragment() {
	}

	/**
	 * Both parameters are ignored, and a plain instance is returned.
	 */
	public static AdAboutAppFragment newInstance(String param1, String param2) {
		L.d("AdFragment", "newInstance");
		return new AdAboutAppFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any failure here is only logged. mView may then be null, or a partly set up layout is
		// returned.
		try {
			// Inflate the layout for this fragment
			mView = inflater.inflate(R.layout.fragment_ad, container, false);
			TotalActivity activity = (TotalActivity) this.getActivity();
			task = new AdAboutAppTask(activity);
			
			AQuery aq = new AQuery(mView);
			// The pro_ads container receives the inserted about layout in init, so init must run
			// before its views are looked up.
			ViewGroup root = (ViewGroup) aq.id(R.id.pro_ads).getView();
			task.init(aq, root);
			
			aq.id(R.id.cancel).clicked(new OCL() {
				@Override
				public void onC(View v) {
					XonClick(v);
				}
			});
			aq.id(R.id.app_bar_title).text(R.string.app_about);
		} catch (Exception x) {
			L.e(TAG, x);
		}
		return mView;
	}

	/**
	 * Requires onCreateView to have created task. Always returns true, meaning the back press was
	 * handled by switching to settings.
	 */
	public boolean backPressed() throws Exception {
		l("backPressed");
		task.activity.launchSettings();
		return true;
	}

	public void XonClick(View v) {
		L.d(TAG, "onClick");
		try {
			// Only the cancel button is handled. Other ids fall through without action.
			switch (v.getId()) {
			case R.id.cancel:
				backPressed();
				break;
			}
		} catch (Exception x) {
			L.e(TAG, x);
		}
	}
	
	/**
	 * Holds the activity and fills the about layout. init adds the insert view first, because the
	 * title, description, developer and link ids it sets come from that inserted layout.
	 */
	public static class AdAboutAppTask {
		private static final String TAG = "AdAboutAppTask";

		private TotalActivity activity;

		private TotalActivity getActivity() {
			return activity;
		}

		AdAboutAppTask(TotalActivity activity) {
			this.activity = activity;
		}

		public void init(AQuery aq, ViewGroup root) throws PackageManager.NameNotFoundException {
			// Inflated without a parent, then attached by addView.
			root.addView(activity.getLayoutInflater().inflate(R.layout.fragment_ad_insert_about_app, null));


			aq.id(R.id.title).text(App.getAppName(getActivity()));
			aq.id(R.id.description).text(getActivity().getString(R.string.version) + ": "
					+ App.getAppVersionName(getActivity()));
			aq.id(R.id.developer).text(
					activity.getString(R.string.developer) + ": "
							+ App.getDeveloperName(getActivity()));

			aq.id(R.id.link1)
					.clicked(new OCL() {
						@Override
						public void onC(View v) {
							final Intent intent = new Intent(Intent.ACTION_VIEW, App.getMarketUri(getActivity()));
							// The query prevents startActivity from failing when no app can open
							// the store link. Otherwise a dialog explains the missing account or
							// app.
							if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
								activity.startActivity(intent);
							} else {
								DlgOk.show(activity, activity.getString(R.string.help_no_account), null);
							}
						}
					})
					.text(getActivity().getString(R.string.google_play_link));
			aq.id(R.id.link2)
					.clicked(new OCL() {
						@Override
						public void onC(View v) {
							try {
								// The subject joins app name, versionCode, device name, OS release
								// and SDK level with " - ". Any failure is only logged at debug
								// level, and no mail is sent.
								String subject = getActivity().getString(
										R.string.app_name)
										+ " - "
										+ getActivity()
												.getPackageManager()
												.getPackageInfo(
														getActivity()
																.getPackageName(),
														0).versionCode
										+ " - "
										+ App.getDeviceName()
										+ " - "
										+ Build.VERSION.RELEASE
										+ " - "
										+ Build.VERSION.SDK_INT;
								String body = "";

								String mailto = "feedback@mail.example";
								XShare.email(getActivity(), new String[] { mailto }, subject, body);
							} catch (Exception x) {
								L.d(TAG, x.getMessage());
							}
						}
					}).text(
							activity.getString(R.string.send_to_developer));
			aq.id(R.id.link3)
					.clicked(new OCL() {
						@Override
						public void onC(View v) {
							// Same check as the store link, but the URI lists all of the
							// developer's apps.
							final Intent intent = new Intent(Intent.ACTION_VIEW,
									App.getMarketUri_All(getActivity()));
							if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
								activity.startActivity(intent);
							} else {
								DlgOk.show(activity, activity.getString(R.string.help_no_account), null);
							}
						}
					})
					.text(getActivity().getString(R.string.developer_all_apps));
		}

	}

	/**
	 * Returns the task's activity, so it works only after onCreateView has set task.
	 */
	@Override
	public Activity _activity() {
		return this.task.activity;
	}
}
