/*
 * Persists the last follow-sync time string in the default SharedPreferences, read to build each
 * pagesFollowedGet request and written after a sync that changed data.
 */
package com.bravelin.community;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.LoginResponse;

public class CommunityStatusState {
    public static final String KEY_LAST_REQUEST_TIME = "key_community_followed_last_request_time_v1";

    private final SharedPreferences prefs;

    public CommunityStatusState() {
        prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
    }

    public String getLastRequestDateTime() {
        return prefs.getString(KEY_LAST_REQUEST_TIME, null);
    }

    public void setLastRequest(String last_update) {
        prefs.edit().putString(KEY_LAST_REQUEST_TIME, last_update).apply();
    }

    public void clear() {
        // commit writes synchronously, so the key is gone before the manager wipes the database,
        // while setLastRequest uses the asynchronous apply.
        prefs.edit().remove(KEY_LAST_REQUEST_TIME).commit();
    }

    public void onSessionChanged(LoginResponse r) {

    }
}
