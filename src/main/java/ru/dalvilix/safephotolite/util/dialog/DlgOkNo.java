/*
 * Static helpers that show a non-cancelable yes/no AlertDialog for a message and report the choice
 * to IResult as a boolean. OK reports true and the negative button reports false. The negative
 * button is added only when a listener is given, so a null listener produces a single-button
 * notice. showPlainText and the three-argument show use the platform OK string and the app's no
 * string and leave the default button colors. The five-argument show takes both labels as
 * arguments and recolors both buttons with the theme color.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;

public class DlgOkNo {

    private static final String TAG = DlgOkNo.class.getSimpleName();

    /**
     * Receives true for the positive button and false for the negative one. Exceptions it throws
     * are caught and logged by the dialog's click handlers.
     */
    public interface IResult {
        void onBnOkNoClick(boolean okClick) throws Exception;
    }

    public static void showPlainText(Activity mA, String message, final IResult listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mA);
        builder.setMessage(message);
        // Back and outside taps are ignored, so the dialog closes only through a button.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (listener != null)
                        listener.onBnOkNoClick(true);
                    dialog.cancel();
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
        });

        // With a null listener the No button is omitted and the dialog acts as a plain notice with
        // only OK.
        if (listener != null) {
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        listener.onBnOkNoClick(false);
                        dialog.cancel();
                    } catch (Throwable e) {
                        L.e(TAG, e);
                    }
                }
            });
        }
        builder.create().show();
    }

    /**
     * Follows the same flow as showPlainText, but the button labels come from the caller and both
     * buttons are recolored with the theme color.
     */
    public static void show(Activity mA, String message, final IResult listener, String positiveBtnText, String negativeBtnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mA);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (listener != null)
                        listener.onBnOkNoClick(true);
                    dialog.cancel();
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
        });

        if (listener != null) {
            builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        listener.onBnOkNoClick(false);
                        dialog.cancel();
                    } catch (Throwable e) {
                        L.e(TAG, e);
                    }
                }
            });
        }
        // The buttons are recolored only after show(), once AlertDialog has created them.
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtil.getButtonTextColor((builder.getContext())));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor((builder.getContext())));

    }

    /**
     * Behaves like showPlainText. Its positive listener is written as a lambda, which works the
     * same as the anonymous class form used elsewhere.
     */
    public static void show(Activity mA, String message, final IResult listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mA);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            try {
                if (listener != null)
                    listener.onBnOkNoClick(true);
                dialog.cancel();
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        });

        if (listener != null) {
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        listener.onBnOkNoClick(false);
                        dialog.cancel();
                    } catch (Throwable e) {
                        L.e(TAG, e);
                    }
                }
            });
        }
        builder.create().show();
    }

}
