/*
 * Static accessors for tracking settings, each building a fresh AppPreferences on the application
 * context to read or write one key. Intervals are stored as text and read back as int. The value
 * -1 (OFF_INTERVAL) means tracking is off, and it is also what getInterval returns when nothing is
 * stored.
 */
package com.bravelin.tracker;

import com.bravelin.BaseApplication;
import com.bravelin.tracker.tray.AppPreferences;

public class TrackerSettings {

    public static final String DEFAULT_INTERVAL = String.valueOf(10);

    public static final String MAP_INTERVAL = String.valueOf(3);

    public static final String OFF_INTERVAL = String.valueOf(-1);

    public static final String KEY_INTERVAL = "com.bravelin.tracker.interval";

    public static final String KEY_ON = "com.bravelin.tracker.on";

    public static final String KEY_OFF = "com.bravelin.tracker.off";

    public static final String KEY_GHOST = "com.bravelin.tracker.ghost";

    public static final int REPORT_INTERVAL = 60;

    public static final int KEY_OFF_ID = 100;

    public static final String KEY_OFF_SHOWN = "com.bravelin.tracker.off_shown";

    public static boolean getGhostMode() {
        return new AppPreferences(BaseApplication.getAppContext()).getBoolean(KEY_GHOST, false);
    }

    public static void setGhostMode(boolean enable) {
        new AppPreferences(BaseApplication.getAppContext()).put(KEY_GHOST, enable);
    }

    public static int getInterval() {
        // Integer.parseInt throws NumberFormatException if the stored text is not a whole number.
        return Integer.parseInt(new AppPreferences(BaseApplication.getAppContext()).getString(KEY_INTERVAL, OFF_INTERVAL));
    }

    public static void setInterval(String interval) {
        new AppPreferences(BaseApplication.getAppContext()).put(KEY_INTERVAL, interval);
    }

    /**
     * Keeps the earliest on date unless override is set. The stored Long.MAX_VALUE default accepts
     * any time; after that, a stored 500 takes 400 but skips 600, and a stored 0 is always
     * replaced.
     */
    public static void setOnDate(long time, boolean override) {
        long currentTime = getOnDate();
        if (currentTime >= time || currentTime == 0 || override) {
            new AppPreferences(BaseApplication.getAppContext()).put(KEY_ON, time);
        }
    }

    public static long getOnDate() {
        return new AppPreferences(BaseApplication.getAppContext()).getLong(KEY_ON, Long.MAX_VALUE);
    }

    public static void setOffDate(long time) {
        // Keeps the latest off date: an earlier time is ignored, while an equal or later one is
        // written; the stored default is 0.
        if (getOffDate() > time) {
            return;
        }
        new AppPreferences(BaseApplication.getAppContext()).put(KEY_OFF, time);
    }

    public static long getOffDate() {
        return new AppPreferences(BaseApplication.getAppContext()).getLong(KEY_OFF, 0);
    }

    public static boolean getOffNotificationShown() {
        // Defaults to true, so an unset flag counts as already shown.
        return new AppPreferences(BaseApplication.getAppContext()).getBoolean(KEY_OFF_SHOWN, true);
    }

    public static void setOffNotificationShown(boolean isShown) {
        new AppPreferences(BaseApplication.getAppContext()).put(KEY_OFF_SHOWN, isShown);
    }

    public static int getIntervalReport() {
        return REPORT_INTERVAL;
    }

}
