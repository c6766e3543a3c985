/*
 * Stores, per chat uuid, the time up to which the chat has been read, as epoch milliseconds in the
 * default shared preferences under "chat-read-" keys. setRead only moves the stored time forward,
 * and a null date deletes it. getRead turns an absent or zero value into null.
 */
package com.bravelin.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ChatReadManager {

    private final static String KEY_PREFIX = "chat-read-";

    private final Context context;
    private final SharedPreferences pref;

    private ChatReadManager() {
        context = BaseApplication.getAppContext();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static ChatReadManager THIS = null;

    public static ChatReadManager instance() {
        if (THIS == null) {
            THIS = new ChatReadManager();
        }

        return THIS;
    }

    private String getKey(String uuid) {
        return KEY_PREFIX + uuid;
    }

    /**
     * Example: with 5000 stored, a read time of 4000 is ignored and 6000 replaces it; with no key,
     * prev is 0 so any positive time is stored.
     */
    public void setRead(String uuid, Date read) {
        if (read == null) {
            pref.edit().remove(getKey(uuid)).commit();
            return;
        }

        String key = getKey(uuid);
        long prev = pref.getLong(key, 0L);
        long now = read.getTime();
        if (now > prev) {
            pref.edit().putLong(getKey(uuid), now).commit();
        }
    }

    public Date getRead(String uuid) {
        long time = pref.getLong(getKey(uuid), 0);
        // A stored 0 cannot be told from an absent key, so both read as never read.
        if (time == 0) return null;

        return new Date(time);
    }

    /**
     * Collects matching keys before removing them, then removes all of them in one commit; returns
     * without writing when none match.
     */
    public void clear() {
        ArrayList<String> list = new ArrayList<>();
        Map<String, ?> map = pref.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (entry == null) continue;

            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) continue;

            if (key.startsWith(KEY_PREFIX)) {
                list.add(key);
            }
        }

        if (list.isEmpty()) return;
        SharedPreferences.Editor editor = pref.edit();
        for (String entry : list) {
            editor.remove(entry);
        }

        editor.commit();
    }

    public void clear(String uuid) {
        if (TextUtils.isEmpty(uuid)) return;

        pref.edit().remove(getKey(uuid)).commit();
    }
}
