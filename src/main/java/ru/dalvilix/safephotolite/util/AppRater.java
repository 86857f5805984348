/*
 * Counts app launches in the rate_app preferences and, once enough launches and days have passed,
 * shows a rating dialog that cannot be cancelled. onAppLaunched updates the counters and calls
 * show. show inflates the dialog and routes its three buttons through clickListener to XonClick.
 * XonClick writes the user's choice back to the same preferences, either as a permanent opt-out or
 * as a reset of both counters that restarts the wait. close cancels the dialog that show created.
 */
package ru.dalvilix.safephotolite.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.dialog.DlgOkW;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 5;//Min number of days
    private final static int LAUNCH_UNTIL_PROMPT = 7;//Min number of launches

    private static final String TAG = "AppRater";
    private Activity activity;
    /**
     * Created by show() and null until then, so close() needs show() to have run first.
     */
    private AlertDialog dialog;

    /**
     * Every button in the dialog shares this listener, which hands the clicked view to XonClick.
     */
    private OCL clickListener = new OCL() {
        @Override
        public void onC(View v) {
            XonClick(v);
        }
    };

    public AppRater(Activity activity) {
        this.activity = activity;
    }

    /**
     * Once dont_show_again is set, this returns before counting, so the counters stop changing.
     * Example: the seventh launch on day six after the first launch reaches show(), but the
     * seventh launch on day three does not. The count keeps rising after that, so the first launch
     * after day five shows the dialog.
     */
    public void onAppLaunched() {
        SharedPreferences prefs = activity.getSharedPreferences("rate_app", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dont_show_again", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
        // Zero means no first-launch time is stored yet, so the first call records the current
        // time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", date_firstLaunch);
        }

        if (launch_count >= LAUNCH_UNTIL_PROMPT) {
            // The product is computed in int. Five days give 432,000,000 ms, and a
            // DAYS_UNTIL_PROMPT above 24 would overflow int.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))//24 hours * 60 min * 60 sec *1000 millisecond
            {
                show();
            }
        }
        // This runs after show(), which only builds the dialog, so the new count is saved whether
        // or not the dialog appears.
        editor.commit();
    }

    public void close() {
        dialog.cancel();
    }

    public void show() {
        L.d(TAG, "show()");

        L.d(TAG, 1);
        boolean doShow = false;
        // A new dialog is built only when none exists or the previous one is hidden, so repeated
        // calls never stack dialogs.
        if (dialog == null) {
            doShow = true;
            L.d(TAG, "mD == null");
        } else if (!dialog.isShowing()) {
            doShow = true;
            L.d(TAG, "!mD.isShowing()");
        }
        if (doShow) {
            L.d(TAG, "doShow");
            View view = activity.getLayoutInflater().inflate(R.layout.dlg_apprater, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            // The dialog is not cancelable, so only the three buttons dismiss it.
            builder.setCancelable(false);

            view.findViewById(R.id.dlg_gprate_rate_now).setOnClickListener(clickListener);
            view.findViewById(R.id.dlg_gprate_later).setOnClickListener(clickListener);
            view.findViewById(R.id.dlg_gprate_no_thanks).setOnClickListener(clickListener);

            String title = activity.getString(R.string.rate) + " " + activity.getString(R.string.app_name);
            TextView tv = view.findViewById(R.id.dlg_gprate_title);
            tv.setText(title);

            // rate_desc takes the app name as its format argument.
            String text = activity.getString(R.string.rate_desc, activity.getString(R.string.app_name));
            tv = view.findViewById(R.id.dlg_gprate_desc);
            tv.setText(text);

            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Rate now opens the store page and sets the opt-out when some activity can handle the market
     * link. Otherwise it shows the rate_no_account message and leaves the flag unset, so the
     * prompt can come back. Later sets the first-launch time to now and the count to zero, which
     * restarts both thresholds. Any exception is passed to L.e.
     */
    public void XonClick(View v) {
        try {
            SharedPreferences.Editor editor = activity.getSharedPreferences("rate_app", Context.MODE_PRIVATE).edit();

            if (v.getId() == R.id.dlg_gprate_rate_now) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                int i = activity.getPackageManager().queryIntentActivities(intent, 0).size();
                if (i > 0) {

                    editor.putBoolean("dont_show_again", true);
                    editor.commit();
                    activity.startActivity(intent);
                } else {

                    new DlgOkW(activity).message(R.string.rate_no_account).show();
                }
                close();
            } else if (v.getId() == R.id.dlg_gprate_later) {
                editor.putLong("date_first_launch", System.currentTimeMillis());
                editor.putLong("launch_count", 0);
                editor.commit();
                close();
            } else if (v.getId() == R.id.dlg_gprate_no_thanks) {
                editor.putBoolean("dont_show_again", true);
                editor.commit();
                close();
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
