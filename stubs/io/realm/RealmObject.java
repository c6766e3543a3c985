// Replaces io.realm.RealmObject of the Realm Java library (see Realm.java): whether an object is
// still usable, that is, not a row deleted from its Realm. Objects never stored count as valid.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public static boolean isValid(RealmModel object) {
        return object != null && !RealmStore.isDeleted(object);
    }
}
