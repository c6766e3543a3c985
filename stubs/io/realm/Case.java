// Replaces io.realm.Case of the Realm Java library: string matching mode of a RealmQuery.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
