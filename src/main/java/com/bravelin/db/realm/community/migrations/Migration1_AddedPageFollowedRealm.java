/*
 * Realm migration that, when upgrading from schema version 0, creates the PageFollowedRealm table
 * with uuid as primary key and with source_id and type indexed.
 */
package com.bravelin.db.realm.community.migrations;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class Migration1_AddedPageFollowedRealm implements RealmMigration {

	@Override
	public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
		final RealmSchema schema = realm.getSchema();

		// version 0
		// -------------------------------------------------

		if (oldVersion == 0) {
			// Columns mirror the PageFollowedRealm annotations; source_id uses a boxed Integer so
			// it stays nullable.
			schema.create("PageFollowedRealm")
				.addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
				.addField("name", String.class)
				.addField("photo", String.class)
				.addField("source_id", Integer.class, FieldAttribute.INDEXED)
				.addField("type", String.class, FieldAttribute.INDEXED);
		}
	}
}
