/*
 * Reschedules reminder alarms from locally stored selections when the receiver fires. For the
 * current session id it walks the selected events and then the selected performances, skipping
 * null, past or unparseable entries. Each remaining item becomes AlarmData through AlarmHelper and
 * is handed to AlarmTask.setAlarm.
 */
package com.bravelin.tools.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravelin.api.data.Event;
import com.bravelin.api.data.Performances;
import com.bravelin.db.EventAttendingEntity;
import com.bravelin.db.PerformanceEntity;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.session.Session;

import timber.log.Timber;

/**
 * Sets alarms on Boot.
 */
public class AlarmBootSetter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the alarms here.
        final int countryId = Session.instance().getId();
        // One timestamp is taken up front so both loops judge isPast against the same instant.
        final long now = System.currentTimeMillis();

        for (EventAttendingEntity entity : SelectionsHelper.getSelectedEvents(countryId)) {
            if (entity == null) {
                continue;
            }

            if (entity.isPast(now)) {
                continue;
            }

            final Event event = entity.fromJsonSafe(Event.class);
            if (event == null) {
                continue;
            }

            Timber.i("Setting alarm for event %d", entity.getIdEvent());
            // AlarmTask.setAlarm returns early for event-mode data and for the null AlarmHelper
            // gives when the reminder time has already passed, so this call schedules nothing in
            // those cases.
            AlarmTask.setAlarm(context, AlarmHelper.getAlarm(context, event));
        }

        for (PerformanceEntity entity : SelectionsHelper.getSelectedPerformances(countryId)) {
            if (entity == null) {
                continue;
            }

            if (entity.isPast(now)) {
                continue;
            }

            final Performances.Performance performance = entity.fromJsonSafe(Performances.Performance.class);
            if (performance == null) {
                continue;
            }

            Timber.i("Setting alarm for performance %d", performance.id);
            AlarmTask.setAlarm(context, AlarmHelper.getAlarm(context, performance));
        }
    }

}
