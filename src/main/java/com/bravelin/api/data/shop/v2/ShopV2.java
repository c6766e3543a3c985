/*
 * Holds a shop's products with the server time of the response, and works out how far that time is
 * from the moment the object was created. The difference comes from DateHelper.getServerDifference
 * and is cached in server_time_difference. clearServerTime resets the string, the parsed calendar
 * and the difference together.
 */
package com.bravelin.api.data.shop.v2;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.tools.DateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class ShopV2 extends BaseResponse implements Serializable, HasUuid {
    /**
     * Shop UUID
     */
    public String uuid;

    /**
     * Description
     */
    public String description;

    /**
     * Server time when a request was returned
     */
    public String server_time;

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * List of products
     */
    public ArrayList<ProductV2> products;

    private Calendar server_time_calendar;
    public int server_time_difference = 0;

    /**
     * Local clock reading taken when the instance is constructed, used as the reference point for
     * the server difference.
     */
    private final Calendar create = Calendar.getInstance();

    public boolean isEmpty() {
        return products == null || products.isEmpty();
    }

    public Calendar getServerTime() {
        server_time_calendar = getDate(server_time, server_time_calendar);
        return server_time_calendar;
    }

    public int getServerTimeDifference() {
        // Only a positive cached value is reused. A result of 0 or below is recomputed on each
        // call.
        return server_time_difference > 0 ? server_time_difference : (server_time_difference = DateHelper.getServerDifference(getServerTime(), create));
    }

    public void clearServerTime() {
        server_time = null;
        server_time_calendar = null;
        server_time_difference = 0;
    }
}
