// Replaces io.realm.Sort of the Realm Java library: the order of a RealmQuery sort.
package io.realm;

/**
 * Unlike Realm's Sort, this enum has no getValue(), which in Realm gives true for ASCENDING.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
