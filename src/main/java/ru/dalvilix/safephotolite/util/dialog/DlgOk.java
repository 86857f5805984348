/*
 * Shows a non-cancelable message with one OK button, which reports true to the optional listener
 * and closes.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import ru.dalvilix.safephotolite.util.ThemeUtil;

public class DlgOk {

    private static final String TAG = "DlgOk";

    public static void show(Activity context, String message, final DlgOkNo.IResult listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Not cancelable, so OK is the only way out and the listener always gets true.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (listener != null)
                                listener.onBnOkNoClick(true);
                            // Skipped if the listener throws, and the error is logged.
                            dialog.cancel();
                        } catch (Throwable e) {
                            Log.e(TAG, "", e);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtil.getButtonTextColor(builder.getContext()));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor(builder.getContext()));
    }

}
