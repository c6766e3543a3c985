/*
 * Carries one reminder, serializable both as JSON and through Java serialization, and derives from
 * its id and mode the ids used for the notification and for the alarm's PendingIntent.
 */
package com.bravelin.tools.alarm;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseJson;

import java.io.Serializable;
import java.util.Calendar;

public class AlarmData extends BaseJson implements Serializable {

    private static final long serialVersionUID = 6992243414108054779L;

    public int icon;

    public String photo;

    public Calendar date;
    @SuppressWarnings("CanBeFinal")
    public int id;

    @SuppressWarnings("CanBeFinal")
    public String mode;

    public String title;

    public String text;

    public int eventId;

    public int getNotificationId() {
        if (isEvent()) {
            return id;
        }
        return id;
    }

    /**
     * Events are negated so they don't share a request code with a performance of the same id: id
     * 42 gives -42 for an event and 42 for a performance.
     */
    public int getAlarmRequestCode() {
        if (isEvent()) {
            return -id;
        }

        return id;
    }

    public boolean is(String value) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(mode)) {
            return false;
        }
        return mode.equals(value);
    }

    public boolean isEvent() {
        return is("event");
    }

    public boolean isPerformance() {
        return is("performance");
    }

}
