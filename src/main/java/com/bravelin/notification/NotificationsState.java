/*
 * Persists notification bookkeeping in default shared preferences: the total count, the server
 * timestamps of the last fetch and the last deletion check, and a comma-separated set of
 * notification ids to read. The total is normally updated through NotificationsStateChanged bus
 * events instead of direct calls. Writes use apply, so they return before the data reaches disk.
 */
package com.bravelin.notification;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.tools.Tools;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.HashSet;

public class NotificationsState {

    public static final String KEY_NOTIFICATIONS_TOTAL_COUNT = "key_notifications_total_count";
    public static final String KEY_NOTIFICATIONS_TO_READ = "key_notifications_to_read";
    public static final String KEY_NOTIFICATIONS_LAST_REQUEST = "key_notifications_last_request_v4";
    public static final String KEY_NOTIFICATIONS_LAST_REQUEST_DELETED = "key_notifications_last_request_deleted_v4";

    private static final String SEPARATOR = ",";

    private final SharedPreferences prefs;

    /**
     * Needs the application context at construction; the preferences handle is kept for the
     * object's lifetime.
     */
    public NotificationsState() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
    }

    public int getTotalCount() {
        return prefs.getInt(KEY_NOTIFICATIONS_TOTAL_COUNT,0);
    }

    public String getLastRequestDateTime() {
        return prefs.getString(KEY_NOTIFICATIONS_LAST_REQUEST, null);
    }

    public void setLastRequestDateTime(String d) {
        prefs.edit().putString(KEY_NOTIFICATIONS_LAST_REQUEST, d).apply();
    }

    public String getLastRequestDeletedDateTime() {
        return prefs.getString(KEY_NOTIFICATIONS_LAST_REQUEST_DELETED, null);
    }

    public void setLastRequestDeletedDateTime(String d) {
        prefs.edit().putString(KEY_NOTIFICATIONS_LAST_REQUEST_DELETED, d).apply();
    }

    public void setTotalCount(int count) {
        prefs.edit().putInt(KEY_NOTIFICATIONS_TOTAL_COUNT, count).apply();
    }

    @Subscribe
    public void onGetNotificationsStateChanged(NotificationsStateChanged event) {
        if(event == null) {
            return;
        }

        // Negative totals are ignored, leaving the previous count in place.
        if(event.getTotal() < 0) {
            return;
        }

        setTotalCount(event.getTotal());
    }

    /**
     * Only the fetch timestamp is reset; the deleted-notifications timestamp keeps its value.
     */
    public void clear() {
        setTotalCount(0);
        setLastRequestDateTime(null);
        clearToRead();
    }

    /**
     * Parses the stored string, e.g. "4,7,x" yields {4, 7}; a null or empty value gives an empty
     * set.
     */
    private HashSet<Integer> getToRead() {
        final HashSet<Integer> data = new HashSet<>();

        final String prefsValue = prefs.getString(KEY_NOTIFICATIONS_TO_READ, null);
        if(!TextUtils.isEmpty(prefsValue)) {
            for(final String item : Arrays.asList(prefsValue.split(SEPARATOR))) {
                try {
                    data.add(Integer.parseInt(item));
                }
                catch (NumberFormatException e) {
                    // malformed entries are skipped
                }
            }
        }

        return data;
    }

    private void setToRead(HashSet<Integer> data) {
        final String value = Tools.joinIntegers(SEPARATOR, data);
        prefs.edit().putString(KEY_NOTIFICATIONS_TO_READ, value).apply();
    }

    /**
     * Passing null only reads; otherwise the id is added and the whole set is written back, with
     * duplicates absorbed by the set.
     */
    public HashSet<Integer> getAndSaveToRead(Integer readValue) {
        final HashSet<Integer> data = getToRead();

        if(readValue != null) {
            data.add(readValue);
            setToRead(data);
        }

        return data;
    }

    /**
     * Stores null, so a later getToRead sees an empty value and returns an empty set.
     */
    public void clearToRead() {
        prefs.edit().putString(KEY_NOTIFICATIONS_TO_READ, null).apply();
    }
}
