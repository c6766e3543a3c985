// Replaces io.realm.RealmModel of the Realm Java library (its native core cannot load here): the
// marker interface of the classes stored by the in-memory Realm.
package io.realm;

public interface RealmModel {
}
