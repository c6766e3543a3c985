/*
 * Incoming message typed location_update or location_hide that carries the affected Friend; the
 * type field starts as location_update.
 */
package com.bravelin.api.data.map;

public class NewLocationResponse extends BaseContract {
    public static final String MessageTypeLocationUpdate = "location_update";
    public static final String MessageTypeLocationHide = "location_hide";

    public String message_type = "location_update";
    public Friend user;
}
