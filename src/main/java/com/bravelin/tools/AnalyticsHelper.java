/*
 * Thin wrappers that pass the logged-in user id and the current screen name to Firebase Analytics.
 */
package com.bravelin.tools;

import android.app.Activity;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.LoginResponse;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    public static void setUser(LoginResponse profile) {
        // profile must be non-null. Its id is sent as a string through the application context, so
        // no activity is needed.
        FirebaseAnalytics.getInstance(BaseApplication.getAppContext()).setUserId(String.valueOf(profile.getId()));
    }

    public static void setScreenName(Activity activity, String screenName) {
        if (activity == null) {
            return;
        }

        // Null or empty screen names are dropped rather than reported.
        if (TextUtils.isEmpty(screenName)) {
            return;
        }

        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, null);
    }
}
