/*
 * Shows single-choice radio items with one preselected, and reports either the tapped item or the
 * cancel press.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.ThemeUtil;

public class DlgListRadio {

    private static final String TAG = "DlgListRadio";

    /**
     * ok is true for a tapped item with its index, or false on cancel with the position first
     * passed in.
     */
    public interface IResult {
        void onBnOkCancel(boolean ok, int pos) throws Exception;
    }

    public void show(Activity context, String title, String[] items, int selected_pos, final IResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A tap picks at once and there is no OK button, e.g. with selected_pos 2, tapping item 0
        // reports (true, 0).
        builder.setSingleChoiceItems(items, selected_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    result.onBnOkCancel(true, which);
                    // This cancel is skipped if the callback throws.
                    dialog.cancel();
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }
        });

        if (!StringUtil.isNullOrEmpty(title))
            builder.setTitle(title);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Cancel reports the starting position, so the caller can keep its old choice.
                    result.onBnOkCancel(false, selected_pos);
                } catch (Exception e) {
                    L.e(TAG, e);
                }

                dialog.dismiss();
            }
        });

        // Back or outside taps close the dialog without calling result.
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor(dialog.getContext()));
    }


}
