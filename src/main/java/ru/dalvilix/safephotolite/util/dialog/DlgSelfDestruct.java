/*
 * Presents a full-screen, untitled, non-cancelable dialog for self-destruct settings: two
 * checkboxes, a maximum guess count and a count of guesses before a warning. Callers fill it
 * through the set_ methods, show it, and read the values back through the get_ methods when the
 * listener reports OK or Cancel. One click listener sends all four buttons to XonClick. There, OK
 * and Cancel report and close, and the two choose buttons open a DlgList of preset numbers whose
 * pick is written into the matching text view.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class DlgSelfDestruct {

    private static final String TAG = DlgSelfDestruct.class.getSimpleName();

    public interface IResult
    {
        void onBnOkCancelClick(boolean okClick);
    }

    private Dialog dialog;
    private Activity activity;
    private IResult listener;

    public DlgSelfDestruct(Activity activity, IResult listener)
    {
        this.activity = activity;
        this.listener = listener;
        // android.R.style.Theme is a full-window theme rather than a dialog theme. The title bar
        // is removed before setContentView, the order requestWindowFeature requires.
        dialog = new Dialog(this.activity, android.R.style.Theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_self_destruct);
        dialog.setCancelable(false);

        // clickListener is already set at this point, because field initializers run before the
        // constructor body even though the field is declared further down.
        dialog.findViewById(R.id.dlg_self_destruct_ok).setOnClickListener(clickListener);
        dialog.findViewById(R.id.dlg_self_destruct_cancel).setOnClickListener(clickListener);
        dialog.findViewById(R.id.dlg_self_destruct_bn_max_guess).setOnClickListener(clickListener);
        dialog.findViewById(R.id.dlg_self_destruct_bn_n_guess_left_warn).setOnClickListener(clickListener);
    }

    public void setTitle(String text)
    {
        ((TextView)dialog.findViewById(R.id.dlg_self_destruct_title)).setText(text);
    }

    public boolean get_self_destruct_enable()
    {
        return ((CheckBox)dialog.findViewById(R.id.dlg_self_destruct_enable)).isChecked();
    }
    public void set_self_destruct_enable(boolean value)
    {
        ((CheckBox)dialog.findViewById(R.id.dlg_self_destruct_enable)).setChecked(value);
    }

    public boolean get_warn_show()
    {
        return ((CheckBox)dialog.findViewById(R.id.dlg_self_destruct_warn_show)).isChecked();
    }
    public void set_warn_show(boolean value)
    {
        ((CheckBox)dialog.findViewById(R.id.dlg_self_destruct_warn_show)).setChecked(value);
    }

    /**
     * The count exists only as the view's text; Integer.valueOf throws NumberFormatException if
     * that text is not a whole number.
     */
    public int get_max_guess()
    {
        String text = ((TextView)dialog.findViewById(R.id.dlg_self_destruct_tv_max_guess)).getText().toString();
        return Integer.valueOf(text);
    }
    /**
     * The value is written with toString, so after any set the view holds a plain decimal number
     * that the getter can parse.
     */
    public void set_max_guess(Integer value)
    {
        ((TextView)dialog.findViewById(R.id.dlg_self_destruct_tv_max_guess)).setText(value.toString());
    }

    public int get_n_guess_before_warn()
    {
        String text = ((TextView)dialog.findViewById(R.id.dlg_self_destruct_tv_n_guess_left_warn)).getText().toString();
        return Integer.valueOf(text);
    }
    public void set_n_guess_before_warn(Integer value)
    {
        ((TextView)dialog.findViewById(R.id.dlg_self_destruct_tv_n_guess_left_warn)).setText(value.toString());
    }

    public void close()
    {
        dialog.cancel();
    }

    public void show()
    {
        dialog.show();
    }

    public void XonClick(View view)
    {
        try {
            // OK and Cancel call the listener before close(), so the listener can read the current
            // values through the getters.
            if (view.getId()==R.id.dlg_self_destruct_ok) {
                listener.onBnOkCancelClick(true);
                close();
            } else if (view.getId()==R.id.dlg_self_destruct_cancel) {
                listener.onBnOkCancelClick(false);
                close();
            } else if (view.getId()==R.id.dlg_self_destruct_bn_max_guess) {
                // The picked position indexes this same array, so choosing the fourth entry, index
                // 3, sets the maximum to 40.
                String[] items = new String[]{"10","20","30","40","50","60","70","80","90","100","200","300","400","500", "1000"};
                DlgList.show(activity, "", items, new DlgList.IResult() {
                    @Override public void onBnCancel() {}
                    @Override public void onItemClick(int pos) {
                        set_max_guess(Integer.valueOf(items[pos]));
                    }
                });
            } else if (view.getId()==R.id.dlg_self_destruct_bn_n_guess_left_warn) {
                // This list also offers 3 as the smallest warning threshold; the pick is written
                // back the same way.
                String[] items = new String[]{"3", "10","20","30","40","50","60","70","80","90","100","200","300","400","500", "1000"};
                DlgList.show(activity, "", items, new DlgList.IResult() {
                    @Override public void onBnCancel() {}
                    @Override public void onItemClick(int pos) {
                        set_n_guess_before_warn(Integer.valueOf(items[pos]));
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions from the listener or from opening a list are logged and not rethrown.
            L.e(TAG, e);
        }
    }

    /**
     * Shared by all four buttons; every click is forwarded to XonClick, which tells the buttons
     * apart by view id.
     */
    private OCL clickListener = new OCL() {
        @Override
        public void onC(View view) {
            XonClick(view);
        }
    };

}
