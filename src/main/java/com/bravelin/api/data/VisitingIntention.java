/*
 * Records a visit tied to an event or a venue, with check-in and check-out date strings; the
 * check-in string is parsed on demand into a cached Calendar.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.APIClient;

import java.text.ParseException;
import java.util.Calendar;

public class VisitingIntention {
    public Integer id;
    public String check_in_date;
    public String check_out_date;
    public Event event;
    public Venue venue;
    public Boolean is_open_for_meeting_up;
    public Boolean is_check_in;
    public Integer visitors_count;

    private Calendar in_date_cal = null;

    public boolean isEvent() {
        return event != null;
    }

    public boolean isVenue() {
        // The event takes precedence: with both set, this is false.
        return venue != null && !isEvent();
    }

    /**
     * Tries APIClient.DateFormat first, then APIClient.YearFormat, and caches the first success.
     * If both fail it returns null and retries on the next call.
     */
    public Calendar getInDateCalendar() {
        if (in_date_cal == null && !TextUtils.isEmpty(check_in_date)) {
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(APIClient.DateFormat.parse(check_in_date));
                in_date_cal = cal;
            } catch (ParseException e) {
                try {
                    cal.setTime(APIClient.YearFormat.parse(check_in_date));
                    in_date_cal = cal;
                } catch (ParseException ignored) { }
            }
        }

        return in_date_cal;
    }
}
