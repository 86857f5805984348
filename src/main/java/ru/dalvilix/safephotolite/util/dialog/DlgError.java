/*
 * Shows a non-cancelable error dialog with a fixed lead text plus the given details. One button
 * runs the optional callback and the other sends the details by email, with device data in the
 * subject. In both cases, errors are logged at debug level and the dialog closes.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import ru.dalvilix.safephotolite.App;
import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.share.XShare;

public class DlgError {

    private static final String TAG = "DlgError";

    public interface ICallback {
        public void exec() throws Exception;
    }

    public static void show(final Activity activity, final String message, final ICallback callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error);
        builder.setMessage(activity.getString(R.string.error_start_message) + "\n\n" +
                activity.getString(R.string.details) + ":\n" + message);
        // Not cancelable, so the user must press one of the two buttons.
        builder.setCancelable(false);

        // The positive slot carries the cancel label and runs the callback, then closes.
        builder.setPositiveButton(android.R.string.cancel, (dialog, id) -> {
            if (callback != null) {
                try {
                    callback.exec();
                } catch (Exception e) {
                    Log.d(TAG, "", e);
                }
            }
            dialog.cancel();
        });

        // on email
        builder.setNegativeButton("EMAIL", (dialog, id) -> {

            try {
                String app_name = activity.getString(R.string.app_name);
                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // Builds a subject such as "Name - 42 - Device - 13 - 33" from the app name,
                // version code, device name, OS release and SDK level.
                String app_ver = String.valueOf(pinfo.versionCode);
                String device = App.getDeviceName();
                String subject = app_name + " - " + app_ver + " - " + device + " - "
                        + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT;

                XShare.email(activity,
                        new String[]{"support@app.example"},
                        subject, message);
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }

            // Runs after the try block, so the dialog closes even when building the email fails.
            dialog.cancel();
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtil.getButtonTextColor(dialog.getContext()));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor(dialog.getContext()));
    }

}
