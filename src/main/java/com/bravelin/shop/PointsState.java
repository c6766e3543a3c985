/*
 * Stores the points balance and the shop badge count whenever a PointsStateChanged reaches it on
 * the points bus. It also keeps the last shop-list request time, which PointsAPI sends with each
 * fetch. Every write uses apply(), so getters in the same process see a change at once while the
 * disk write happens later.
 */
package com.bravelin.shop;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.squareup.otto.Subscribe;

/**
 * The points balance, the shop badge count and the time the shop list was last loaded, kept in
 * the default preferences.
 */
public class PointsState {
	public static final String KEY_POINTS_TOTAL_COUNT = "key_points_total_count";
	public static final String KEY_POINTS_SHOP_COUNT = "key_points_shop_count";
	public static final String KEY_POINTS_LAST_REQUEST = "key_points_last_request";

	private final SharedPreferences prefs;

	public PointsState() {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
	}

	/**
	 * Stored as a float, so a fractional balance keeps its fraction; it reads 0 before the first
	 * fetch and after clear().
	 */
	public float getTotalCount() {
		return prefs.getFloat(KEY_POINTS_TOTAL_COUNT, 0);
	}

	public int getShopCount() {
		return prefs.getInt(KEY_POINTS_SHOP_COUNT, 0);
	}

	public String getLastRequestDateTime() {
		return prefs.getString(KEY_POINTS_LAST_REQUEST, null);
	}

	public void setLastRequestDateTime(String dateTime) {
		prefs.edit().putString(KEY_POINTS_LAST_REQUEST, dateTime).apply();
	}

	@Subscribe
	public void onGetPointsStateChanged(PointsStateChanged event) {
		if (event == null) {
			return;
		}
		// Both values go into one edit, so a reader never sees a new balance paired with an old
		// count.
		prefs.edit()
				.putFloat(KEY_POINTS_TOTAL_COUNT, event.getTotal())
				.putInt(KEY_POINTS_SHOP_COUNT, event.getShop())
				.apply();
	}

	/**
	 * Afterwards getLastRequestDateTime() returns null, so the next fetch sends no last request
	 * time.
	 */
	public void clear() {
		prefs.edit()
				.remove(KEY_POINTS_TOTAL_COUNT)
				.remove(KEY_POINTS_SHOP_COUNT)
				.remove(KEY_POINTS_LAST_REQUEST)
				.apply();
	}
}
