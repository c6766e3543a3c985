package com.bravelin.tools.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmTask implements Runnable {
    private final Context context;
    private final AlarmData data;

    // Constructor
    public AlarmTask(final Context context, final AlarmData data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public void run() {
        setAlarm(context, data);
    }

    /**
     * Generic implementation to set an alarm at the specific time using
     * a notification helper action from the calendar.
     */
    public static void setAlarm(final Context context, final AlarmData data) {
        if (data == null) {
            return;
        }

        if (data.isEvent()) {
            // Ignore this case, it is only possible to set alarms for performances and not for events.
            return;
        }

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Create an intent to the notification service.
        final Intent notificationIntent = new Intent(context, NotifyService.class);
        notificationIntent.putExtra(NotifyService.INTENT_NOTIFY, true);
        // The data is sent as a JSON string, which NotifyService parses back with fromJsonSafe.
        notificationIntent.putExtra("com.bravelin.extra.DATA", data.toJson());

        final PendingIntent pendingIntent = PendingIntent.getService(context, data.getAlarmRequestCode(),
                notificationIntent, PendingIntent.FLAG_MUTABLE);

        // Replace any existing alarm and schedule the new one.
        alarmManager.cancel(pendingIntent);

        // RTC_WAKEUP wakes the device. On newer platform levels set() is inexact, so
        // delivery can be delayed.
        alarmManager.set(AlarmManager.RTC_WAKEUP, data.date.getTimeInMillis(),
                pendingIntent);
    }
}
