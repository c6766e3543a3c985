/*
 * Response holding a batch of Notification records and a timestamp string; getTimestamp turns the
 * string into a Calendar lazily using the date-time format.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.api.data.Notification;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class GetNotificationsResponse extends BaseResponse {
    public ArrayList<Notification> results = new ArrayList<>();
    public String timestamp;

    private Calendar timestamp_calendar;

    public Calendar getTimestamp() {
        // The parse runs only while no Calendar is cached and the text is non-empty; on a parse
        // failure it returns null and retries on later calls.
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
