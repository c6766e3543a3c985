/*
 * Schedules a repeating, inexact alarm that starts SyncService with the sync extra, and sets it up
 * only once: init asks alarmExists whether a matching PendingIntent already exists and calls
 * setAlarm only when none does. alarmExists, setAlarm and cancelAlarm each rebuild the same
 * request code and intent through getAlarmIntent, which is how they find one another's
 * PendingIntent.
 */
package com.bravelin.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

public class SyncManager {

    private static final long INTERVAL_ONE_MINUTE = 60L * 1000;
    private static final long INTERVAL = DateUtils.DAY_IN_MILLIS;
    private static final long FIRST_START = INTERVAL_ONE_MINUTE * 3;

    public static void init(Context context) {
        if (!alarmExists(context)) {
            setAlarm(context);
        }
    }

    private static boolean alarmExists(Context context) {
        if (context == null) {
            return false;
        }
        // FLAG_NO_CREATE makes getService return null instead of creating a PendingIntent, so this
        // only probes. Intent matching ignores extras, so the target component and request code 0
        // decide the match.
        return PendingIntent.getService(context, 0, getAlarmIntent(context), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null;
    }

    private static void setAlarm(Context context) {
        if (context == null) {
            return;
        }
        final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pi = PendingIntent.getService(context, 0, getAlarmIntent(context), PendingIntent.FLAG_MUTABLE);
        // ELAPSED_REALTIME counts from boot, so the 3-minute trigger means a device that has been
        // up longer gets its first run at once. Later runs come roughly once a day and do not wake
        // the device.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, FIRST_START, INTERVAL, pi);
    }

    private static void cancelAlarm(Context context) {
        if (context == null) {
            return;
        }
        final PendingIntent pi = PendingIntent.getService(context, 0, getAlarmIntent(context), PendingIntent.FLAG_MUTABLE);
        final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    private static Intent getAlarmIntent(Context context) {
        final Intent result = new Intent(context, SyncService.class);
        result.putExtra(SyncService.INTENT_SYNC, true);
        return result;
    }
}
