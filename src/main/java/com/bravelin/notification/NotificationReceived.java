/*
 * Plain holder for a received notification's numeric id, deep-link Uri and group, set only through
 * the three-argument constructor.
 */
package com.bravelin.notification;

import android.net.Uri;

public class NotificationReceived {

    private int id;
    private Uri deeplink;
    private String group;

    public NotificationReceived() {
    }

    public NotificationReceived(int id, Uri deeplink, String group) {
        this.id = id;
        this.deeplink = deeplink;
        this.group = group;
    }
}
