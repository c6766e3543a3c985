/*
 * Immutable bus event carrying the new notification total, read by the state, and the change
 * amount, read by the badger.
 */
package com.bravelin.notification;

public class NotificationsStateChanged {

    private final int total;
    private final int increase;

    public NotificationsStateChanged(int total, int increase) {
        this.total = total;
        this.increase = increase;
    }

    public int getTotal() {
        return total;
    }

    public int getIncrease() {
        return increase;
    }
}
