// Replaces io.realm.RealmMigration of the Realm Java library. The in-memory Realm keeps nothing
// between runs, so a stored schema never needs migrating and migrate is not called.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
