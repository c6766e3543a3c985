/*
 * Outgoing location_update message that wraps a full Friend record as its payload.
 */
package com.bravelin.api.data.map;

public class NewLocationRequest extends BaseContract {
    public String message_type = "location_update";
    public Friend data;
}
