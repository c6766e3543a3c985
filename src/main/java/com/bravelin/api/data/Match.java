/*
 * Represents a match tied to an event or a venue, with a profile and a list of contact details
 * that are looked up by key.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.APIClient;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class Match implements Serializable {
    private static final long serialVersionUID = -6196072152237228375L;

    public Integer id;
    public String date;
    public String preference;
    public Event event;
    public Venue venue;
    public Profile profile;
    public ArrayList<ContactDetail> contact_details = new ArrayList<>();

    private Calendar date_cal = null;

    /**
     * Parses date once with APIClient.DateFormat and caches the result. If parsing fails, the
     * calendar keeps the current time from Calendar.getInstance, and that value is cached.
     */
    public Calendar getDateCalendar() {
        if (date_cal == null && !TextUtils.isEmpty(date)) {
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(APIClient.DateFormat.parse(date));
            } catch (ParseException e) {
            }
            date_cal = cal;
        }
        return date_cal;
    }

    /**
     * The event name is preferred over the venue name.
     */
    public String getName() {
        if (event != null)
            return event.name;
        if (venue != null)
            return venue.name;
        return null;
    }

    /**
     * Returns the value of the first contact detail whose detail equals the key, or null if none
     * matches.
     */
    public String getDetail(String detail) {
        for (final ContactDetail d : contact_details) {
            if (d.detail.equals(detail))
                return d.value;
        }
        return null;
    }
}
