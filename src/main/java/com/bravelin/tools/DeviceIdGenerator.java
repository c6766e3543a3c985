/*
 * Returns the same random UUID on every call for this install, making and storing it on the first
 * call; clearing the app's data loses it.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this installation: made once as a random UUID and kept in the app's preferences.
 */
public class DeviceIdGenerator {
    private static final String PREFS = "com.bravelin.device";
    private static final String KEY = "device_id";

    /**
     * synchronized so two first calls cannot each make and store a different id; apply() updates
     * the in-memory preferences at once, so the next call reads the stored id.
     */
    public static synchronized String readDeviceId(Context context) {
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
