/*
 * Typed get and put wrapper around one SharedPreferences file. Getters return the default when the
 * key is absent and throw ClassCastException when it was stored with another type.
 */
package com.bravelin.tracker.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tracker settings shared by the app's processes: a preferences file opened in multi-process
 * mode, so each new instance sees what another process wrote. Writes are committed at once.
 */
public class AppPreferences {
    private static final String NAME = "com.bravelin.tracker.tray";

    private final SharedPreferences prefs;

    @SuppressWarnings("deprecation")
    public AppPreferences(Context context) {
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
        // changed it, so only instances made after a write see it.
        prefs = context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void put(String key, boolean value) {
        // commit writes synchronously and blocks the caller until the write finishes. Its success
        // flag is ignored.
        prefs.edit().putBoolean(key, value).commit();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }
}
