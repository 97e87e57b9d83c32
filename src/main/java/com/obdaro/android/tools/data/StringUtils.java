package com.obdaro.android.tools.data;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

public final class StringUtils {
    /** One whitespace character, no-break space included. */
    public static final String WHITESPACE_CHARCLASS = "[\\s\\u00A0]";

    private StringUtils() {}

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    @SuppressWarnings("deprecation")
    public static String md5(String text) {
        return Hashing.md5().hashString(text, Charsets.UTF_8).toString();
    }

    /** The number in a setting's string, or the fallback when it is missing or not a number. */
    public static float parseFloatFromSettingString(String value, Float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NullPointerException | NumberFormatException e) {
            return fallback;
        }
    }

    /** The number in a setting's string, or the fallback when it is missing or not a number. */
    public static int parseIntFromSettingString(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The number in a setting's string, or the fallback when it is missing or not a number. */
    public static long parseLongFromSettingString(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** True when the string is a whole number other than 0, as in C; anything else is false. */
    public static boolean testIntegerTruth(String value) {
        return parseIntFromSettingString(value, 0) != 0;
    }
}
