/*
 * Static helpers that show or hide the soft keyboard through the InputMethodManager system
 * service. Each helper takes the window token from a different source: a given EditText, the
 * activity's focused view, or a dialog's decor view.
 */
package com.vs.lock.passcode_old_style;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class KeyboardUtil {

    public static void showKeyboard(Activity activity, EditText edt) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
    }


    static void hideKeyboard(Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public static void hideKeyboard2(Activity activity, EditText edt) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // A null field is skipped, since there is no view to take a token from.
        if (edt == null) {
            return;
        }
        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }


    public static void hideKeyboardInDialog(Context ctx, Dialog dialog) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY leaves a keyboard that was shown explicitly open.
        imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
