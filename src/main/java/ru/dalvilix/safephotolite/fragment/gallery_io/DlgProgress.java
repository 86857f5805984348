/*
 * Wraps an Android Dialog that shows a tinted spinner, an optional title line and an optional
 * cancel button. The shown flag tracks whether the dialog is on screen, so show and cancel can
 * each be called again without acting on the dialog twice. The caller creates it, updates the
 * title line through text while work runs, and closes it with cancel.
 */
package ru.dalvilix.safephotolite.fragment.gallery_io;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.dalvilix.safephotolite.R;

public class DlgProgress {
    /**
     * True between show and cancel. Both methods check it, so a repeated call leaves the dialog
     * alone.
     */
    public boolean shown;
    Dialog d;

    public DlgProgress(Context context, String title, Runnable onCancel) {

        d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_progress_io);

        Window window = d.getWindow();
        if (window != null) {
            // A transparent window background means only the inflated layout draws.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

        ProgressBar bar = d.findViewById(R.id.progress);
        // SRC_IN keeps the spinner's shape but paints it translucent white.
        bar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#66ffffff"),
                PorterDuff.Mode.SRC_IN);

        TextView text1 = d.findViewById(R.id.progress_text_1);
        if (title != null) {
            text1.setText(title);
            text1.setVisibility(View.VISIBLE);
        } else {
            text1.setVisibility(View.GONE);
        }
        // Back presses and outside touches cannot dismiss it. It closes only through cancel, which
        // keeps the shown flag accurate.
        d.setCancelable(false);
        if (onCancel != null) {
            d.findViewById(R.id.progress_cancel).setVisibility(View.VISIBLE);
            d.findViewById(R.id.progress_cancel).setOnClickListener(v -> {
                // cancel runs first, so the dialog is closed and shown is false by the time the
                // caller's code runs.
                cancel();
                onCancel.run();
            });
        }else{
            d.findViewById(R.id.progress_cancel).setVisibility(View.GONE);
        }
    }

    public void text(String text1) {
        // A null text leaves the line as it is. This method never changes visibility, so a line
        // hidden because the title was null stays hidden.
        if (text1 == null) {
            return;
        }
        TextView text1view = d.findViewById(R.id.progress_text_1);
        text1view.setText(text1);
    }

    public void show() {
        if (!shown) {
            d.show();
        }
        shown = true;
    }

    public void cancel() {
        if (shown) {
            d.cancel();
        }
        shown = false;
    }

    public View getView() {
        return d.findViewById(R.id.root);
    }
}
