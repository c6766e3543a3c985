/*
 * Paged prize list plus the server's time string, parsed on demand into a cached Calendar.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Prize;
import com.bravelin.tools.DateHelper;

import java.util.Calendar;

public class WinGamePrizesResponse extends BaseResponsePagedList<Prize> {

    private Calendar server_time_calendar = null;
    public String server_time;

    /**
     * Passes the cached calendar to getDate and stores the result back in the field, so later
     * calls can reuse it.
     */
    public Calendar getServerTime() {
        return server_time_calendar = getDate(server_time, server_time_calendar);
    }

    public int getServerTimeDifference(Calendar target) {
        return DateHelper.getServerDifference(getServerTime(), target);
    }
}
