/*
 * Location_update message that sends only the coordinates and the ghost flag in a nested Data
 * object, not a whole Friend.
 */
package com.bravelin.api.data.map;

public class NewLocationSocketRequest extends BaseContract {

    public static class Data {
        public double latitude;
        public double longitude;
        public boolean ghost_mode;
    }

    public String message_type = "location_update";
    public Data data;

}
