/*
 * Response listing deleted notification ids with the server timestamp as text; getTimestamp
 * converts that text to a Calendar once and keeps it.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.APIClient;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class GetDeletedNotificationsResponse extends BaseResponse {
    public ArrayList<Integer> results = new ArrayList<>();
    public String timestamp;

    private Calendar timestamp_calendar;

    public Calendar getTimestamp() {
        // An empty timestamp or a parse failure yields null, and a null result is parsed again on
        // the next call.
        if (null == timestamp_calendar && false == TextUtils.isEmpty(timestamp)) {
            Calendar tmpC = Calendar.getInstance();
            try {
                tmpC.setTime(APIClient.DateTimeFormat.parse(timestamp));
                timestamp_calendar = tmpC;
            } catch (ParseException e) {
                timestamp_calendar = null;
            }
        }

        return timestamp_calendar;
    }
}
