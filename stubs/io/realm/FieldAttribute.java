// Replaces io.realm.FieldAttribute of the Realm Java library: attributes of a field added by a
// migration.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
