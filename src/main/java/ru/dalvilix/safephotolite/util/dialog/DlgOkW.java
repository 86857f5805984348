/*
 * Builds a single-button information AlertDialog through chained calls. Title and message go
 * straight into the builder, and ok() installs the positive button together with a callback. If
 * ok() was never called, show() adds a plain OK that only closes the dialog. show() then recolors
 * that button with the theme color.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;

public class DlgOkW {

    private static final String TAG = DlgOkW.class.getSimpleName();

    public interface ICallback {

        void exec() throws Exception;

    }

    private AlertDialog.Builder builder;
    /**
     * Records whether ok() has installed the positive button, so show() does not replace it with
     * the default one.
     */
    private boolean okButtonIsSet;

    public DlgOkW(Context context) {
        builder = new AlertDialog.Builder(context);
        // Unlike the other builders here, this dialog is cancelable by default.
        builder.setCancelable(true);
    }

    public DlgOkW title(String title) {
        builder.setTitle(title);
        return this;
    }
    /**
     * The resource is resolved to a string through the builder's context before it is set.
     */
    public DlgOkW title(int title_id) {
        builder.setTitle(builder.getContext().getString(title_id));
        return this;
    }

    public DlgOkW message(String message) {
        builder.setMessage(message);
        return this;
    }
    public DlgOkW message(int string_id) {
        builder.setMessage(builder.getContext().getString(string_id));
        return this;
    }

    public DlgOkW cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgOkW ok(final ICallback ok) {
        okButtonIsSet=true;
        // Calling ok() again replaces the earlier positive button. A null callback still gives an
        // OK that just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (ok != null)
                        ok.exec();
                    dialog.cancel();
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
        });
        return this;
    }

    public void show() {
        if(!okButtonIsSet)
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
            });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The button is recolored after show(), once AlertDialog has created it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtil.getButtonTextColor(builder.getContext()));
    }

}
