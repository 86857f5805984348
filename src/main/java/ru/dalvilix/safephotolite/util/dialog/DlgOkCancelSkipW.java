/*
 * Builds and shows a confirmation AlertDialog through chained calls, with OK, Cancel and an
 * optional Skip button. The title, message and cancelable setters write straight into the wrapped
 * AlertDialog.Builder. Callbacks and button labels are kept in fields and read when show()
 * attaches the buttons. A label left null or empty falls back to a system or app string. The Skip
 * button exists only if skip() was given a non-null callback before show(), and after showing,
 * each present button gets the theme's button text color.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import com.vs.dialog.util.WebLink;

public class DlgOkCancelSkipW {

    private static final String TAG = DlgOkCancelSkipW.class.getSimpleName();

    public interface ICallback {

        void exec() throws Exception;

    }

    /**
     * Holds the title, message and cancelable state until show() creates the dialog; each setter
     * that forwards to it returns this for chaining.
     */
    private AlertDialog.Builder builder;
    /**
     * The click listeners read these callback fields when a button is clicked, not when show()
     * runs, so a callback set after show() is still the one called.
     */
    private ICallback ok = null;
    private ICallback cancelCallback = null;
    private ICallback skipBn = null;
    private String okBnName;
    private String cancelBnName;
    private String skipBnName;
    private Context context = null;

    public DlgOkCancelSkipW(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        // Dialogs start non-cancelable, so Back and outside taps do not close them unless
        // cancelable(true) is called.
        builder.setCancelable(false);
    }

    public DlgOkCancelSkipW ok(ICallback ok) {
        this.ok = ok;
        return this;
    }

    public DlgOkCancelSkipW cancel(ICallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    public DlgOkCancelSkipW skip(ICallback exec) {
        this.skipBn = exec;
        return this;
    }


    public DlgOkCancelSkipW title(String title) {
        builder.setTitle(title);
        return this;
    }
    public DlgOkCancelSkipW title(int titleStringId) {
        builder.setTitle(titleStringId);
        return this;
    }

    public DlgOkCancelSkipW message(String message) {
        builder.setMessage(message);
        return this;
    }
    public DlgOkCancelSkipW message(int stringId) {
        builder.setMessage(stringId);
        return this;
    }

    public DlgOkCancelSkipW messageHtml(String html) {
        builder.setMessage(WebLink.fromHtml(html));
        return this;
    }

    public DlgOkCancelSkipW cancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DlgOkCancelSkipW okBnName(String okBnName) {
        this.okBnName = okBnName;
        return this;
    }
    /**
     * Resolves the resource at call time through the builder's context; the other int label
     * setters do the same.
     */
    public DlgOkCancelSkipW okBnName(int id) {
        okBnName = builder.getContext().getString(id);
        return this;
    }
    public DlgOkCancelSkipW cancelBnName(String cancelBnName) {
        this.cancelBnName = cancelBnName;
        return this;
    }
    public DlgOkCancelSkipW cancelBnName(int id) {
        cancelBnName = builder.getContext().getString(id);
        return this;
    }

    public DlgOkCancelSkipW skipBnName(String skipBnName) {
        this.skipBnName = skipBnName;
        return this;
    }
    public DlgOkCancelSkipW skipBnName(int id) {
        skipBnName = builder.getContext().getString(id);
        return this;
    }

    public void show() {
        // A null or empty label uses the platform OK string; for example okBnName("") still shows
        // the system OK text.
        builder.setPositiveButton(StringUtil.isNullOrEmpty(okBnName) ? context.getString(android.R.string.ok) : okBnName, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs before dialog.cancel(). Any Throwable from it, Errors
                        // included, is logged with the class tag and does not reach the click
                        // dispatch.
                        try {
                            if (ok != null)
                                ok.exec();
                            dialog.cancel();
                        } catch (Throwable e) {
                            L.e(TAG, e);
                        }
                    }
                });

        builder.setNegativeButton(StringUtil.isNullOrEmpty(cancelBnName) ? context.getString(android.R.string.cancel) : cancelBnName,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (cancelCallback != null)
                                cancelCallback.exec();
                            dialog.cancel();
                        } catch (Throwable e) {
                            L.e(TAG, e);
                        }
                    }
                });

        // With no skip callback, no neutral button is added at all. Its default label is the app's
        // skip string.
        if(skipBn!=null) {
            builder.setNeutralButton(StringUtil.isNullOrEmpty(skipBnName) ? context.getString(R.string.skip) : skipBnName,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (skipBn != null)
                                    skipBn.exec();
                                dialog.cancel();
                            } catch (Throwable e) {
                                L.e(TAG, e);
                            }
                        }
                    });
        }
        // Buttons are fetched only after show(), because AlertDialog creates its button views when
        // the dialog is first shown.
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtil.getButtonTextColor((builder.getContext())));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor((builder.getContext())));
        // Uses the same guard as when the button is added, so only a configured Skip button is
        // recolored.
        if(skipBn!=null)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ThemeUtil.getButtonTextColor((builder.getContext())));
    }

}
