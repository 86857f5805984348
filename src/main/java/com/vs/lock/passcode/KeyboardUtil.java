package com.vs.lock.passcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class KeyboardUtil {

    //To show keyboard from your activity:
    //---------------------------------show keyboard-----------------------------
    public static void showKeyboard(Activity activity, EditText editText) {
        // SHOW_IMPLICIT marks the request as not made directly by the user, so the keyboard counts
        // as implicitly shown.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
    //---------------------------------hide keyboard -----------------------------
    static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, there is no window token to hide the keyboard from
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Takes the token from the given field rather than the focused view. A null field does
     * nothing.
     */
    public static void hideKeyboard2(Activity act, EditText editText) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editText == null)
        {
            return;
        }
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    /**
     * A dialog has its own window, so its decor view's token is used. HIDE_IMPLICIT_ONLY leaves a
     * keyboard the user opened explicitly.
     */
    public static void hideKeyboardInDialog(Context context, Dialog dialog) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
