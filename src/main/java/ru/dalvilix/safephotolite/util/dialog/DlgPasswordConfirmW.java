/*
 * Lays out a labelled password field and a labelled confirmation field in a vertical LinearLayout,
 * with chained setters for the title and for the first field's value, hint and editability. show()
 * attaches the form and two buttons. OK checks that the first field is non-empty and equal to the
 * second before passing its text to the ok callback. No passes the first field's text to the
 * cancel callback. Validation failures are reported with short toasts.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;

@Deprecated
public class DlgPasswordConfirmW {

    private static final String TAG = DlgPasswordConfirmW.class.getSimpleName();

    public interface ICallback {

        void exec(String responseStr) throws Exception;
    }

    /**
     * These fields keep the views built in the constructor so that the setters and show() can
     * reach them.
     */
    private AlertDialog.Builder builder;
    private ICallback ok = null;
    private ICallback cancelCallback = null;
    private TextView tv;
    private EditText et;
    private TextView tv2;
    private EditText et2;
    private android.widget.LinearLayout layout;

    public DlgPasswordConfirmW(Context context) throws Exception {
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        layout = new android.widget.LinearLayout(builder.getContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Padding values are in pixels, so this spacing does not scale with screen density.
        layout.setPadding(50, 50, 50, 25);

        tv = new TextView(builder.getContext());
        tv.setText(R.string.password);
        layout.addView(tv);
        et = new EditText(builder.getContext());
        // Only the first field is limited to numeric input; the confirmation field keeps the
        // default text input type.
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(et);

        tv2 = new TextView(builder.getContext());
        tv2.setText(R.string.confirm_password);
        layout.addView(tv2);
        et2 = new EditText(builder.getContext());
        layout.addView(et2);

        throw new Exception("Class not implemented");
    }

    public DlgPasswordConfirmW title(String title) {
        builder.setTitle(title);
        return this;
    }

    public DlgPasswordConfirmW title(int string_id) {
        builder.setTitle(string_id);
        return this;
    }

    /**
     * value, hint and readonly act only on the first field; the confirmation field is never
     * prefilled, hinted or disabled.
     */
    public DlgPasswordConfirmW value(String value) {
        et.setText(value);
        return this;
    }

    public DlgPasswordConfirmW hint(String value) {
        et.setHint(value);
        return this;
    }

    public DlgPasswordConfirmW hint(int string_id) {
        et.setHint(string_id);
        return this;
    }

    public DlgPasswordConfirmW readonly(boolean value) {
        // readonly(true) disables the first field, so its text cannot be edited.
        et.setEnabled(!value);
        return this;
    }

    public DlgPasswordConfirmW cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgPasswordConfirmW ok(ICallback ok) {
        this.ok = ok;
        return this;
    }

    public DlgPasswordConfirmW setNo(ICallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    public void show() {
        // The form is attached at show() time, after any value or hint calls have already changed
        // it.
        builder.setView(layout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (et.length() == 0) {
                        if (et.requestFocus()) {
                            DlgToast.showShort(builder.getContext(), builder.getContext().getString(R.string.enter_pass));
                        } else if (et2.length() == 0) {
                            DlgToast.showShort(builder.getContext(), builder.getContext().getString(R.string.confirm_password));
                        }
                        // An empty first field stops here, so the ok callback never receives an
                        // empty string.
                        return;
                    }
                    // The two texts are compared as plain strings. For example, "1234" against
                    // "1243" shows the wrong-code toast and returns without calling ok.
                    if (!et.getText().toString().equals(et2.getText().toString())) {
                        DlgToast.showShort(builder.getContext(), builder.getContext().getString(R.string.pass_code_wrong_try_again));
                        return;
                    }

                    // Only a non-empty value that matches the confirmation reaches the callback.
                    if (ok != null)
                        ok.exec(et.getText().toString());
                    dialog.cancel();
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
        });

        // The negative label is the platform's no string, not the app's own resource.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The cancel callback also receives the first field's current text, which may
                    // be empty.
                    if (cancelCallback != null)
                        cancelCallback.exec(et.getText().toString());
                    dialog.cancel();
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtil.getButtonTextColor(builder.getContext()));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor(builder.getContext()));
    }

}
