/*
 * Sends analytics events to Firebase Analytics for item views, sign-ups, reservations (logged as
 * add-to-cart) and purchases. Each log method writes a Timber line, fills a Bundle with whatever
 * parameters it was given, and passes it to the FirebaseAnalytics instance for the application
 * context. Any Throwable is caught and logged, so callers are never interrupted by analytics
 * errors. The build factories filter view events before they reach log: they return null for
 * rejected input, and log quietly ignores null.
 */
package com.bravelin.stats.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.stats.StatViewEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;

import timber.log.Timber;

public class FirebaseAnalyticsHelper {
	/**
	 * A null event, such as one rejected by build, logs nothing; the event time is sent as a
	 * string under END_DATE.
	 */
	public static void log(StatViewEvent event) {
		if (event == null) return;		
		Timber.i("Logging %s %s", FirebaseAnalytics.Event.VIEW_ITEM, event.name);
		try {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event.id);
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, event.name);
			bundle.putString(FirebaseAnalytics.Param.END_DATE, String.valueOf(event.time));	
			FirebaseAnalytics.getInstance(BaseApplication.getAppContext()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		} catch (Throwable err) {
			Timber.e(err);
		}
	}
	
	/**
	 * Only a positive number becomes the name: num 7 gives "7", while 0 or -3 gives a null name;
	 * the id and time checks happen in the other overload.
	 */
	public static StatViewEvent build(String id, long time, int num) {
		return build(id, time, num <= 0 ? null : String.valueOf(num));
	}
	
	public static StatViewEvent build(String id, long time, String name) {
		// Times below 500 are rejected: 499 returns null and 500 produces an event; an empty or
		// null id is rejected too.
		if (time < 500) return null;
		if (TextUtils.isEmpty(id)) return null;
		
		return new StatViewEvent(id, time, name);
	}
	
	/**
	 * The toString label, not the constant name, is what is sent as the METHOD parameter.
	 */
	public enum SignUpMethod {
		EMAIL("Email"),
		PHONE("Phone"),
		FACEBOOK("Facebook"),
		APPLE("Apple");

		private final String methodName;
		SignUpMethod(String name) {
			this.methodName = name;
		}

		@Override
		public String toString() {
			return methodName;
		}
	};
	
	/**
	 * A null method still logs SIGN_UP, just without the METHOD parameter.
	 */
	public static void logSignUp(SignUpMethod method) {
		Timber.i("Logging %s %s", FirebaseAnalytics.Event.SIGN_UP, method);
		try {
			Bundle bundle = new Bundle();
			if (method != null)
				bundle.putString(FirebaseAnalytics.Param.METHOD, method.toString());
			FirebaseAnalytics.getInstance(BaseApplication.getAppContext()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
		} catch (Throwable err) {
			Timber.e(err);
		}
	}
	
	public static void logReservation() {
		Timber.i("Logging %s", FirebaseAnalytics.Event.ADD_TO_CART);		
		try {
			Bundle bundle = new Bundle();
			FirebaseAnalytics.getInstance(BaseApplication.getAppContext()).logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
		} catch (Throwable err) {
			Timber.e(err);
		}
	}
	
	/**
	 * Currency and value are sent only together: if either is null, neither is added. The
	 * BigDecimal is converted to a double, so the amount may lose precision. A null or empty uid
	 * omits TRANSACTION_ID.
	 */
	public static void logOrder(String currency, BigDecimal money, String uid) {
		Timber.i("Logging %s", FirebaseAnalytics.Event.PURCHASE);
		try {
			Bundle bundle = new Bundle();
			// Purchase
			if (currency != null && money != null) {
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
				bundle.putDouble(FirebaseAnalytics.Param.VALUE, money.doubleValue());
			}
			if (!TextUtils.isEmpty(uid))
				bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, uid);
			FirebaseAnalytics.getInstance(BaseApplication.getAppContext()).logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
		} catch (Throwable err) {
			Timber.e(err);
		}		
	}	
}
