/*
 * Builds a text-input dialog with a fluent setup: the constructor creates a vertical layout with a
 * message TextView over an EditText, the chained setters fill in the title, message, value, hint
 * and callbacks, and show() attaches the layout and buttons and opens it. Each button passes the
 * EditText's current text to its callback.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;

public class DlgEditW {

    private static final String TAG = "DlgEditW";

    /**
     * Gets the entered text, and may throw; the throw is logged by show().
     */
    public interface ICallback {
        public void exec(String text) throws Exception;
    }

    private AlertDialog.Builder builder;
    private LinearLayout layout;
    private TextView textView;
    /**
     * Single-line text input that capitalises sentences; readonly() disables it.
     */
    private EditText editText;
    private ICallback ok;
    /**
     * Called from the negative button and set by either no() or setNo().
     */
    private ICallback no;

    public DlgEditW(Context context) {
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, with a smaller bottom edge above the buttons.
        layout.setPadding(50, 50, 50, 25);

        textView = new TextView(builder.getContext());
        layout.addView(textView);

        editText = new EditText(builder.getContext());
        editText.setHint(builder.getContext().getString(R.string.enter_text));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        layout.addView(editText);
    }

    public DlgEditW title(String title) {
        builder.setTitle(title);
        return this;
    }

    public DlgEditW title(int title_res_id) {
        builder.setTitle(title_res_id);
        return this;
    }

    public DlgEditW message(String message) {
        // The trailing newline leaves a blank line between the message and the input.
        textView.setText(message + "\n");
        return this;
    }

    public DlgEditW messageHtml(String message) {
        // The break tag adds the same gap as the newline in the plain-text variants.
        textView.setText(Html.fromHtml(message + "<br>"));
        return this;
    }

    public DlgEditW message(int message_res_id) {
        textView.setText(builder.getContext().getString(message_res_id) + "\n");
        return this;
    }

    public DlgEditW value(String text) {
        editText.setText(text);
        return this;
    }

    public DlgEditW hint(String hint) {
        editText.setHint(hint);
        return this;
    }

    public DlgEditW hint(int hint_res_id) {
        editText.setHint(hint_res_id);
        return this;
    }

    public DlgEditW readonly(boolean readonly) {
        editText.setEnabled(!readonly);
        return this;
    }

    public DlgEditW cancelable(boolean value) {
        builder.setCancelable(value);
        return this;
    }

    public DlgEditW ok(ICallback ok) {
        this.ok = ok;
        return this;
    }

    public DlgEditW no(ICallback no) {
        this.no = no;
        return this;
    }

    public DlgEditW setNo(ICallback no) {
        this.no = no;
        return this;
    }

    /**
     * Builders set after this call are not used, because the layout and buttons are applied here.
     */
    public void show() {

        builder.setView(layout);

        // on ok
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (ok != null)
                        ok.exec(editText.getText().toString());
                    // If the callback throws, this cancel is skipped and the error is only logged.
                    dialog.cancel();
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
        });

        // on close
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (no != null)
                        no.exec(editText.getText().toString());
                    dialog.cancel();
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
        });

        AlertDialog dialog = builder.create();

        // show
        dialog.show();

        // buttons
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtil.getButtonTextColor(builder.getContext()));
        // Button colours are set after show(), once the buttons exist.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor(builder.getContext()));
    }
}
