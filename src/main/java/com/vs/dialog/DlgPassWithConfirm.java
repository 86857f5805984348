/*
 * Builds and shows a numeric PIN dialog with an entry field and a confirmation field, set up
 * through chained setters and displayed by show(). When the positive button is pressed, the entry
 * is checked first for length and then against the confirmation. Each failed check calls its own
 * callback and keeps the dialog open, and only a passing pair reaches _true and closes the dialog.
 * Callback exceptions are logged and passed to the error callback. Setters must run before show(),
 * which is when the builder and callbacks are read.
 */
package com.vs.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.vs.dialog.util.WebLink;

public class DlgPassWithConfirm {
    private static final String TAG = "DlgPassWithConfirm";

    /**
     * Inflated once in the constructor. vEditNew and vEditConfirm are looked up inside it by every
     * setter and by the click handler.
     */
    private View _view;

    private AlertDialog.Builder builder;
    private String okBnName;
    private String noBnName;
    private ICallbackTrue _true;
    private ICallback _cancel;
    private ICallback _falseConfirm;
    private ICallback _falseMinNumbers;
    /**
     * Minimum length of the entry in characters, defaulting to 1, so an empty entry fails before
     * the confirmation is compared.
     */
    private int minNumbers;

    private ICallbackError error;


    /**
     * Package-private, so instances can only be created from inside com.vs.dialog.
     */
    DlgPassWithConfirm(Activity activity) {
        _view = activity.getLayoutInflater().inflate(R.layout.dialog_pass_with_comfirm, null);

        builder = new AlertDialog.Builder(activity);
        minNumbers = 1;
    }

    public DlgPassWithConfirm setMinNumbersInPassword(int minNumbers) {
        this.minNumbers = minNumbers;
        return this;
    }

    public DlgPassWithConfirm set1stEditTextEnable(boolean enable) {
        _view.findViewById(R.id.vEditNew).setEnabled(enable);
        return this;
    }

    /**
     * Moves input focus to the confirmation field, for example after setPassword has already
     * filled the first one.
     */
    public DlgPassWithConfirm setFocusTo2ndEditText() {
        _view.findViewById(R.id.vEditConfirm).requestFocus();
        return this;
    }

    /**
     * Both fields get the same masking choice. setRawInputType then switches only the keyboard to
     * the phone pad and keeps the masked or plain display chosen by setInputType.
     */
    public DlgPassWithConfirm setShowPasswords(boolean show) {
        ((EditText) _view.findViewById(R.id.vEditNew)).setInputType(show ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        ((EditText) _view.findViewById(R.id.vEditConfirm)).setInputType(!show ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_NUMBER);
        ((EditText) _view.findViewById(R.id.vEditNew)).setRawInputType(InputType.TYPE_CLASS_PHONE);
        ((EditText) _view.findViewById(R.id.vEditConfirm)).setRawInputType(InputType.TYPE_CLASS_PHONE);
        return this;
    }

    public DlgPassWithConfirm setPassword(String pass) {
        ((EditText) _view.findViewById(R.id.vEditNew)).setText(pass);
        return this;
    }

    public DlgPassWithConfirm _falseConfirm(ICallback method) {
        _falseConfirm = method;
        return this;
    }

    public DlgPassWithConfirm _falseMinNumbers(ICallback method) {
        _falseMinNumbers = method;
        return this;
    }

    public DlgPassWithConfirm _true(ICallbackTrue method) {
        _true = method;
        return this;
    }

    public DlgPassWithConfirm error(ICallbackError method) {
        error = method;
        return this;
    }

    public DlgPassWithConfirm _cancel(ICallback method) {
        _cancel = method;
        return this;
    }

    public DlgPassWithConfirm title(String title) {
        builder.setTitle(title);
        return this;
    }

    public DlgPassWithConfirm title(@StringRes int title) {
        builder.setTitle(title);
        return this;
    }

    public DlgPassWithConfirm icon(Drawable drawable) {
        builder.setIcon(drawable);
        return this;
    }

    public DlgPassWithConfirm icon(int icon) {
        builder.setIcon(icon);
        return this;
    }

    public DlgPassWithConfirm message(String message) {
        builder.setMessage(message);
        return this;
    }

    public DlgPassWithConfirm message(int message) {
        builder.setMessage(message);
        return this;
    }

    /**
     * The message becomes whatever WebLink.fromHtml returns for the given markup, not the raw
     * string.
     */
    public DlgPassWithConfirm messageHtml(String html) {
        builder.setMessage(WebLink.fromHtml(html));
        return this;
    }

    public DlgPassWithConfirm cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgPassWithConfirm okBnName(String okBnName) {
        this.okBnName = okBnName;
        return this;
    }

    public DlgPassWithConfirm okBnName(int okBnName) {
        this.okBnName = builder.getContext().getString(okBnName);
        return this;
    }

    public DlgPassWithConfirm noBnName(String noBnName) {
        this.noBnName = noBnName;
        return this;
    }

    public DlgPassWithConfirm noBnName(int noBnName) {
        this.noBnName = builder.getContext().getString(noBnName);
        return this;
    }


    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public void show() {
        builder.setView(_view);

        // Null listeners on purpose, because onShow installs the handlers. A null or empty label
        // falls back to the platform yes and cancel strings.
        builder.setPositiveButton(isNullOrEmpty(okBnName) ? builder.getContext().getString(android.R.string.yes) : okBnName, null);
        builder.setNegativeButton(isNullOrEmpty(noBnName) ? builder.getContext().getString(android.R.string.cancel) : noBnName, null);

        final AlertDialog dialog = builder.create();
        // The buttons exist only once the dialog is shown. Setting their click listeners directly
        // stops the dialog from closing on its own after a failed check.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            String pass = ((EditText)_view.findViewById(R.id.vEditNew)).getText().toString();
                            String pass2 = ((EditText) _view.findViewById(R.id.vEditConfirm)).getText().toString();

                            // Order matters: length is tested before equality. With minNumbers 4,
                            // an entry of "12" fails on length even if the confirmation matches.
                            // "1234" against "1243" passes the length check and calls
                            // _falseConfirm. "1234" in both fields reaches _true.
                            if (pass.length() < minNumbers) {
                                _falseMinNumbers.exec();
                            } else if (!pass.equals(pass2)) {
                                _falseConfirm.exec();
                            } else {
                                // Dismiss comes after _true, so if that callback throws, the error
                                // path runs and the dialog stays open.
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
                            // The cancel callback is optional. Without it, the button simply
                            // closes the dialog.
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
     * Callbacks may throw checked exceptions, which the click handlers catch and pass to
     * ICallbackError.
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
