/*
 * Parses the reply to a bar deal claim: the server's clock reading, an optional context holding
 * the nearest claiming window, and an error whose code the helpers compare with the known values
 * above. The local time is taken at construction so the two clocks can be compared later, and the
 * server and window calendars are parsed on demand and kept in their fields.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.FieldErrors;
import com.bravelin.tools.DateHelper;

import java.util.Calendar;

public class PrizeBarDealClaimResponse extends BaseResponse {
    public static final String ERROR_CLAIMING_OUTSIDE_TIMEFRAME = "claimed_outside_claiming_timeframe";
    public static final String ERROR_NOT_FOUND = "not_found";

    public static final String ERROR_CLAIMING_ALREADY_CLAIMED = "bar_deal_already_claimed";
    public static final String ERROR_CLAIMING_PRIZE_EXPIRED = "bar_deal_expired";

    /**
     * Holds the last parsed server_time; each read passes it back to BaseResponse.getDate and
     * stores whatever that returns.
     */
    private Calendar server_time_calendar = null;

    /**
     * The local time when this object was built, which getServerTimeDifference measures the server
     * time against.
     */
    private final Calendar create;

    public boolean local
            ;
    public String server_time;

    public Details context;

    public PrizeBarDealClaimResponse() {
        create = Calendar.getInstance();
    }

    public Calendar getServerTime() {
        return server_time_calendar = BaseResponse.getDate(server_time, server_time_calendar);
    }

    public int getServerTimeDifference() {
        return DateHelper.getServerDifference(getServerTime(), create);
    }

    private String getPrizeError() {
        // Only a primitive error counts here: its code, which may be null, is returned, and any
        // other error shape gives null.
        if (error != null && error._primitive)
            return error.code;
        return null;
    }

    @Override
    public boolean hasErrors() {
        // Unlike the base check, only a non-empty primitive error code counts as an error.
        return !TextUtils.isEmpty(getPrizeError());
    }

    public boolean isError(String name) {
        // TextUtils.equals copes with nulls, so isError(null) is true when there is no primitive
        // error code.
        return TextUtils.equals(getPrizeError(), name);
    }

    public boolean isErrorOutsideTimeframe() {
        return isError(ERROR_CLAIMING_OUTSIDE_TIMEFRAME);
    }

    public boolean isErrorNotFound() {
        return isError(ERROR_NOT_FOUND);
    }

    public boolean isErrorAlreadyClaimed() {
        return isError(ERROR_CLAIMING_ALREADY_CLAIMED);
    }

    public boolean isErrorPrizeExpired() {
        return isError(ERROR_CLAIMING_PRIZE_EXPIRED);
    }

    public DateRange getClosestClaimingHours() {
        if(context==null)
            return null;
        return context.closest_claiming_hours;
    }

    public void setPrizeError(String name) {
       if (error == null)
            error = new FieldErrors.BaseError();

        // Without the primitive flag, getPrizeError would ignore the code set on the next line.
        error._primitive = true;
        error.code = name;
    }

    public static class Details {
        public DateRange closest_claiming_hours;
    }

    public static class DateRange {
        public String start;
        public String end;
        private Calendar start_calendar = null;
        private Calendar end_calendar = null;

        public DateRange(){}

        /**
         * Leaves the start and end strings null and fills the calendar fields that the getters
         * pass to getDate.
         */
        public DateRange(Calendar start, Calendar end){
            this.start_calendar = start;
            this.end_calendar = end;
        }

        public Calendar getStart() {
            return start_calendar = BaseResponse.getDate(start, start_calendar);
        }

        public Calendar getEnd() {
            return end_calendar = BaseResponse.getDate(end, end_calendar);
        }

        public boolean isValid(){
            // A range is usable only when both ends give a calendar.
            return getEnd() != null && getStart() != null;
        }

    }

}
