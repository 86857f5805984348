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

/**
 * Non-cancelable spinner dialog. The shown flag keeps repeated show() or cancel() calls from
 * stacking or re-cancelling.
 */
public class DlgProgress {
    Dialog d;
    public boolean shown;


    public DlgProgress(Context context, String message) {
        d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_progress);
        Window window = d.getWindow();

        if (window != null) {
            // A transparent window background leaves only the layout's own content visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ProgressBar b = d.findViewById(R.id.progress);
        b.getIndeterminateDrawable().setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN);

        TextView tv1 = d.findViewById(R.id.progress_text_1);

        // A null message hides the text view completely, so it takes no space.
        if (message != null) {
            tv1.setText(message);
            tv1.setVisibility(View.VISIBLE);
        } else {
            tv1.setVisibility(View.GONE);
        }

        // The back key and outside taps do not close it. Only cancel() does.
        d.setCancelable(false);
    }


    public void show() {
        if (!shown)
            d.show();

        shown = true;
    }

    public void cancel() {
        if (shown)
            d.cancel();

        shown = false;
    }


    public View getView() {
        return d.findViewById(R.id.root);
    }
}
