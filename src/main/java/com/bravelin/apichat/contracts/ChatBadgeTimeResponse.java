/*
 * Response carrying the newest timestamp as a string; getNewest parses it once and caches the
 * result in _newest.
 */
package com.bravelin.apichat.contracts;

import java.util.Calendar;

public class ChatBadgeTimeResponse extends BaseResponse {
    public String utc_now;
    public String newest;
    private Calendar _newest;

    public Calendar getNewest() {
        return _newest = getDate(newest, _newest);
    }
    /**
     * @return 0 if there is no newest date
     */
    public long getNewestMillis() {
        Calendar date = getNewest();
        // An empty or unparsable newest string gives null here, hence 0.
        if (date == null) return 0;
        return date.getTimeInMillis();
    }
}
