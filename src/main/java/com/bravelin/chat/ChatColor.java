/*
 * Turns text into a stable color: its hash picks a hue from 0 to 359, which is combined with the
 * caller's saturation and lightness.
 */
package com.bravelin.chat;

import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

public class ChatColor {

    public static int stringToHslColor(String text, float s, float l) {

        String str = text;
        if (TextUtils.isEmpty(str)) str = "A";

        // Compute hash
        int hash = 0;
        for(int i=0;i<str.length();i++)
            hash = str.charAt(i) + ((hash << 5) - hash);

        // Apply a modulo to restrain the hash between 0 and 359
        hash = hash % 360;
        // Java's % keeps the sign, so -30 becomes 330.
        if (hash < 0) hash += 360;

        float[] hsl = { hash, s, l };
        return ColorUtils.HSLToColor(hsl);
    }
}
