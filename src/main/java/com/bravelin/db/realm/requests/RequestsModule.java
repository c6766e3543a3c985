package com.bravelin.db.realm.requests;

import io.realm.annotations.RealmModule;

/**
 * Library module whose schema is limited to RequestRealm.
 */
@RealmModule(classes = {RequestRealm.class}, library = true)
public class RequestsModule {
}
