/*
 * Realm migration that adds a required integer delivery_status_id field to NotificationRealm. It
 * runs only when upgrading from schema version 0, and any other old version passes through
 * unchanged.
 */
package com.bravelin.db.realm.notifications.migrations;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class MigrationAddedDeliveryStatusId implements RealmMigration {
  @Override
  public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    RealmSchema schema = realm.getSchema();

    if (oldVersion == 0) {
      schema.get("NotificationRealm")
          .addField("delivery_status_id", Integer.class, FieldAttribute.REQUIRED);
    }
  }
}
