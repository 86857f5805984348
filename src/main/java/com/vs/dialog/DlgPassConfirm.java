/*
 * Builds a password check dialog. An inflated layout holds an input field, and on confirm its text
 * is compared with the expected password given at construction. A match runs _true, a mismatch
 * runs _false when it is set, and the cancel button runs _cancel. Exceptions from any of these are
 * logged and handed to the error callback. The view is attached and the buttons are wired only in
 * show(), after the fluent setters have configured the builder.
 */
package com.vs.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class DlgPassConfirm {

    private final static String TAG = "DlgPassConfirm";

    public interface ICallback {
        void exec() throws Exception;
    }

    public interface ICallbackError {
        void exec(Throwable ex);
    }

    protected View view;

    private AlertDialog.Builder builder;

    private String okBnName;
    private String noBnName;

    /**
     * The expected password is compared with String.equals, so the match is exact and
     * case-sensitive.
     */
    private String okPass;

    private ICallback _true;
    private ICallback _false;
    private ICallback _cancel;
    private ICallbackError error;

    /**
     * Unlike the other builders here, this one does not call setCancelable(false). Back or an
     * outside tap therefore closes the dialog without running _cancel, unless cancelable(false) is
     * set.
     */
    public DlgPassConfirm(Activity activity, String okPass, ICallbackError error) {
        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_pass_confirm, null);

        builder = new AlertDialog.Builder(activity);
        this.okPass = okPass;
        this.error = error;
    }

    public DlgPassConfirm _false(ICallback _false) {
        this._false = _false;
        return this;
    }

    public DlgPassConfirm _true(ICallback _true) {
        this._true = _true;
        return this;
    }

    public DlgPassConfirm _cancel(ICallback _cancel) {
        this._cancel = _cancel;
        return this;
    }

    public DlgPassConfirm title(String text)
    {
        builder.setTitle(text);
        return this;
    }

    public DlgPassConfirm title(int id)
    {
        builder.setTitle(id);
        return this;
    }

    public DlgPassConfirm icon(Drawable drawable) {
        builder.setIcon(drawable);
        return this;
    }

    public DlgPassConfirm icon(int resId) {
        builder.setIcon(resId);
        return this;
    }

    public DlgPassConfirm message(String text)
    {
        builder.setMessage(text);
        return this;
    }

    public DlgPassConfirm cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgPassConfirm okBnName(String name)
    {
        okBnName = name;
        return this;
    }

    public DlgPassConfirm okBnName(int id)
    {
        okBnName = builder.getContext().getString(id);
        return this;
    }

    public DlgPassConfirm noBnName(String name) {
        noBnName = name;
        return this;
    }

    public DlgPassConfirm noBnName(int id) {
        noBnName = builder.getContext().getString(id);
        return this;
    }

    private static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public void show()
    {
        builder.setView(view);

        builder.setPositiveButton(isNullOrEmpty(okBnName) ? builder.getContext().getString(android.R.string.yes) : okBnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int clickId) {
                try {
                    // The field is looked up inside the inflated view at click time, so its text
                    // is whatever the user typed when confirm is pressed.
                    EditText editText = view.findViewById(R.id.vEdit);
                    // For example, with okPass "abc", typing "abc" runs _true, while typing "ABC"
                    // runs _false, or nothing if _false is unset.
                    if (okPass.equals(editText.getText().toString())) {
                        _true.exec();
                    } else if (_false != null) {
                        _false.exec();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "PositiveButton click: ", e);
                    error.exec(e);
                }
            }
        });

        builder.setNegativeButton(isNullOrEmpty(noBnName) ? builder.getContext().getString(android.R.string.cancel) : noBnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (_cancel != null) _cancel.exec();
                    // cancel() runs only when _cancel returns normally; after a throw, the failure
                    // is logged and sent to error.
                    dialog.cancel();
                } catch (Throwable e) {
                    Log.e(TAG, "NegativeButton click: ", e);
                    error.exec(e);
                }
            }
        });

        builder.create();
        builder.show();
    }
}
