/*
 * Tracks when a recurring event is next due, storing that time as epoch millis under one key in
 * the default shared preferences. Until a time is stored, the due time is the construction time
 * plus days. isTime compares the stored or default time with now, saves the default on its first
 * check, and can call advance, which sets the next due time intervalDays from now.
 */
package com.bravelin.tools.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;

import java.util.Calendar;
import java.util.Locale;

import timber.log.Timber;

public class PreferenceTimed {

    private final int intervalDays;
    private final long defaultNext;
    private final SharedPreferences prefs;
    private final String key;

    public PreferenceTimed(Context context, String key, int days, int intervalDays) throws IllegalArgumentException {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("preferencesKey cannot be empty!");
        }
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Fixed at construction; it matters only until isTime first stores it under the key.
        this.defaultNext = calendar.getTimeInMillis();
        this.intervalDays = intervalDays;
    }

    public boolean isTime() {
        return isTime(false);
    }

    public boolean isTime(boolean updateToNext) {
        final long next = prefs.getLong(key, defaultNext);
        final long now = Calendar.getInstance().getTimeInMillis();
        final long diff = next - now;
        // Due when the stored time is now or already past; for the log, diff is cut to whole
        // hours, so 5,400,000 ms left shows as 1 hour.
        boolean isTime = diff <= 0;
        Timber.i("Checking if it is time for %s: now: %d, next: %d, diff: %d, %s", key, now, next, diff, isTime ? "IT IS TIME!"
                                                                                                                 : String.format(Locale.ENGLISH,
                                                                                                                                 "NOT YET, BUT IT WILL BE IN %d HOURS",
                                                                                                                                 (diff / 1000 / 60 / 60L)));

        // Saving the default on the first check fixes the schedule, so later instances built with
        // a newer default do not move it.
        if (!prefs.contains(key)) {
            prefs.edit().putLong(key, next).commit();
        }
        if (updateToNext && isTime) {
            advance();
        }

        return isTime;
    }

    public void advance() {
        final Calendar calendar = Calendar.getInstance();
        // The next time counts from now, not from the previous due time, so a late check shifts
        // the whole schedule later.
        calendar.add(Calendar.DAY_OF_MONTH, intervalDays);
        long nextTime = calendar.getTimeInMillis();
        Timber.i("Advancing %s: to: %s (%d hours)", key, BaseApplication.DateTimeFormat.format(calendar.getTime()),
                 (nextTime / 1000 / 60 / 60L));
        prefs.edit().putLong(key, nextTime).commit();
    }
}
