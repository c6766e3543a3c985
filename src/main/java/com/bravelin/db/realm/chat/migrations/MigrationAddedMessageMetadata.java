/*
 * Realm migration that adds five message metadata columns to ChatItemRealm: an Integer "mk", the
 * Strings "muid", "mun" and "mup", and a Date "md".
 */
package com.bravelin.db.realm.chat.migrations;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class MigrationAddedMessageMetadata implements RealmMigration {

	@Override
	public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
		final RealmSchema schema = realm.getSchema();

		// Versions 0 and 1 both lack these columns; later versions are left unchanged.
		if (oldVersion == 0 || oldVersion == 1) {
			schema.get("ChatItemRealm")
				.addField("mk", Integer.class)
				.addField("muid", String.class)
				.addField("mun", String.class)
				.addField("mup", String.class)

				.addField("md", Date.class);
		}
	}
}
