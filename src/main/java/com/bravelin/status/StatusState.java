/*
 * Stores the status sync's last-request marker in the default SharedPreferences under one key;
 * null means no marker is stored. StatusAPI reads it before a request and writes it after a
 * successful sync, and clear resets it.
 */
package com.bravelin.status;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.notification.NotificationsStateChanged;
import com.squareup.otto.Subscribe;

public class StatusState {
	public static final String KEY_EVENT_STATUS_LAST_REQUEST = "key_event_status_last_request";
	private final SharedPreferences prefs;  
	
	public StatusState() {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
	}
	
	public String getLastRequestDateTime() {
		return prefs.getString(KEY_EVENT_STATUS_LAST_REQUEST, null);
	}
	
	public void setLastRequestDateTime(String dateTime) {
		// apply updates the in-memory preferences at once and writes to disk asynchronously, so a
		// read right after this sees the new value.
		prefs.edit().putString(KEY_EVENT_STATUS_LAST_REQUEST, dateTime).apply();
	}
	
	@Subscribe public void onGetNotificationsStateChanged(NotificationsStateChanged event) {
		
	}
	
	public void clear() {
		// Putting null into a SharedPreferences editor removes the key, so the next read returns
		// the null default.
		setLastRequestDateTime(null);
	}
}
