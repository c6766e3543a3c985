/*
 * Records a reservation of a product, identified by uuid, and parses its created_at timestamp on
 * request.
 */
package com.bravelin.apipublic.data;

import com.bravelin.api.data.HasUuid;
import com.bravelin.apipublic.contracts.BaseResponse;

import java.io.Serializable;
import java.util.Calendar;

public class Reservation implements Serializable, HasUuid {
    public String   created_at;
    public String   product_uuid;
    public String   uuid;

    private Calendar createdAtCalendar = null;

    /**
     * Passes the previous Calendar back to BaseResponse.getDate and keeps whatever it returns for
     * the next call.
     */
    public Calendar getCreatedAt() {
        createdAtCalendar = BaseResponse.getDate(created_at, createdAtCalendar);
        return createdAtCalendar;
    }

    @Override
    public String getUuid() {
        return uuid;
    }
}
