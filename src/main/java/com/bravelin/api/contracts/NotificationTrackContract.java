/*
 * Contract pairing a delivery status id with an action name, where the action is one of the three
 * Actions strings. The no-argument constructor leaves both fields null.
 */
package com.bravelin.api.contracts;

public class NotificationTrackContract {
    public Integer delivery_status_id;
    public String action;
    public NotificationTrackContract() { }
    public NotificationTrackContract(int deliveryStatusId, String action) {
        this.delivery_status_id = deliveryStatusId;
        this.action = action;
    }

    /**
     * The action values for push delivery, push open and in-app open.
     */
    public static class Actions {
        public static final String PushDelivered = "push_delivered";
        public static final String PushOpened = "push_opened";
        public static final String InAppOpened = "inapp_opened";
    }

}
