/*
 * write places text on the system clipboard as a plain-text clip; read returns null without
 * consulting the clipboard.
 */
package ru.dalvilix.safephotolite.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class XClipboard {
    public static void write(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label only describes the clip; pasting reads the text.
        ClipData clip = ClipData.newPlainText("text label", text);
        clipboard.setPrimaryClip(clip);
    }
    public static String read(Context context) {
        return null;
    }
}
