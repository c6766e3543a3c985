/*
 * Caches one Gson-serialized value in the default shared preferences, with a second entry under
 * the key plus "_date" holding the epoch millis of the last write. setValue writes both entries,
 * getValue checks that timestamp against the validity window through isStillValid before parsing
 * the JSON, and clear removes both. getElapsedRealtimeMillis reads the same timestamp to report
 * the entry's age.
 */
package com.bravelin.tools.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Calendar;

import timber.log.Timber;

public class PreferenceCached<T> {

    static {
        Timber.tag(PreferenceCached.class.getName());
    }

    private static Gson gson = new Gson();
    private String mPrefKey = PreferenceCached.class.getName();
    private String mPrefCacheKey = mPrefKey + "_date";
    /**
     * These defaults never survive construction, because the constructor always overwrites the
     * key, the date key and the window.
     */
    private long mValidMs = 60 * 60 * 1000;
    private SharedPreferences mPrefs;

    /**
     * @param preferencesKey the key under which the value is cached
     * @param validMs        how long a cached value stays valid, in milliseconds
     */
    public PreferenceCached(Context context, String preferencesKey, long validMs) throws IllegalArgumentException {
        // TextUtils.isEmpty treats null and "" alike, so both are rejected before any preference
        // is read.
        if (TextUtils.isEmpty(preferencesKey)) {
            throw new IllegalArgumentException("preferencesKey cannot be empty!");
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefKey = preferencesKey;
        mPrefCacheKey = mPrefKey + "_date";
        mValidMs = validMs;
    }

    public long getElapsedRealtimeMillis() {
        final long cacheUpdateTime = mPrefs.getLong(mPrefCacheKey, 0);
        // A missing timestamp reads as 0, so an entry that was never written reports an age of 0
        // instead of the whole epoch time.
        if (cacheUpdateTime == 0) {
            return 0;
        }
        return Calendar.getInstance().getTimeInMillis() - cacheUpdateTime;
    }

    /**
     * @return the cached value, or null if it is missing or expired
     */
    public T getValue(Class<T> classOfT) {
        final long cacheUpdateTime = mPrefs.getLong(mPrefCacheKey, 0);
        // A missing timestamp is replaced by the current time, so it counts as fresh and the
        // string lookup below decides; with no stored string the method still returns null.
        final boolean stillValid = isStillValid(cacheUpdateTime == 0 ? Calendar.getInstance().getTimeInMillis() : cacheUpdateTime);
        if (stillValid) {
            Timber.i("Accessing from cache %s: > found", mPrefKey);
            final Gson gson = new Gson();
            final String value = mPrefs.getString(mPrefKey, null);
            if (!TextUtils.isEmpty(value)) {
                return gson.fromJson(value, classOfT);
            }
        }
        Timber.i("Accessing from cache %s: > too old", mPrefKey);
        return null;
    }

    /**
     * Save the value in the cache together with a timestamp
     */
    public void setValue(T value) {
        Timber.i("Putting to cache: %s", mPrefKey);
        final SharedPreferences.Editor edit = mPrefs.edit();
        // A null value is stored as a null string, which removes the key, so getValue later finds
        // nothing and returns null even though the timestamp is refreshed.
        edit.putString(mPrefKey, value == null ? null : gson.toJson(value));
        edit.putLong(mPrefCacheKey, Calendar.getInstance().getTimeInMillis());
        edit.commit();
    }

    private boolean isStillValid(long cacheUpdateTime) {
        final long now = Calendar.getInstance().getTimeInMillis();
        final long elapsed = now - cacheUpdateTime;
        Timber.i("Time left: %ds", (mValidMs - elapsed) / 1000);
        // The window is inclusive: with 3,600,000 ms valid and a write 1,000,000 ms ago, 2,600,000
        // remains, logged as 2600 s, and the value is returned; at exactly the limit it is still
        // valid.
        return mValidMs - elapsed >= 0;
    }

    public void clear() {
        mPrefs.edit().remove(mPrefKey).remove(mPrefCacheKey).commit();
    }
}
