/*
 * Inflates a caller-chosen layout, lets an init callback wire up its views, and wraps the result
 * in an AlertDialog that show() displays.
 */
package com.vs.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DlgCustom {

    protected View view;
    protected AlertDialog dialog;

    public interface IInit {
        void init(View v);
    }

    public DlgCustom(Activity activity, int layoutId, IInit icb) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // The layout is inflated without a parent, and the callback runs before the dialog exists,
        // so the callback can only work with the view.
        view = inflater.inflate(layoutId, null);
        if (icb != null) {
            icb.init(view);
        }

        dialog = new AlertDialog.Builder(activity).setView(view).create();
    }

    public void show()
    {
        if (dialog != null) {
            dialog.show();
        }
    }
}
