/*
 * Realm migration that adds an indexed integer event_id field to NotificationRealm when upgrading
 * from version 0 or 1. The field is not marked required, so it may hold null.
 */
package com.bravelin.db.realm.notifications.migrations;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class MigrationAddedEventId implements RealmMigration {
  @Override
  public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    RealmSchema schema = realm.getSchema();

    if (oldVersion == 0 || oldVersion == 1) {
      schema.get("NotificationRealm")
          .addField("event_id", Integer.class, FieldAttribute.INDEXED);
    }
  }
}
