/*
 * Shows a two-button confirmation AlertDialog set up through chained setters. show() attaches
 * listeners that run the optional ok or no callback and then close the dialog. The builder starts
 * out non-cancelable, so back presses and outside taps do nothing unless cancelable(true) is
 * called. Exceptions from callbacks go to the error callback if one is set and are otherwise
 * dropped.
 */
package com.vs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

public class DlgYesNo {

    private Context context;
    private AlertDialog.Builder builder;
    private ICallback ok;
    private ICallback no;
    private String okBnName;
    private String noBnName;
    private ICallbackError error;


    public DlgYesNo(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        // Starts non-cancelable, so only the two buttons close the dialog unless cancelable(true)
        // is called.
        builder.setCancelable(false);
    }

    public DlgYesNo ok(ICallback method) {
        ok = method;
        return this;
    }

    public DlgYesNo no(ICallback method) {
        no = method;
        return this;
    }

    public DlgYesNo error(ICallbackError method) {
        error = method;
        return this;
    }

    public DlgYesNo title(String title) {
        builder.setTitle(title);
        return this;
    }

    public DlgYesNo title(@StringRes int title) {
        builder.setTitle(title);
        return this;
    }

    public DlgYesNo icon(@NonNull Drawable drawable) {
        builder.setIcon(drawable);
        return this;
    }

    public DlgYesNo icon(int icon) {
        builder.setIcon(icon);
        return this;
    }

    public DlgYesNo message(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public DlgYesNo message(int message) {
        builder.setMessage(message);
        return this;
    }

    public DlgYesNo cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgYesNo okBnName(String okBnName) {
        this.okBnName = okBnName;
        return this;
    }

    public DlgYesNo okBnName(int okBnName) {
        this.okBnName = builder.getContext().getString(okBnName);
        return this;
    }

    public DlgYesNo noBnName(String noBnName) {
        this.noBnName = noBnName;
        return this;
    }

    public DlgYesNo noBnName(int noBnName) {
        this.noBnName = builder.getContext().getString(noBnName);
        return this;
    }

    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }


    public void show() {
        // The label falls back to the platform cancel string when noBnName is null or empty. The
        // positive button falls back to the platform yes string the same way.
        builder.setNegativeButton(isNullOrEmpty(noBnName) ? context.getString(android.R.string.cancel) : noBnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (no != null)
                        no.exec();

                    // These listeners are passed to the builder, so the dialog's own button
                    // handling also closes it after onClick returns, even when a callback throws
                    // and this cancel() is skipped.
                    dialog.cancel();
                } catch (Throwable t) {
                    // With no error callback set, the exception is swallowed without logging.
                    if (error != null)
                        error.exec(t);
                }
            }
        });

        builder.setPositiveButton(isNullOrEmpty(okBnName) ? context.getString(android.R.string.yes) : okBnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (ok != null)
                        ok.exec();

                    dialog.cancel();
                } catch (Throwable t) {
                    if (error != null)
                        error.exec(t);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Callbacks may throw checked exceptions, which the button listeners catch.
     */
    public interface ICallback {
        void exec() throws Exception;
    }

    public interface ICallbackError {
        void exec(Throwable t);
    }
}
