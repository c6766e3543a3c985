// Replaces io.realm.Realm of the Realm Java library, whose native core (librealm-jni.so, built for
// Android's bionic libc) cannot load on this host or under Robolectric. This Realm keeps its rows in
// memory (RealmStore, one per configuration name, shared across threads and instances) and loses
// them when the process ends. Writes take the store's write lock; a commit refreshes the live
// RealmResults and notifies their listeners on their threads. A transaction that throws gives the
// lock back but does not undo the writes it made.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.store = RealmStore.get(configuration.getRealmFileName());
    }

    /** Nothing to prepare: the rows live in memory, not in files under the app's directory. */
    public static void init(Context context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        store.writeLock.unlock();
        store.changed();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // The writes made so far stay; only the lock is given back.
            if (inTransaction) {
                inTransaction = false;
                store.writeLock.unlock();
            }
            throw e;
        }
        commitTransaction();
    }

    /** Stores a copy of the object, replacing the stored row with the same primary key. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return store.copyOrUpdate(object);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        for (E object : objects) {
            result.add(copyToRealmOrUpdate(object));
        }
        return result;
    }

    public void deleteAll() {
        store.deleteAll();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
