/*
 * Fluent builder for a text prompt. The setters configure one AlertDialog.Builder and an EditText
 * set as its view, and show() then attaches two buttons and displays the dialog. Both buttons pass
 * the field's current text to their callback. Any exception a callback throws goes to the error
 * callback, or is dropped when none is set. The callbacks are read from the fields at click time,
 * so they may be replaced after show().
 */
package com.vs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class DlgEdit {

    public interface ICallback {
        void exec(String text) throws Exception;
    }

    public interface ICallbackError {
        void exec(Throwable ex);
    }

    private AlertDialog.Builder builder;
    private Context context;

    private EditText vEditText;

    private String okBnName;
    private String noBnName;

    private ICallback ok;
    private ICallback no;
    private ICallbackError error;

    /**
     * The dialog starts non-cancelable, so back and outside taps do nothing and only a button
     * closes it, unless cancelable(true) is called.
     */
    public DlgEdit(Context context) {
        this.context = context;

        builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        vEditText = new EditText(context);
        // The EditText is the dialog's entire custom view.
        vEditText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        builder.setView(vEditText);
    }

    public DlgEdit ok(ICallback ok) {
        this.ok = ok;
        return this;
    }

    public DlgEdit no(ICallback no) {
        this.no = no;
        return this;
    }

    public DlgEdit error(ICallbackError error) {
        this.error = error;
        return this;
    }

    public DlgEdit title(String text)
    {
        builder.setTitle(text);
        return this;
    }

    public DlgEdit title(int id)
    {
        builder.setTitle(id);
        return this;
    }

    public DlgEdit icon(Drawable drawable) {
        builder.setIcon(drawable);
        return this;
    }

    public DlgEdit icon(int resId) {
        builder.setIcon(resId);
        return this;
    }

    public DlgEdit message(CharSequence text)
    {
        builder.setMessage(text);
        return this;
    }

    public DlgEdit message(int id)
    {
        builder.setMessage(id);
        return this;
    }

    public DlgEdit cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgEdit okBnName(String name)
    {
        okBnName = name;
        return this;
    }

    /**
     * The resource is resolved at once through the builder's context, so it must exist now; a
     * later okBnName(String) call overrides it.
     */
    public DlgEdit okBnName(int id)
    {
        okBnName = builder.getContext().getString(id);
        return this;
    }

    public DlgEdit noBnName(String name) {
        noBnName = name;
        return this;
    }

    public DlgEdit noBnName(int id) {
        noBnName = builder.getContext().getString(id);
        return this;
    }

    /**
     * Null or empty names fall back to the platform's default button labels in show().
     */
    private static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public DlgEdit editText(CharSequence text) {
        vEditText.setText(text);
        return this;
    }

    public DlgEdit editText(int id) {
        vEditText.setText(id);
        return this;
    }

    /**
     * Read-only is done by disabling the field; both buttons still receive its text.
     */
    public DlgEdit editTextReadonly(boolean readonly) {
        vEditText.setEnabled(!readonly);
        return this;
    }

    public void show()
    {
        // The buttons are attached here rather than in the setters, so any names set before show()
        // are used. An unset cancel name falls back to android.R.string.cancel.
        builder.setNegativeButton(isNullOrEmpty(noBnName) ? context.getString(android.R.string.cancel) : noBnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (no != null) {
                        no.exec(vEditText.getText().toString());
                    }
                } catch (Throwable e) {
                    if (error != null) { error.exec(e); }
                }
            }
        });

        // An unset OK name falls back to android.R.string.yes, not ok. Catching Throwable also
        // routes runtime errors from ok to the error callback.
        builder.setPositiveButton(isNullOrEmpty(okBnName) ? context.getString(android.R.string.yes) : okBnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (ok != null) {
                        ok.exec(vEditText.getText().toString());
                    }
                } catch (Throwable e) {
                    if (error != null) { error.exec(e); }
                }
            }
        });

        builder.create().show();
    }
}
