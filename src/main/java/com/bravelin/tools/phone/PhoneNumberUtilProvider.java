/*
 * Holds one lazily created libphonenumber PhoneNumberUtil built from the application context, and
 * turns two-letter region codes into flag emoji.
 */
package com.bravelin.tools.phone;

import android.text.TextUtils;

import com.bravelin.BaseApplication;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

public class PhoneNumberUtilProvider {

    private static PhoneNumberUtil THIS;


    public static PhoneNumberUtil instance() {
        if (THIS == null) {
            THIS = PhoneNumberUtil.createInstance(BaseApplication.getAppContext());
        }

        return THIS;
    }

    /**
     * Null, empty and one-character input give an empty string. Otherwise only the first two
     * characters are used, and they must be uppercase ASCII letters to land in the indicator
     * range. Example: "DE" gives 68 + 127397 = 127465 and 69 + 127397 = 127466, the regional
     * indicators D and E.
     */
    public static String regionCodeToEmoji(String regionCode) {
        if (TextUtils.isEmpty(regionCode)) {
            return "";
        } else if (regionCode.length() < 2) {
            return "";
        } else {
            // Shifts each letter into the regional indicator symbol range
            int OFFSET = 127397;
            int firstChar = Character.codePointAt(regionCode, 0);
            int secondChar = Character.codePointAt(regionCode, 1);
            firstChar += OFFSET;
            secondChar += OFFSET;
            // Both code points are above 0xFFFF, so each toChars call yields a surrogate pair, and
            // the result is four chars long.
            return new String(Character.toChars(firstChar)).concat(new String(Character.toChars(secondChar)));
        }
    }
}
