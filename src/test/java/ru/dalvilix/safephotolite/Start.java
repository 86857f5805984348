/*
 * Starts the program with no setup and prints the text of the first screen to standard output,
 * headed by the app's name. print walks the decor view depth first and skips any view that is not
 * VISIBLE together with its whole subtree. Each non-empty TextView it reaches becomes an indented,
 * bracketed line.
 */
package ru.dalvilix.safephotolite;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): starts the program in its host and prints what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Program app = Program.start();
        StringBuilder out = new StringBuilder("First screen of " + app.activity.getString(R.string.app_name) + ":\n");
        print(app.activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  [").append(((TextView) v).getText()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
