/*
 * Single entry point for switching one reminder on or off: it schedules through AlarmTask or
 * cancels through AlarmRemoveTask, and ignores calls with no context or data.
 */
package com.bravelin.tools.alarm;

import android.content.Context;

import timber.log.Timber;

public class ScheduleClient {

    public static void toggleAlarm(final Context context, final AlarmData data, boolean on) {
        if (context == null) {
            return;
        }

        if (data == null) {
            return;
        }

        Timber.i("Toggle alarm for event %d", data.id);

        if (on) {
            AlarmTask.setAlarm(context, data);
        } else {
            AlarmRemoveTask.removeAlarm(context, data);
        }
    }

}
