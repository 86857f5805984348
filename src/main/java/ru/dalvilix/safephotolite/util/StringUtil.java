/*
 * Stateless string helpers: null or empty checks, hex parsing and decoding, left padding,
 * first-letter capitalizing, number formatting with DecimalFormat patterns, regex trimming and
 * truncation.
 */
package ru.dalvilix.safephotolite.util;

import android.content.Context;

import java.math.BigInteger;
import java.text.DecimalFormat;

public class StringUtil {
    private static final String TAG = "StringUtil";

    public static boolean isNullOrEmpty(String s) {
        if (s == null || s.isEmpty())
            return true;
        return false;
    }

    /**
     * Parses base 16 into a long, so "ff" gives 255. Non-hex text, or a value above the signed
     * long range, throws NumberFormatException.
     */
    public static long hexToInt(String hex) {
        return Long.parseLong(hex, 16);
    }

    /**
     * Example: "a" gives 1010, which is padded to 00001010. Inputs wider than a byte come back
     * unpadded, so "1ff" gives nine digits.
     */
    public static String hexByteTo8Bin(String hex) {
        BigInteger bi = new BigInteger(hex, 16);
        String binary = bi.toString(2);
        // already 8 binary digits, nothing to pad
        if (binary.length() >= 8)
            return binary;
        // left-pad the binary form with zeros to 8 digits
        return String.format("%0" + (8 - binary.length()) + "d%s", 0, binary);
    }

    /**
     * len must be at least s.length(). The zero-filled format string supplies the missing width,
     * and its zeros are then turned into crep. Example: fill("7", ' ', 3) builds "00", then
     * returns "  7".
     */
    public static String fill(String s, char crep, int len) {
        if (len == s.length())
            return s;
        // pad only the prefix, so zeros inside s are kept
        return String.format("%0" + (len - s.length()) + "d", 0).replace('0', crep) + s;
    }

    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        // 49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {

            // grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            // convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            // convert the decimal to character
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * Only the first character is uppercased and the rest is kept, so "hello World" becomes "Hello
     * World". null stays null and "" stays "".
     */
    public static String capitalizeSentence(String s) {
        if (s == null)
            return null;
        if (s.length() == 1)
            s = s.toUpperCase();
        else if (s.length() > 1)
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
        else
            s = "";
        return s;
    }

    /**
     * Applies the same rule to a string resource; an empty resource gives "".
     */
    public static String capitalizeSentence(Context context, int resId) {

        String s = context.getString(resId);
        if (isNullOrEmpty(s)) {
            s = "";
        } else if (s.length() == 1) {
            s = s.toUpperCase();
        } else if (s.length() > 1) {
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
        }
        return s;
    }

    public static String formatSum(double sum) {
        // Always shows two fraction digits, grouped in threes with the default locale's
        // separators. For example, 1234.5 gives 1,234.50 in English locales.
        return new DecimalFormat("###,###,##0.00").format(sum);
    }

    public static String formatRate(double sum) {
        // Shows up to five fraction digits and drops trailing zeros. formatRate2 is the same
        // without grouping, so 1234.5 gives 1,234.5 here and 1234.5 there.
        return new DecimalFormat("###,###.#####").format(sum);
    }

    public static String formatRate2(double sum) {
        return new DecimalFormat("###.#####").format(sum);
    }

    public static String trimStart(String o, String chars) {
        // chars is a regular expression, so metacharacters must be escaped and + applies only to
        // its last element. For example, trimStart("000123", "0") gives "123".
        return o.replaceAll("^" + chars + "+", "");
    }

    public static String trimEnd(String o, String chars) {
        return o.replaceAll(chars + "+$", "");
    }

    /**
     * Strings of nine or more characters keep their first eight plus "...", so "Holidays_album"
     * becomes "Holidays...". Shorter strings are returned unchanged.
     */
    public static String ellipsize(String oldTitle, int c) {
        String newTitle = oldTitle;
        if (oldTitle.length() >= 9) {
            newTitle = oldTitle.substring(0, 8) + "...";
        }
        return newTitle;
    }

}
