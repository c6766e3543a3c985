/*
 * Filter for a shop search by name, product type and event id. The type defaults to tickets, and
 * sanitize settles what happens when both an event and a name are given.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import java.io.Serializable;

public class SearchShopContract extends BaseContract implements Serializable {
    public static final String TYPE_ALL = "all";
    public static final String TYPE_TICKETS = "tickets_guest_lists";
    public static final String TYPE_MERCHANDISE = "merchandise";
    public static final String TYPE_BAR_DEALS = "bar_deals";
    /**
     * Tickets are the default type, and getProductType also returns tickets when product_type is
     * empty.
     */
    public static final String TYPE_DEFAULT = TYPE_TICKETS;

    public Integer event_id;
    public String name;
    public String product_type;

    /**
     * Display name of the event referenced by event_id, checked by hasEventNameOfEventId.
     */
    public String _event_name_of_event_id;

    public SearchShopContract(){
        // Empty name, default type, no event.
        this("", TYPE_DEFAULT, null);
    }

    public SearchShopContract(String name, String product_type, Integer event_id){
        this.name = name;
        this.product_type = product_type;
        this.event_id = event_id;
    }

    public static SearchShopContract getDefaultFilter(){
        SearchShopContract request = new SearchShopContract();

        request.product_type = SearchShopContract.TYPE_DEFAULT;

        return request;
    }

    public boolean hasName(){
        return !TextUtils.isEmpty(name);
    }

    public boolean is(String product_type){
        return TextUtils.equals(this.product_type, product_type);
    }

    public boolean isAll(){
        return is(TYPE_ALL);
    }

    public boolean isTickets(){
        return is(TYPE_TICKETS);
    }

    public boolean isMerchandise(){
        return is(TYPE_MERCHANDISE);
    }

    public boolean isBarDeals(){
        return is(TYPE_BAR_DEALS);
    }

    public String getProductType(){
        return TextUtils.isEmpty(product_type) ? TYPE_TICKETS : product_type;
    }

    public boolean hasEventId(){
        // An id of 0 counts as no event, like null.
        return event_id != null && event_id != 0;
    }

    public boolean hasEventNameOfEventId(){
        return !TextUtils.isEmpty(_event_name_of_event_id);
    }

    /**
     * When both an event id and a name are set, the name is dropped so only the event filters;
     * returns this for chaining. Example: event_id 7 with name "vip" leaves name null.
     */
    public SearchShopContract sanitize(){
        if(hasEventId() && hasName()) {
            name = null;
        }

        return this;
    }
}
