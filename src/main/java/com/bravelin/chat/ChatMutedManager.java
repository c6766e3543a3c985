/*
 * Stores a mute level per chat uuid in the default shared preferences under "chat-v2-muted-" keys.
 * An absent key means level 0, so unmuting removes the key instead of storing 0. Older
 * "chat-muted-" keys are renamed once by migrate, which records a schema version so it runs only
 * until that version is 2. clear wipes keys of both prefixes.
 */
package com.bravelin.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.apichat.data.Chat;
import com.bravelin.tools.FirebaseCrashlyticsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import timber.log.Timber;

public class ChatMutedManager {

    /**
     * The old prefix is read only by clear and migrateTo_v2.
     */
    private final static String KEY_PREFIX_V1 = "chat-muted-";
    private final static String KEY_PREFIX_V2 = "chat-v2-muted-";

    /**
     * Schema version of the mute keys; a store that never wrote it is treated as version 1.
     */
    private final static String KEY_VERSION = "chat-muted-version";

    private final Context context;
    private final SharedPreferences pref;

    private ChatMutedManager() {
        context = BaseApplication.getAppContext();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static ChatMutedManager THIS = null;

    public static ChatMutedManager instance() {
        if (THIS == null) {
            THIS = new ChatMutedManager();
        }

        return THIS;
    }

    private String getKey(String uuid) {
        return KEY_PREFIX_V2 + uuid;
    }

    /**
     * Applies the whole batch through one editor and one synchronous commit; a chat that is not
     * muted has its key removed.
     */
    public void setMuted(Collection<Chat> chats) {
        if (chats == null) return;

        SharedPreferences.Editor editor = pref.edit();

        for (Chat c : chats) {
            if (c.isMutedAny()) {
                editor.putInt(getKey(c.getUuid()), c.getMuteLevel());
            }
           else {
                editor.remove(getKey(c.getUuid()));
            }
        }

        editor.commit();
    }

    public void setMuted(String uuid, int level) {
        if (Chat.isMutedAny(level)) {
            pref.edit().putInt(getKey(uuid), level).commit();
        }
        else {
            pref.edit().remove(getKey(uuid)).commit();
        }
    }

    /**
     * Returns 0 when the chat has no stored level.
     */
    public int getMuted(String uuid) {
        return pref.getInt(getKey(uuid), 0);
    }

    public boolean isMuted(String uuid, int level) {
        return Chat.isMessageMuted(level, getMuted(uuid));
    }

    /**
     * Collects matching keys first and removes them in a single commit; nothing is written when no
     * key matches.
     */
    public void clear() {
        ArrayList<String> list = new ArrayList<>();
        Map<String, ?> map = pref.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (entry == null) continue;

            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) continue;

            if (key.startsWith(KEY_PREFIX_V2) || key.startsWith(KEY_PREFIX_V1)) {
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

        setMuted(uuid, 0); //remove
    }

    /**
     * After migrateTo_v2 the stored version is 2, so later calls do nothing.
     */
    public void migrate() {
        int version = pref.getInt(KEY_VERSION, 1/*default*/);
        if (version < 2) {
            migrateTo_v2();
        }
    }

    /**
     * Every old key is renamed with a fixed level of 2, discarding its stored value. The version
     * is written to 2 even if scanning or renaming threw, so migration never repeats.
     */
    private void migrateTo_v2() {
        ArrayList<String> list = new ArrayList<>();

        try {
            Map<String, ?> map = pref.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (entry == null) continue;

                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) continue;

                if (key.startsWith(KEY_PREFIX_V1)) {
                    list.add(key);
                }
            }
        }
        catch (Throwable t) {
            Timber.d(t);
            FirebaseCrashlyticsHelper.recordException(t);
        }

        SharedPreferences.Editor editor = pref.edit();

        try {
            if (!list.isEmpty()) {
                for (String key : list) {
                    // For example "chat-muted-abc" becomes "chat-v2-muted-abc".
                    String newKey = key.replace(KEY_PREFIX_V1, KEY_PREFIX_V2);

                    editor.remove(key);
                    editor.putInt(newKey, 2);
                }
            }
        }
        catch (Throwable t) {
            Timber.d(t);
            FirebaseCrashlyticsHelper.recordException(t);
        }

        editor.putInt(KEY_VERSION, 2);

        editor.commit();
    }
}
