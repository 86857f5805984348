/*
 * Wraps an androidx AlertDialog holding an inflated progress layout: a text line and a ProgressBar
 * that callers update while work runs. The dialog is created once in the constructor, and show()
 * does nothing while it is already visible. close() just hides the dialog, while cancel() also
 * notifies the listener.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.dalvilix.safephotolite.R;

public class DlgProgress {
    private static final String TAG = "DlgProgress";

    public interface IDlgProgressResult
    {
        public void onBnCancel();
    }

    private AlertDialog dialog;
    private View view;
    ProgressBar pb;
    Activity mA;
    IDlgProgressResult listener;

    public DlgProgress(Activity mA, IDlgProgressResult listener)
    {
        this.mA = mA;
        this.listener=listener;

        view = mA.getLayoutInflater().inflate(R.layout.dlg_progress, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.mA);

        builder.setView(view);
        // Not cancelable, so the dialog stays up until close() or cancel() is called.
        builder.setCancelable(false);

        pb = view.findViewById(R.id.msgbox_progress_pb);
        // The bar starts at zero with the layout's own maximum until setMax() is called.
        pb.setProgress(0);

        dialog = builder.create();
    }

    public void setText(String text)
    {
        ((TextView)view.findViewById(R.id.msgbox_progress_tv_content)).setText(text);
    }

    public void setMax(int max)
    {
        pb.setMax(max);
    }

    public void setProgress(int pr)
    {
        pb.setProgress(pr);
    }

    public void cancel()
    {
        dialog.cancel();
        listener.onBnCancel();
    }

    public void close()
    {
        dialog.cancel();
    }

    public void increment()
    {
        // Wraps around instead of stopping at the end. With max 100, progress 98 becomes 99; from
        // 99 the next step reaches 100, which is not below max, so the bar restarts at 1.
        int pr = pb.getProgress()+1;
        if (pr>=pb.getMax())
        {
            pb.setProgress(1);
        } else {
            pb.setProgress(pr);
        }
    }

    public void show()
    {
        if (dialog==null) return;
        // Repeated show() calls while the dialog is visible do nothing.
        if (dialog.isShowing()) return;
        dialog.show();
    }
}
