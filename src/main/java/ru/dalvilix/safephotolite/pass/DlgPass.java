/*
 * Builds an AlertDialog on the dialog_pass_enter layout with a digits-only field, and sends both
 * buttons to answer, which asks the ICallback whether to close. Setters called before show only
 * record values for show to apply; setPrompt, setPromptColor and setBackcolor also update a dialog
 * that is already shown. show must run before any button press, because answer dismisses the
 * dialog that show creates.
 */
package ru.dalvilix.safephotolite.pass;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ru.dalvilix.safephotolite.R;

/**
 * Digits-only password prompt (the lock keypad checks the same password), on the layout of
 * com.vs.dialog.DlgPassEnter. The callback decides whether the dialog closes; while it stays open
 * the prompt changes to the one set through setPrompt_OnWrongPass.
 */
public class DlgPass {
    private static final String TAG = "DlgPass";

    public interface ICallback {
        /**
         * ok is false on cancel. Returns true to close the dialog.
         */
        boolean exec(boolean ok, String pass);
    }

    private final AlertDialog.Builder builder;
    private final View _view;
    private final EditText edit;
    private final ICallback callback;
    private AlertDialog dialog;
    private String prompt;
    private String promptOnWrongPass;
    private Integer promptColor;
    private Integer backColor;
    private String okBnName;

    public DlgPass(Activity activity, String message, ICallback callback) {
        this.callback = callback;
        this.prompt = message;
        builder = new AlertDialog.Builder(activity);
        // Back and outside touches do not close it, so only the two buttons, through the callback,
        // end the dialog.
        builder.setCancelable(false);
        _view = activity.getLayoutInflater().inflate(R.layout.dialog_pass_enter, null);
        edit = _view.findViewById(R.id.vEditNew);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Limits accepted characters to 0 to 9 whatever the keyboard sends.
        edit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
        applyPrompt();
    }

    public void setPrompt_OnWrongPass(String prompt) {
        this.promptOnWrongPass = prompt;
    }

    public void setPromptColor(int color) {
        this.promptColor = color;
        applyPrompt();
    }

    public void setText(String text) {
        edit.setText(text);
    }

    public void setBackcolor(int color) {
        this.backColor = color;
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Only takes effect when called before show, which reads okBnName.
     */
    public void setOkButtonAsText(Activity activity) {
        okBnName = activity.getString(android.R.string.ok);
    }

    private CharSequence promptText() {
        // A null prompt is shown as an empty message.
        String text = prompt == null ? "" : prompt;
        if (promptColor == null) {
            return text;
        }
        SpannableString s = new SpannableString(text);
        // The colour span covers the whole prompt.
        s.setSpan(new ForegroundColorSpan(promptColor), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    private void applyPrompt() {
        if (dialog != null) {
            dialog.setMessage(promptText());
        }
    }

    public void show() {
        builder.setView(_view);
        builder.setMessage(promptText());
        // Listeners are set in onShow, so a false answer keeps the dialog open.
        builder.setPositiveButton(okBnName != null ? okBnName : builder.getContext().getString(android.R.string.yes), null);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Each show builds a new dialog from the same builder and view.
        dialog = builder.create();
        if (backColor != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backColor));
        }
        dialog.setOnShowListener((DialogInterface d) -> {
            // The buttons exist only once the dialog is shown, so their listeners are replaced
            // here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> answer(true));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> answer(false));
        });
        dialog.show();
    }

    private void answer(boolean ok) {
        boolean close;
        try {
            close = callback.exec(ok, edit.getText().toString());
        } catch (RuntimeException e) {
            Log.e(TAG, "answer: ", e);
            // When the callback throws, Cancel still closes the dialog and OK keeps it open.
            close = !ok;
        }
        if (close) {
            dialog.dismiss();
        } else if (promptOnWrongPass != null) {
            // The dialog stays open with the wrong-password prompt; without one set, the prompt is
            // unchanged.
            setPrompt(promptOnWrongPass);
        }
    }
}
