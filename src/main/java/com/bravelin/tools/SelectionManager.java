/*
 * Stores a set of strings under one key in the default shared preferences; each call reads the
 * stored set anew, so managers with the same key stay in step, and changes are written only when
 * the set actually changes.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A named set of selected strings, kept in the default preferences under that name.
 */
public class SelectionManager {
    private final SharedPreferences prefs;
    private final String key;

    public SelectionManager(Context context, String key) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
    }

    public Set<String> getSelected() {
        // A copy, because the set preferences return must not be modified; callers may change the
        // result freely.
        return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
    }

    public boolean isSelected(int value) {
        // Ints are stored as decimal strings, so select(5) and isSelected("5") match.
        return isSelected(String.valueOf(value));
    }

    public boolean isSelected(String value) {
        return getSelected().contains(value);
    }

    public void select(int value) {
        select(String.valueOf(value));
    }

    public void select(String value) {
        Set<String> selected = getSelected();
        // add returns false for a value already present, so no write happens then.
        if (selected.add(value)) save(selected);
    }

    public void unselect(int value) {
        unselect(String.valueOf(value));
    }

    public void unselect(String value) {
        Set<String> selected = getSelected();
        if (selected.remove(value)) save(selected);
    }

    public void clear() {
        prefs.edit().remove(key).apply();
    }

    private void save(Set<String> selected) {
        // apply writes in the background; reads through the same preferences see the change at
        // once.
        prefs.edit().putStringSet(key, selected).apply();
    }
}
