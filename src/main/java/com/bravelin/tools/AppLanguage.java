/*
 * Maps the device default locale to the language codes the app supports: Dutch when the language
 * is "nl", English otherwise, in short or region-tagged form. It also provides the full language
 * tag, cached.
 */
package com.bravelin.tools;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Locale;

public class AppLanguage {

    @NonNull
    public static String getTwoLetter() {
        Locale locale = Locale.getDefault();
        // Any non-Dutch language falls back to "en"; for example, a French locale yields "en".
        if (TextUtils.equals(locale.getLanguage(), NL_LANGUAGE)) {
            return NL_LANGUAGE;
        }

        return DEFAULT_LANGUAGE;
    }

    public static boolean isNL() {
        Locale locale = Locale.getDefault();
        return TextUtils.equals(locale.getLanguage(), NL_LANGUAGE);
    }

    @NonNull
    public static String getExtended() {
        Locale locale = Locale.getDefault();
        // "nl" gives "nl-NL"; every other language gives "en-GB", whatever the device region is.
        if (TextUtils.equals(locale.getLanguage(), NL_LANGUAGE)) {
            return NL_LANGUAGE_LONG;
        }

        return DEFAULT_LANGUAGE_LONG;
    }

    @NonNull
    public static String getExtendedFull() {
        Locale locale = Locale.getDefault();
        int hash = locale.hashCode();
        // The tag is recomputed only when the default locale's hash changes, and -1 is the
        // starting value that forces the first computation. For example, nl_BE gives "nl-BE".
        if (cachedHashCode != hash) {
            cachedLocaleExtendedFull = locale.toLanguageTag();
            cachedHashCode = hash;
        }
        return cachedLocaleExtendedFull;
    }

    private static final String NL_LANGUAGE = "nl";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_LANGUAGE_LONG = DEFAULT_LANGUAGE + "-GB";
    private static final String NL_LANGUAGE_LONG = NL_LANGUAGE + "-NL";

    private static String cachedLocaleExtendedFull;
    private static int cachedHashCode = -1;
}
