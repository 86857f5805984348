/*
 * Wraps a title-less Dialog with a transparent window that shows a tinted indeterminate spinner
 * and an optional message line. The dialog cannot be cancelled by the user. The shown flag keeps
 * repeated show() or cancel() calls from acting twice.
 */
package com.vs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DlgProgress {
    Dialog dialog;
    public boolean shown;


    public DlgProgress(Context context, String message) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress);
        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ProgressBar progressBar = dialog.findViewById(R.id.progress);
        // Tints the spinner with translucent white, drawn only where the drawable itself has
        // pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN);

        TextView tv1 = dialog.findViewById(R.id.progress_text_1);

        // A null message hides the text view completely, so it takes up no space.
        if (message != null) {
            tv1.setText(message);
            tv1.setVisibility(View.VISIBLE);
        } else {
            tv1.setVisibility(View.GONE);
        }

        // Back presses and outside taps do not close it, so cancel() is the only way it goes away.
        dialog.setCancelable(false);
    }


    /**
     * Guarded by shown, so a second show() without a cancel() in between does nothing.
     */
    public void show() {
        if (!shown)
            dialog.show();

        shown = true;
    }

    public void cancel() {
        if (shown)
            dialog.cancel();

        shown = false;
    }


    public View getView() {
        return dialog.findViewById(R.id.root);
    }
}
