/*
 * Static shortcuts that show a short or long Toast from either a string or a string resource id.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.content.Context;
import android.widget.Toast;

public class DlgToast {

    /**
     * The toast is built on getApplicationContext() of the given context, not on the context
     * itself.
     */
    public static void showLong(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void showShort(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, int id) {
        Toast.makeText(context.getApplicationContext(), id, Toast.LENGTH_LONG).show();
    }

    public static void showShort(Context context, int id) {
        Toast.makeText(context.getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }

}
