/*
 * Declares a Realm library module whose schema holds only NotificationRealm.
 */
package com.bravelin.db.realm.notifications;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {NotificationRealm.class}, library = true)
public class NotificationsModule {
}
