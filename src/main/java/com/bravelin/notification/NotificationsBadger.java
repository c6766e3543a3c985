/*
 * Keeps the launcher icon badge in step with notifications while the app is in the background and
 * persists the last applied count in default shared preferences. Increments come from
 * NotificationsStateChanged events on the bus and from handlePushIncrement. remove resets both the
 * badge and the stored count to zero. Errors from the badge library are recorded to Crashlytics
 * instead of propagating.
 */
package com.bravelin.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.squareup.otto.Subscribe;

import me.leolin.shortcutbadger.ShortcutBadger;

import timber.log.Timber;

public class NotificationsBadger {

    private static final String KEY_BADGE_COUNT = "preferences_badge_count";

    /**
     * Falls back to the application context when none is given; a missing key reads as 0.
     */
    private static int getCurrentCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context == null ? BaseApplication.getAppContext() : context);
        return prefs.getInt(KEY_BADGE_COUNT, 0);
    }

    /**
     * commit writes synchronously, so the next getCurrentCount sees the new value.
     */
    private static void setCurrentCount(Context context, int current) {
        PreferenceManager.getDefaultSharedPreferences(context == null ? BaseApplication.getAppContext() : context).edit()
            .putInt(KEY_BADGE_COUNT, current)
        .commit();
    }

    @Subscribe
    public void onGetNotificationsStateChanged(NotificationsStateChanged event) {
        if(event == null) {
            return;
        }

        final BaseApplication app = BaseApplication.getInstance();
        if(app == null) {
            return;
        }

        // The event's increase, not its total, drives the badge; setTotalCount posts the total as
        // the increase too, so setting the total to 5 adds 5.
        incBadge(app, event.getIncrease());
    }

    public static void remove() {
        Context context = BaseApplication.getAppContext();
        if(context == null) {
            return;
        }

        try {
            Timber.i("Setting app badge to %d", 0);
            ShortcutBadger.applyCount(context, 0);
            setCurrentCount(context, 0);
        }
        catch (Throwable t) {
            FirebaseCrashlyticsHelper.recordException(t);
        }
    }

    public static void handlePushIncrement() {
        final BaseApplication app = BaseApplication.getInstance();
        if(app == null) {
            return;
        }

        incBadge(app, 1);
    }

    private static void incBadge(BaseApplication app, int increase) {
        // The badge changes only while the app is in the background, and a zero increase does
        // nothing.
        if(!app.isBackground() || increase == 0) {
            return;
        }

        int current = NotificationsBadger.getCurrentCount(app);
        if(current == 0 && increase == 0) {
            return;
        }

        // Negative increases subtract and the result is clamped at 0, e.g. a stored 2 with
        // increase -5 gives 0.
        current += increase;
        if(current < 0) {
            current = 0;
        }

        Timber.i("Setting app badge to %d", current);

        try {
            // The stored count is written only if applying the badge did not throw, because an
            // exception skips the next line.
            ShortcutBadger.applyCount(app, current);
            NotificationsBadger.setCurrentCount(app, current);
        }
        catch (Throwable t) {
            FirebaseCrashlyticsHelper.recordException(t);
        }
    }
}
