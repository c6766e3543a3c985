/*
 * Extends a person record with a last check-in time, parsed into a Calendar by
 * BaseResponse.getDate from the raw string and the private last_check_in_date field.
 */
package com.bravelin.api.data;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;
import java.util.Calendar;

public class Visitor extends PersonBase implements Serializable {
    public String last_check_in;

    private Calendar last_check_in_date;

    public Calendar getLastCheckinDate() {
        return BaseResponse.getDate(last_check_in, last_check_in_date);
    }
}
