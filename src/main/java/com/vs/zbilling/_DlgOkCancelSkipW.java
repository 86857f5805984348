/*
 * Fluent wrapper around AlertDialog.Builder for a dialog with an OK button and optional Cancel and
 * Skip buttons. Title, message and cancelable go straight into the builder. Callbacks and button
 * labels are held in fields and applied only in show(), so every setter must be called before
 * show(). Callbacks may throw checked exceptions; show() catches and logs anything they throw.
 */
package com.vs.zbilling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

class _DlgOkCancelSkipW {
    private static final String TAG = _DlgOkCancelSkipW.class.getSimpleName();
    /**
     * Like Runnable, but allowed to throw checked exceptions.
     */
    public interface ICallback {
        void exec() throws Exception;
    }

    private ICallback ok, skipBn;
    private ICallback no;
    private Context context;
    private AlertDialog.Builder builder;
    private String okBnName, cancelBnName, skipBnName;

    public _DlgOkCancelSkipW(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        // The dialog is not cancelable by default, so back presses and outside taps do nothing
        // unless cancelable(true) is set.
        builder.setCancelable(false);
    }

    public _DlgOkCancelSkipW ok(ICallback onOk) {
        ok = onOk;
        return this;
    }

    public _DlgOkCancelSkipW cancel(ICallback onCancel) {
        no = onCancel;
        return this;
    }

    public _DlgOkCancelSkipW skip(ICallback onSkip) {
        skipBn = onSkip;
        return this;
    }

    public _DlgOkCancelSkipW title(String text) {
        builder.setTitle(text);
        return this;
    }

    public _DlgOkCancelSkipW title(int resourceId) {
        builder.setTitle(resourceId);
        return this;
    }

    public _DlgOkCancelSkipW message(String text) {
        builder.setMessage(text);
        return this;
    }

    public _DlgOkCancelSkipW message(int resourceId) {
        builder.setMessage(resourceId);

        return this;
    }

    public _DlgOkCancelSkipW messageHtml(String html){
        builder.setMessage(fromHtml(html));

        return this;
    }


    public _DlgOkCancelSkipW cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public _DlgOkCancelSkipW okBnName(String name) {
        okBnName = name;
        return this;
    }

    public _DlgOkCancelSkipW okBnName(int nameId) {
        // The label is resolved immediately from the builder's context.
        okBnName = builder.getContext().getString(nameId);
        return this;
    }

    public _DlgOkCancelSkipW cancelBnName(String name) {
        cancelBnName = name;
        return this;
    }

    public _DlgOkCancelSkipW cancelBnName(int nameId) {
        cancelBnName = builder.getContext().getString(nameId);
        return this;
    }

    public _DlgOkCancelSkipW skipBnName(String name) {
        skipBnName = name;
        return this;
    }

    public _DlgOkCancelSkipW skipBnName(int nameId) {
        skipBnName = builder.getContext().getString(nameId);
        return this;
    }

    public void show() {
        // The OK button is always added; a null or empty label falls back to the platform's OK
        // text.
        builder.setPositiveButton(isNullOrEmpty(okBnName) ? context.getString(android.R.string.ok) : okBnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (ok != null)
                        ok.exec();
                    // If the callback throws, this explicit dismiss is skipped and the exception
                    // is only logged.
                    dialog.dismiss();
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                }
            }
        });
        // Cancel and Skip buttons appear only when their callbacks are set, so a label alone adds
        // no button.
        if (no != null)
            builder.setNegativeButton(isNullOrEmpty(cancelBnName) ? context.getString(android.R.string.cancel) : cancelBnName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (no != null)
                            no.exec();
                        dialog.dismiss();
                    } catch (Throwable e) {
                        Log.e(TAG, "", e);
                    }
                }
            });
        if (skipBn != null)
            builder.setNeutralButton(isNullOrEmpty(skipBnName) ? context.getString(android.R.string.no) : skipBnName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (skipBn != null)
                            skipBn.exec();
                        dialog.dismiss();
                    } catch (Throwable e) {
                        Log.e(TAG, "", e);
                    }
                }
            });

        // A back press or outside tap, when the dialog is cancelable, runs the same callback as
        // the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    if (no != null)
                        no.exec();
                    dialogInterface.cancel();
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                }

            }
        });

        builder.create().show();
    }

    private boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static Spanned fromHtml(String html){
        Spanned result;
        // API 24 and above need the overload that takes a flag; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }
}
