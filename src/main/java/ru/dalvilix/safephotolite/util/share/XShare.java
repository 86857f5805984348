/*
 * Launches send intents: an email with recipients, subject and body, or a plain-text share through
 * the system chooser.
 */
package ru.dalvilix.safephotolite.util.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class XShare {

    public static void email(Context context, String[] emailTo, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // The message/rfc822 type asks for apps that handle email messages rather than any text
        // receiver.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        // Throws when no app handles the intent; callers catch it.
        context.startActivity(emailIntent);
    }

    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapping the intent in a chooser with a null title shows the system picker every time,
        // instead of a remembered default app.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
