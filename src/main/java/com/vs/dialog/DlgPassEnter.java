/*
 * Builds and shows a one-field numeric PIN entry dialog. Chained setters fill an
 * AlertDialog.Builder and store callbacks, and show() then puts the dialog together and displays
 * it. The button listeners are replaced after the dialog appears, so a too-short entry leaves the
 * dialog open. Only an accepted entry or a cancel dismisses it. Any exception from a callback is
 * logged and handed to the error callback. Configure everything before show(), because that is
 * when the builder and callbacks are read.
 */
package com.vs.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

public class DlgPassEnter {
    private static final String TAG = "DlgPassEnter";

    /**
     * Inflated once in the constructor with no parent. Every setter and the click handler look up
     * vEditNew inside this same view, so text set earlier with setPassword is what the positive
     * button reads.
     */
    protected View _view;

    private AlertDialog.Builder builder;
    private String okBnName;
    private String noBnName;
    private ICallbackTrue _true;
    private ICallback _cancel;
    private ICallback _falseMinNumbers;
    /**
     * Minimum accepted length of the entered text, counted in characters rather than digits. It
     * defaults to 1, so an empty entry is rejected.
     */
    private int minNumbers;

    private ICallbackError error;


    public DlgPassEnter(Activity activity) {
        _view = activity.getLayoutInflater().inflate(R.layout.dialog_pass_enter, null);


        builder = new AlertDialog.Builder(activity);
        minNumbers = 1;
    }

    public DlgPassEnter setMinNumbersInPassword(int minNumbers) {
        this.minNumbers = minNumbers;
        return this;
    }

    public DlgPassEnter set1stEditTextEnable(boolean enable) {
        _view.findViewById(R.id.vEditNew).setEnabled(enable);
        return this;
    }

    /**
     * The first call picks masked or plain numeric input, which also decides how the text is
     * displayed. setRawInputType then changes only the keyboard class to the phone pad and leaves
     * that display state alone, so the masking stays.
     */
    public DlgPassEnter setShowPasswords(boolean show) {
        ((EditText) _view.findViewById(R.id.vEditNew)).setInputType(show ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        ((EditText) _view.findViewById(R.id.vEditNew)).setRawInputType(InputType.TYPE_CLASS_PHONE);
        return this;
    }

    public DlgPassEnter setPassword(String pass) {
        ((EditText) _view.findViewById(R.id.vEditNew)).setText(pass);
        return this;
    }

    public DlgPassEnter _falseMinNumbers(ICallback method) {
        _falseMinNumbers = method;
        return this;
    }

    public DlgPassEnter _true(ICallbackTrue method) {
        _true = method;
        return this;
    }

    public DlgPassEnter error(ICallbackError method) {
        error = method;
        return this;
    }

    public DlgPassEnter _cancel(ICallback method) {
        _cancel = method;
        return this;
    }

    public DlgPassEnter title(String title) {
        builder.setTitle(title);
        return this;
    }

    public DlgPassEnter title(@StringRes int title) {
        builder.setTitle(title);
        return this;
    }

    public DlgPassEnter icon(@NonNull Drawable drawable) {
        builder.setIcon(drawable);
        return this;
    }

    public DlgPassEnter icon(int icon) {
        builder.setIcon(icon);
        return this;
    }

    public DlgPassEnter message(String message) {
        builder.setMessage(message);
        return this;
    }

    public DlgPassEnter cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgPassEnter okBnName(String okBnName) {
        this.okBnName = okBnName;
        return this;
    }

    public DlgPassEnter okBnName(int okBnName) {
        // Resolved to a string right away, using the builder's context.
        this.okBnName = builder.getContext().getString(okBnName);
        return this;
    }

    public DlgPassEnter noBnName(String noBnName) {
        this.noBnName = noBnName;
        return this;
    }

    public DlgPassEnter noBnName(int noBnName) {
        this.noBnName = builder.getContext().getString(noBnName);
        return this;
    }


    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public void show() {
        builder.setView(_view);

        // Null listeners here, because the real handlers are attached in onShow. A null or empty
        // label falls back to the platform's yes and cancel strings.
        builder.setPositiveButton(isNullOrEmpty(okBnName) ? builder.getContext().getString(android.R.string.yes) : okBnName, null);
        builder.setNegativeButton(isNullOrEmpty(noBnName) ? builder.getContext().getString(android.R.string.cancel) : noBnName, null);

        final AlertDialog dialog = builder.create();
        // The buttons can only be fetched once the dialog is showing. A listener set directly on a
        // button replaces the dialog's default close-on-click behaviour.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            String pass = ((EditText) _view.findViewById(R.id.vEditNew)).getText().toString();

                            // Example: with minNumbers 4, "123" has length 3, so _falseMinNumbers
                            // runs and the dialog stays open. "1234" goes on to _true.
                            if (pass.length() < minNumbers) {
                                _falseMinNumbers.exec();
                            } else {
                                // Dismiss follows the callback, so if _true throws, the catch
                                // below runs and the dialog remains visible for another try.
                                _true.exec(pass);
                                dialog.dismiss();
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "PositiveButton click: ", t);
                            error.exec(t);
                        }
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // The cancel callback is optional. The dialog closes either way unless
                            // the callback throws.
                            if (_cancel != null)
                                _cancel.exec();

                            dialog.dismiss();
                        } catch (Throwable t) {
                            Log.e(TAG, "NegativeButton click: ", t);
                            error.exec(t);
                        }
                    }
                });
            }
        });

        dialog.show();
    }


    /**
     * Callbacks may throw checked exceptions, and the handlers in show() catch them and pass them
     * to ICallbackError.
     */
    public interface ICallback {
        void exec() throws Exception;
    }

    public interface ICallbackTrue {
        void exec(String s) throws Exception;
    }

    public interface ICallbackError {
        void exec(Throwable t);
    }
}
