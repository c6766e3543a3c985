// Replaces io.realm.DynamicRealm of the Realm Java library: the schema view a migration works on.
package io.realm;

public class DynamicRealm {
    /**
     * Starts and stays empty, so get returns null for every class, while the library's schema
     * lists the stored classes.
     */
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
