// Replaces the interface that Realm's annotation processor (Gradle-only tooling, not part of this
// build) generates for com.bravelin.db.realm.notifications.NotificationRealm: the accessors of its stored
// fields, which the model implements.
package io.realm;

import java.util.Date;

public interface com_bravelin_db_realm_notifications_NotificationRealmRealmProxyInterface {
    String realmGet$action_object();
    String realmGet$action_status();
    String realmGet$actions();
    String realmGet$actor();
    String realmGet$category();
    String realmGet$chat_message();
    String realmGet$deeplink();
    int realmGet$delivery_status_id();
    int realmGet$event_id();
    int realmGet$id();
    boolean realmGet$is_acceptable();
    String realmGet$sharing_uuid();
    String realmGet$target();
    String realmGet$thumbnail();
    Date realmGet$timestamp();
    boolean realmGet$unread();
    String realmGet$verb();
    void realmSet$action_object(String value);
    void realmSet$action_status(String value);
    void realmSet$actions(String value);
    void realmSet$actor(String value);
    void realmSet$category(String value);
    void realmSet$chat_message(String value);
    void realmSet$deeplink(String value);
    void realmSet$delivery_status_id(int value);
    void realmSet$event_id(int value);
    void realmSet$id(int value);
    void realmSet$is_acceptable(boolean value);
    void realmSet$sharing_uuid(String value);
    void realmSet$target(String value);
    void realmSet$thumbnail(String value);
    void realmSet$timestamp(Date value);
    void realmSet$unread(boolean value);
    void realmSet$verb(String value);
}
