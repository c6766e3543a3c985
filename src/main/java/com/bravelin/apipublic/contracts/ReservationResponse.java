/*
 * Reservation reply holding the cart, the hold expiry and the server time. The expiry and server
 * time arrive as strings and are parsed lazily into Calendars through BaseResponse.getDate.
 */
package com.bravelin.apipublic.contracts;

import com.bravelin.apipublic.data.ShoppingCart;
import com.bravelin.tools.DateHelper;

import java.io.Serializable;
import java.util.Calendar;

public class ReservationResponse extends BaseResponse implements Serializable {
    public String shop_uuid;
    public String reservation_uuid;
    public String shopping_cart_uuid;
    public String product_uuid;
    public String reserved_until;
    public String server_time;
    public ShoppingCart shopping_cart;

    private Calendar reserved_untilCalendar = null;
    private Calendar server_timeCalendar = null;

    /**
     * Local time when the object was constructed, including when Gson creates it through the
     * no-argument constructor. It is the client-side reference for the server time difference.
     */
    private final Calendar create;

    public ReservationResponse() {
        create = Calendar.getInstance();
    }

    public Calendar getReserverUntil() {
        // Parses on the first successful call and keeps the result. While the string is missing or
        // unreadable, this returns null.
        reserved_untilCalendar = BaseResponse.getDate(reserved_until, reserved_untilCalendar);
        return reserved_untilCalendar;
    }

    public Calendar getServerTime() {
        server_timeCalendar = BaseResponse.getDate(server_time, server_timeCalendar);
        return server_timeCalendar;
    }

    public int getServerTimeDifference() {
        // DateHelper compares the parsed server time with the creation time. The server time
        // passed in may be null if it could not be parsed.
        return DateHelper.getServerDifference(getServerTime(), create);
    }
}
