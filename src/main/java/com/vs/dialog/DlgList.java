/*
 * Fluent builder for a tappable list of options, each with its own callback, plus a cancel button.
 * Labels and callbacks are kept in two parallel lists that addItem keeps aligned, so the position
 * the dialog reports on a tap indexes both. show() converts the labels to an array, wires the
 * click handlers, adds a light divider between rows and displays the dialog. Callback exceptions
 * go to the error callback given at construction.
 */
package com.vs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class DlgList {

    public interface ICallbackOk {
        void exec(int selectPos) throws Exception;
    }

    public interface ICallbackCancel {
        void exec() throws Exception;
    }

    public interface ICallbackError {
        void exec(Throwable ex);
    }

    private AlertDialog.Builder builder;
    private Context context;

    private List<String> items;
    private List<ICallbackOk> runnables;

    private String noBnName;

    private ICallbackCancel no;
    private ICallbackError error;

    public DlgList(Context context, ICallbackError error) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        items = new ArrayList<>();
        this.error = error;
        runnables = new ArrayList<>();
    }

    /**
     * Items appear in insertion order. The same label may be added twice, and each copy keeps its
     * own callback.
     */
    public DlgList addItem(String text, ICallbackOk ok) {
        items.add(text);
        runnables.add(ok);
        return this;
    }

    public DlgList addItem(int id, ICallbackOk ok) {
        items.add(context.getString(id));
        runnables.add(ok);
        return this;
    }

    public DlgList no(ICallbackCancel no) {
        this.no = no;
        return this;
    }

    public DlgList title(String text)
    {
        builder.setTitle(text);
        return this;
    }

    public DlgList title(int id)
    {
        builder.setTitle(id);
        return this;
    }

    public DlgList cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgList noBnName(String name) {
        noBnName = name;
        return this;
    }

    public DlgList noBnName(int id) {
        noBnName = builder.getContext().getString(id);
        return this;
    }

    private static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String[] listToArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    public void show()
    {
        builder.setItems(listToArray(items),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The tapped position selects the callback and is also passed to it. cancel()
                    // runs only if the callback returns normally; if it throws, the throwable goes
                    // to error instead.
                    runnables.get(which).exec(which);
                    dialog.cancel();
                } catch (Throwable e) {
                    if (error != null) error.exec(e);
                }
            }
        });

        // An unset or empty name falls back to the platform cancel label. no is read at click
        // time, so it may be set after show().
        builder.setNegativeButton(isNullOrEmpty(noBnName) ? context.getString(android.R.string.cancel) : noBnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (no != null) no.exec();
                } catch (Throwable e) {
                    if (error != null) error.exec(e);
                }
            }
        });

        // The dialog is created before it is shown so that its ListView exists and the divider can
        // be styled; the divider height of 2 is in pixels.
        AlertDialog dlg = builder.create();
        ListView listView = dlg.getListView();
        ColorDrawable divider = new ColorDrawable(Color.parseColor("#dddddd"));
        listView.setDivider(divider);
        listView.setDividerHeight(2);
        dlg.show();
    }
}
