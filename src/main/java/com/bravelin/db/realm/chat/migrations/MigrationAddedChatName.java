/*
 * Realm migration step that, only when upgrading from schema version 0, adds a String column "cn"
 * to the ChatItemRealm class; any other starting version changes nothing.
 */
package com.bravelin.db.realm.chat.migrations;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class MigrationAddedChatName implements RealmMigration {

	@Override
	public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
		final RealmSchema schema = realm.getSchema();

		// version 0
		// -------------------------------------------------

		if (oldVersion == 0) {
			schema.get("ChatItemRealm")
				.addField("cn", String.class);
		}
	}
}
