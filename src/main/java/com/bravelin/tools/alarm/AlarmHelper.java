/*
 * Builds AlarmData for events, venue events and performances. Each public overload copies the
 * item's earliest start date, moves it back by a fixed lead time and passes photo, id, mode, title
 * and text to the private builder. That builder drops reminders with no date or a time already
 * past.
 */
package com.bravelin.tools.alarm;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.VenueNew;

import java.util.Calendar;

public class AlarmHelper {

    /**
     * Lead times in minutes before the earliest start date: a performance at 20:00 gets an alarm
     * at 19:45, an event at 20:00 one at 18:00.
     */
    private static final int EVENT_MINUTES_BEFORE = 120;

    private static final int PERFORMANCE_MINUTES_BEFORE = 15;

    private static AlarmData getAlarm(Calendar date, String photo, int id, String mode,
                                      String title, String text, int eventId) {
        if (date == null) {
            return null;
        }

        // Compared against the shifted time, so with a performance starting at 20:00 and the clock
        // at 19:50 the reminder time 19:45 is past and null comes back.
        if (date.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            return null;
        }

        final AlarmData data = new AlarmData();
        data.icon = R.drawable.ic_notification;
        data.photo = photo;
        data.date = date;
        data.id = id;
        data.mode = mode;
        data.title = title;
        data.text = text;
        data.eventId = eventId;
        return data;
    }

    public static AlarmData getAlarm(Context context, Event event) {
        final Calendar minDate = event.getMinDate();
        if (minDate == null) {
            return null;
        }

        // Cloned because Calendar.add mutates in place; without it the item's own start date would
        // move back too.
        final Calendar clone = (Calendar) minDate.clone();
        clone.add(Calendar.MINUTE, -EVENT_MINUTES_BEFORE);

        // NotifyService reads eventId only for performances, so events pass -1.
        return getAlarm(clone, event.photo, event.id, "event",
                context.getString(R.string.alarm_event_title),
                String.format("%s: %s", BaseResponse.getEventStartDate(event), event.name), -1);
    }

    public static AlarmData getAlarm(Context context, VenueNew.Event event) {
        final Calendar minDate = event.getMinDate();
        if (minDate == null) {
            return null;
        }

        final Calendar clone = (Calendar) minDate.clone();
        clone.add(Calendar.MINUTE, -EVENT_MINUTES_BEFORE);

        return getAlarm(clone, event.thumbnail, event.id, "event",
                context.getString(R.string.alarm_event_title),
                String.format("%s: %s", BaseResponse.getEventStartDate(event), event.name), -1);
    }

    public static AlarmData getAlarm(Context context, Performances.Performance performance) {
        final Calendar minDate = performance.getMinDate();
        if (minDate == null) {
            return null;
        }

        final Calendar clone = (Calendar) minDate.clone();
        clone.add(Calendar.MINUTE, -PERFORMANCE_MINUTES_BEFORE);

        return getAlarm(clone, performance.event_photo, performance.id, "performance",
                context.getString(R.string.alarm_performance_title, performance.name),
                context.getString(R.string.alarm_performance_description,
                        TextUtils.isEmpty(performance.getAreaName()) ? "" : " @ " + performance.getAreaName(),
                        performance.name), performance.event);
    }

}
