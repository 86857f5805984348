/*
 * isRu is true when the default locale's language code is ru, in any case.
 */
package ru.dalvilix.safephotolite.util;

import java.util.Locale;

public class XLocale {
    public static boolean isRu(){
        String s = Locale.getDefault().getLanguage();
        return s.equalsIgnoreCase("ru");
    }
}
