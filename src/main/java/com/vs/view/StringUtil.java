package com.vs.view;

import android.content.Context;

import java.math.BigInteger;
import java.text.DecimalFormat;

class StringUtil {

    private static final String TAG = "StringUtil";

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static long hexToInt(String hexLong) {
        return Long.parseLong(hexLong, 16);
    }

    /**
     * Parses hex and left-pads the binary to 8 digits. For example, "A" becomes "1010" and then
     * "00001010".
     */
    public static String hexByteTo8Bin(String hexByte) {
        BigInteger big = new BigInteger(hexByte, 16);
        String bin = big.toString(2);
        // Already 8 or more digits: nothing to pad
        if (bin.length() >= 8) {
            // Longer results are returned unpadded.
            return bin;
        }
        return String.format("%0" + (8 - bin.length()) + "d%s", 0, bin);
    }

    /**
     * Left-pads s with filler up to length, for example fill("7", ' ', 3) gives "  7". length must
     * not be less than s.length(), or the format string becomes invalid.
     */
    public static String fill(String s, char filler, int length) {
        if (length == s.length()) {
            return s;
        }
        return String.format("%0" + (length - s.length()) + "d", 0).replace('0', filler) + s;
    }

    /**
     * Each hex pair becomes one char, so "4142" gives "AB". A trailing odd digit is dropped.
     */
    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * null stays null and an empty string stays empty. Only the first character is upper-cased.
     */
    public static String capitalizeSentence(String input) {
        // Check if the string is null
        if (input == null) return null;
            // Check the string's length and if the length is 1, then return the char uppercase
            // Because it is necessary to get the substring from the index 0 to index 1 for other lengths
        else if (input.length() == 1) return input.toUpperCase();
        else if (input.length() > 1) {
            // Return the capitalized first letter and concatenate the rest of the string by
            // getting it from the first index.
            return input.substring(0, 1).toUpperCase() + input.substring(1);
        }
        // The string is empty
        return "";
    }

    public static String capitalizeSentence(Context context, int id) {
        // Check if the string is null or empty
        String input = context.getString(id);
        if (isNullOrEmpty(input)) input = "";
            // Check the string's length and if the length is 1, then return the char uppercase
            // Because it is necessary to get the substring from the index 0 to index 1 for other lengths
        else if (input.length() == 1) input = input.toUpperCase();
        else if (input.length() > 1) {
            // Return the capitalized first letter and concatenate the rest of the string by
            // getting it from the first index.
            input = input.substring(0, 1).toUpperCase() + input.substring(1);
        }
        return input;
    }

    /**
     * Always two fraction digits with grouping. For example, 1234.5 gives "1,234.50" in an English
     * locale; separators follow the default locale.
     */
    public static String formatSum(double d) {
        return new DecimalFormat("###,###,##0.00").format(d);
    }

    public static String formatRate(double d) {
        return new DecimalFormat("###,###.#####").format(d);
    }

    public static String formatRate2(double d) {
        return new DecimalFormat("###.#####").format(d);
    }

    /**
     * character is used as a regular expression, so characters special to regex must be escaped.
     */
    public static String trimStart(String s, String character) {
        return s.replaceAll("^" + character + "+", "");
    }

    /**
     * character is a regex fragment, as in trimStart.
     */
    public static String trimEnd(String s, String character) {
        return s.replaceAll(character + "+$", "");
    }

    public static String ellipsize(String text, int maxLength) {
        if (text.length() > maxLength) {
            return text.substring(0, maxLength) + "...";
        }
        return text;
    }
}
