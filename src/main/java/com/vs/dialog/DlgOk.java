/*
 * Fluent builder for a message dialog with a single optional confirm button, reached through
 * Dlg.ok because the constructor is package-private. The setters write straight into one
 * AlertDialog.Builder. show() adds the button only while okShow is true, then creates and shows
 * the dialog.
 */
package com.vs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;

import com.vs.dialog.util.WebLink;

public class DlgOk {

    private final Context context;
    private final AlertDialog.Builder builder;

    private String okBnName;

    /**
     * okShow starts true. When it is cleared the dialog has no buttons, so the user can dismiss it
     * only if cancelable(true) was called.
     */
    private boolean okShow;

    public interface ICallback {
        void exec() throws Exception;
    }

    public interface ICallbackError {
        void exec(Throwable ex);
    }

    private ICallback ok;
    private ICallbackError error;

    DlgOk(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        // The dialog is non-cancelable by default, so back and outside taps do nothing unless
        // cancelable(true) is called.
        builder.setCancelable(false);
        okShow = true;
    }

    public DlgOk error(ICallbackError error) {
        this.error = error;
        return this;
    }

    public DlgOk setShowOkButton(boolean show) {
        this.okShow = show;
        return this;
    }

    public DlgOk ok(ICallback ok) {
        this.ok = ok;
        return this;
    }

    public DlgOk title(String text)
    {
        builder.setTitle(text);
        return this;
    }

    public DlgOk title(int id)
    {
        builder.setTitle(id);
        return this;
    }

    public DlgOk icon(Drawable drawable) {
        builder.setIcon(drawable);
        return this;
    }

    public DlgOk icon(int resId) {
        builder.setIcon(resId);
        return this;
    }

    public DlgOk message(CharSequence text)
    {
        builder.setMessage(text);
        return this;
    }

    public DlgOk message(int id)
    {
        builder.setMessage(id);
        return this;
    }

    public DlgOk messageHtml(String html)
    {
        builder.setMessage(WebLink.fromHtml(html));
        return this;
    }

    public DlgOk cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgOk okBnName(String name)
    {
        okBnName = name;
        return this;
    }

    public DlgOk okBnName(int id)
    {
        okBnName = context.getString(id);
        return this;
    }

    private static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public void show()
    {
        if (okShow) {
            // The label falls back to android.R.string.ok when unset or empty. cancel() runs only
            // after ok returns normally; otherwise the throwable goes to error, or is dropped when
            // no error callback is set.
            builder.setPositiveButton(isNullOrEmpty(okBnName) ? context.getString(android.R.string.ok) : okBnName,(dialog, which) -> {
                try {
                    if (ok != null) ok.exec();
                    dialog.cancel();
                } catch (Throwable e) {
                    if (error != null) { error.exec(e); }
                }
            });
        }

        builder.create().show();
    }
}
