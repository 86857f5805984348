/*
 * Shows a plain list of choices with a cancel button, passing the tapped index or the cancel press
 * to IResult.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.ThemeUtil;

public class DlgList {

    private static final String TAG = "DlgList";

    public interface IResult {
        void onItemClick(int pos);

        void onBnCancel();
    }

    /**
     * The dialog is cancelable, but no cancel listener is set, so closing it with back or an
     * outside tap calls neither method.
     */
    public static void show(Activity context, String title, String[] items, final IResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    result.onItemClick(which);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                // The dialog closes even if the item callback throws.
                dialog.cancel();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    result.onBnCancel();
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                dialog.dismiss();
            }
        });

        // A null or empty title leaves the dialog with no title.
        if (!StringUtil.isNullOrEmpty(title))
            builder.setTitle(title);

        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor(dialog.getContext()));
    }

}
