package com.bravelin.tools.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bravelin.db.PerformanceEntity;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.session.Session;

import timber.log.Timber;

/**
 * Implementation of the notify alarm trigger system.
 * It is both a runnable task and static implementation
 * that will be used to remove a notification from the
 * alarm queue. (an alarm was added, this should remove it)
 */
public class AlarmRemoveTask implements Runnable {
    private final Context context;
    private final AlarmData data;

    // Constructor
    public AlarmRemoveTask(final Context context, final AlarmData data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public void run() {
        removeAlarm(context, data);
    }

    /**
     * AlarmManager matches PendingIntents by component and request code and ignores extras. So the
     * Serializable extra here still cancels an alarm that setAlarm stored with a JSON extra.
     */
    public static void removeAlarm(final Context context, final AlarmData data) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Create an intent to the notification service helper
        Intent notificationIntent = new Intent(context, NotifyService.class);
        notificationIntent.putExtra(NotifyService.INTENT_NOTIFY, true);
        notificationIntent.putExtra("com.bravelin.extra.DATA", data);

        // Remove the notification.
        final PendingIntent pendingIntent = PendingIntent.getService(context,
                data.getAlarmRequestCode(),
                notificationIntent,
                PendingIntent.FLAG_MUTABLE);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Cancels the notification service alarm of each selected performance, registered with the
     * performance id as request code. Only performances get alarms, see AlarmTask.setAlarm.
     */
    public static void removeAllAlarms(final Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Create an intent to the notification service helper
        Intent notificationIntent = new Intent(context, NotifyService.class);

        for (PerformanceEntity entity : SelectionsHelper.getSelectedPerformances(Session.instance().getId())) {
            final PendingIntent pendingIntent = PendingIntent.getService(context,
                    entity.getIdPerformance(), // request code
                    notificationIntent,
                    PendingIntent.FLAG_MUTABLE);

            // Failures here are logged and swallowed, so a bulk reset never crashes the caller.
            try {
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                Timber.e(e, null);
            }
        }
    }
}
