// Replaces io.realm.RealmChangeListener of the Realm Java library (see Realm.java).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
