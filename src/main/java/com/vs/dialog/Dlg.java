/*
 * Static factory facade for the dialog helpers. Each builder method constructs one dialog object
 * and returns it unshown, so the caller can chain setters and then call show(). The error and
 * toast methods instead display at once. The error overloads do nothing when the activity is null
 * and otherwise forward to DlgError, and the toast methods forward to DlgToast. No state is kept
 * between calls.
 */
package com.vs.dialog;

import android.app.Activity;
import android.content.Context;

import androidx.core.util.Consumer;

import com.vs.dialog.dlgactions.DlgActions;

import ru.dalvilix.safephotolite.util.dialog.DlgToast;

public class Dlg {

    public static DlgProgress progress(Context context, String message) {
        return new DlgProgress(context, message);
    }

    public static DlgCustom custom(Activity activity, int layoutId, DlgCustom.IInit icb) {
        return new DlgCustom(activity, layoutId, icb);
    }

    public static DlgOk ok(Activity activity) {
        return new DlgOk(activity);
    }

    /**
     * Despite the method name, this returns a DlgYesNo builder.
     */
    public static DlgYesNo okNo(Activity activity) {
        return new DlgYesNo(activity);
    }

    public static DlgList list(Activity activity, DlgList.ICallbackError error) {
        return new DlgList(activity, error);
    }

    /**
     * This null check is the guard for the string path, because DlgError's three-argument string
     * show builds an AlertDialog straight from the activity without checking it.
     */
    public static void error(Activity activity, String msg) {
        if (activity != null) {
            DlgError.show(activity, msg, null);
        }
    }

    public static void error(Activity activity, Throwable e) {
        if (activity != null) {
            DlgError.show(activity, e, null);
        }
    }

    public static void error(Activity activity, Throwable e, DlgError.ICallback ok) {
        if (activity != null) {
            DlgError.show(activity, e, ok);
        }
    }

    public static void error(Activity activity, String msg, DlgError.ICallback ok) {
        if (activity != null) {
            DlgError.show(activity, msg, ok);
        }
    }

    public static DlgPassEnter passEnter(Activity activity) {
        return new DlgPassEnter(activity);
    }

    /**
     * passNew and passWithConfirm build the same DlgPassWithConfirm type from the same argument.
     */
    public static DlgPassWithConfirm passNew(Activity activity) {
        return new DlgPassWithConfirm(activity);
    }

    /**
     * okPass is the exact text the user must type, and error receives any exception thrown by the
     * button callbacks.
     */
    public static DlgPassConfirm passConfirm(Activity activity, String okPass, DlgPassConfirm.ICallbackError error) {
        return new DlgPassConfirm(activity, okPass, error);
    }

    public static DlgPassWithConfirm passWithConfirm(Activity activity) {
        return new DlgPassWithConfirm(activity);
    }

    public static DlgEdit edit(Activity activity) {
        return new DlgEdit(activity);
    }

    public static void toastLongShow(Context context, String text) {
        DlgToast.showLong(context, text);
    }

    public static void toastLongShow(Context context, int id) {
        DlgToast.showLong(context, id);
    }

    public static void toastShortShow(Context context, String text) {
        DlgToast.showShort(context, text);
    }

    public static void toastShortShow(Context context, int id) {
        DlgToast.showShort(context, id);
    }

    public static DlgActions actions(Activity activity, Consumer<Throwable> error) {
        return new DlgActions(activity, error);
    }
}
