/*
 * Live stream list plus the server's time, which is compared against the moment this object was
 * created to get a difference in time.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.Event;
import com.bravelin.tools.DateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class LiveStreamsResponse extends BaseResponse implements Serializable {
    public ArrayList<Event.LiveStream> livestreams = new ArrayList<>();
    public String server_time;

    private Calendar server_time_calendar = null;
    /**
     * Captured when the object is constructed; it is the local reference point for
     * getServerTimeDifference.
     */
    private final Calendar create = Calendar.getInstance();
    public int server_time_difference = 0;

    /**
     * True for a null or empty livestreams list.
     */
    public boolean isEmpty() {
        return this.livestreams == null || this.livestreams.isEmpty();
    }

    public Calendar getServerTime() {
        return server_time_calendar = getDate(server_time, server_time_calendar);
    }

    public int getServerTimeDifference() {
        // Only a positive cached value is reused; a result of 0 or below is recomputed on every
        // call because it looks the same as the unset default of 0.
        if (this.server_time_difference > 0)
            return this.server_time_difference;

        return this.server_time_difference = DateHelper.getServerDifference(getServerTime(), create);
    }
}
