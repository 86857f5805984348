/*
 * Reads DFile's extra field as a favourite mark: ON is "1", OFF is null, and NONE ("-1") counts as
 * neither. getStarIcon picks the filled star only for ON.
 */
package ru.dalvilix.safephotolite.dao;

import ru.dalvilix.safephotolite.R;

public class DFileFav {

    public static final String ON = "1";
    public static final String OFF = null;
    public static final String NONE = "-1";

    public String value = OFF;

    public static boolean isON(DFile file) {
        return ON.equals(file.getExtra());
    }

    public static boolean isON(String extra) {
        return ON.equals(extra);
    }

    public static boolean isOFF(DFile file) {
        // OFF is null, so this reference comparison is a null check.
        return OFF == file.getExtra();
    }

    public static boolean isOFF(String extra) {
        return OFF == extra;
    }


    public static int getStarIcon(DFile file) {
        return isON(file) ? R.drawable.ic_baseline_star_24 : R.drawable.ic_baseline_star_border_24;
    }

}
