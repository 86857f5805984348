/*
 * Shows an error text in a non-cancelable AlertDialog with two buttons. One closes the dialog and
 * runs an optional callback. The other opens an email whose body is the text and whose subject is
 * built from the app version, device name and OS version. The Throwable overloads turn the
 * exception into text with its full stack trace, then use the string overload.
 */
package com.vs.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.dalvilix.safephotolite.util.share.XShare;

public class DlgError {

    private final static String TAG = "DlgError";

    public interface ICallback {
        void exec();
    }

    /**
     * The text is msg plus a blank line when msg is non-empty, then the throwable's message, a
     * blank line and the trace. For example, msg "Save failed" gives "Save failed", a blank line,
     * the message, a blank line, then the trace. If composing the text throws, the failure is
     * logged and only the throwable's message is shown.
     */
    public static void show(Activity activity, String msg, Throwable th, ICallback ok) {
        if (activity == null) return;

        PrintWriter pw = null;

        try {
            StringWriter sw = new StringWriter();

            pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string

            show(activity, (msg.isEmpty() ? "" : (msg + "\n\n")) + th.getMessage() + "\n\n" + sStackTrace, ok);
        } catch (Exception e) {
            Log.e(TAG, "show: ", e);
            show(activity, th.getMessage(), ok);
        } finally {
            if (pw != null) pw.close();
        }
    }

    public static void show(Activity activity, Throwable th, ICallback ok) {
        show(activity, "", th, ok);
    }

    // отправка ошибки на мыло
    public static void show(final Activity activity, final String msg, final ICallback ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Ошибка");
        builder.setMessage(msg);
        builder.setCancelable(false);
        // The closing button uses the platform cancel label. Exceptions from ok are only logged,
        // and the dialog is cancelled either way.
        builder.setPositiveButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (ok != null) ok.exec();
                        } catch (Exception e) {
                            Log.d(TAG, "", e);
                        }
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton("Email разработчику",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // If the package lookup or the share call throws, the error is logged,
                            // ok is not run, and the dialog still closes.
                            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            String subject = packageInfo.versionCode + " - " + getDeviceName() + " - " + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT;

                            XShare.email(activity, new String[]{"developer@mail.example"}, subject, msg);
                            if (ok != null) ok.exec();
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }

                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * A case-sensitive prefix check avoids repeating the maker. Manufacturer "Acme" with model
     * "Acme X1" gives "Acme X1", and with model "X1" it also gives "Acme X1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
}
