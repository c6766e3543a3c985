// Replaces io.realm.OrderedRealmCollection of the Realm Java library (see Realm.java): the list
// type of query results handed to the adapters.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    boolean isValid();

    boolean isManaged();

    boolean deleteAllFromRealm();
}
