/*
 * Wraps Firebase Crashlytics and Analytics calls in static helpers that share no state. They set
 * the user id and heap info as crash keys, spread long values over numbered keys, drop selected
 * network and parsing exceptions before recording, and log a view-item event for an id.
 */
package com.bravelin.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.LoginResponse;
import com.facebook.FacebookAuthorizationException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;

import java.net.ConnectException;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import timber.log.Timber;

public class FirebaseCrashlyticsHelper {
    private final static String KEY_HEAP = "heap";
    private final static int MAX_STRING_LENGTH = 990;

    public static void setUser(LoginResponse user) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // user must be non-null; its id is stored as text. The heap key is a best-effort extra
        // whose failure is ignored.
        crashlytics.setUserId(String.valueOf(user.id));
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(KEY_HEAP, Tools.getHeapInfo());
        } catch (Throwable t) {
            //ignore
        }
    }

    public static void setLongString(String key, String value) {
        Timber.d("%s = %s", key, value);
        // Values under 990 characters, or null or empty, go into a single key. Longer ones are
        // split by Tools.getParts into keys numbered from 1, so key "resp" gives "resp 1", "resp
        // 2"; a value of exactly 990 characters takes the split branch.
        if (TextUtils.isEmpty(value) || value.length() < MAX_STRING_LENGTH) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } else {
            int i = 0;
            for (String part : Tools.getParts(value, MAX_STRING_LENGTH)) {
                FirebaseCrashlytics.getInstance().setCustomKey(String.format(Locale.ENGLISH, "%s %d", key, ++i), part);
            }
        }
    }

    public static void recordException(Throwable t) {
        // Exceptions matched by filter are dropped instead of recorded.
        if (filter(t)) {
            return;
        }
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    /**
     * Returns true to drop, and instanceof lets subclasses match too. Facebook authorization
     * errors are dropped only for the two connection messages and Gson syntax errors only for the
     * exact message "Empty string.", while every ConnectException and SSLHandshakeException is
     * dropped.
     */
    private static boolean filter(Throwable t) {
        if (t == null) return true;

        if (t instanceof FacebookAuthorizationException) {
            return messageContains(t, "CONNECTION_FAILURE")
                    || messageContains(t, "ERR_INTERNET_DISCONNECTED");
        }

        if (t instanceof JsonSyntaxException) {
            return messageEquals(t, "Empty string.");
        }

        if (t instanceof ConnectException) return true;

        if (t instanceof SSLHandshakeException) return true;

        return false;
    }

    /**
     * A null or empty message never matches.
     */
    private static boolean messageEquals(Throwable t, String text) {
        if (t == null) return false;

        final String message = t.getMessage();
        if (TextUtils.isEmpty(message)) return false;

        return TextUtils.equals(message, text);
    }

    private static boolean messageContains(Throwable t, String text) {
        if (t == null) return false;

        final String message = t.getMessage();
        if (TextUtils.isEmpty(message)) return false;

        return message.contains(text);
    }

    /**
     * Logs a view-item event with the id as a string item id, so 42 becomes "42". It is skipped
     * when no application context exists, and any failure is only logged.
     */
    public static void logId(int id) {
        Context context = BaseApplication.getAppContext();
        if (context == null) return;

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));

        try {
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM,
                    params);
        } catch (Throwable t) {
            Timber.e(t);
        }
    }
}
