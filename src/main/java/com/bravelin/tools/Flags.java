/*
 * Turns a two-letter country code into its flag emoji, or returns null for any other input.
 */
package com.bravelin.tools;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Country flags as emoji, built from the two regional indicator letters of the ISO country code.
 */
public class Flags {
    private static final int REGIONAL_INDICATOR_A = 0x1F1E6;

    public static String getEmoji(String countryCode) {
        if (TextUtils.isEmpty(countryCode) || countryCode.length() != 2) return null;
        String code = countryCode.toUpperCase(Locale.ROOT);
        char first = code.charAt(0);
        char second = code.charAt(1);
        if (first < 'A' || first > 'Z' || second < 'A' || second > 'Z') return null;
        // Only two ASCII letters in either case are accepted. For "nl", uppercasing gives "NL" and
        // 'N' - 'A' = 13, so the first letter maps to 0x1F1E6 + 13 = 0x1F1F3. Character.toChars
        // yields two chars per letter because these code points lie above 0xFFFF.
        return new String(Character.toChars(REGIONAL_INDICATOR_A + first - 'A'))
                + new String(Character.toChars(REGIONAL_INDICATOR_A + second - 'A'));
    }
}
