/*
 * Realm library module that registers PageRealm and PageFollowedRealm as one schema set.
 */
package com.bravelin.db.realm.community;

import io.realm.annotations.RealmModule;

@SuppressWarnings("WeakerAccess")
@RealmModule(
	library = true,
	classes = {
		PageRealm.class,
		PageFollowedRealm.class
	}
)
public class CommunityModule {
}
