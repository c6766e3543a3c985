/*
 * Keeps one Gson-serialized object of a fixed class in the default shared preferences and holds
 * the parsed object in memory after the first read. get loads lazily, set updates memory and
 * storage together, and updateKey points the instance at another entry.
 */
package com.bravelin.tools.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import timber.log.Timber;

public class PreferenceCustom<T> {

    private static Gson gson = new Gson();
    private final SharedPreferences prefs;
    private final Class<T> type;
    private String key;
    private T value;

    public PreferenceCustom(Context context, String prefKey, Class<T> classOfT) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.type = classOfT;
        this.key = prefKey;
    }

    public T get() {
        // Only a null cached value triggers a read, so an absent or unparsable entry is read and
        // parsed again on every call.
        if (value == null) {
            load();
        }
        return value;
    }

    public void set(T value) {
        this.value = value;
        save();
    }

    private void save() {
        if (this.value == null) {
            // Removing the key for null keeps a later load returning null.
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, gson.toJson(value)).commit();
        }
    }

    private void load() {
        String s = prefs.getString(key, null);
        try {
            value = gson.fromJson(s, type);
        } catch (Throwable t) {
            Timber.e(t, "Deserializing PreferenceCustom: %s", s);
            value = null;
        }
    }

    public void updateKey(String prefKey) {
        this.key = prefKey;
        // Dropping the cached object forces the next get to read from the new key.
        this.value = null;
    }
}
