// Replaces io.realm.OrderedRealmCollectionChangeListener of the Realm Java library (see Realm.java).
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
