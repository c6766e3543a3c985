// Replaces io.realm.RealmResults of the Realm Java library (see Realm.java): the rows a RealmQuery
// matched. Results made on a thread with a Looper are live: after each commit they re-run their
// query on that looper and, when the rows or their stored values changed, call their listeners.
// Elsewhere they stay the snapshot taken by findAll.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final Handler handler;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> orderedListeners = new ArrayList<>();
    private List<E> rows;
    private List<Object[]> values;
    private boolean refreshPending;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
        this.rows = query.evaluate();
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
        if (handler != null) {
            values = values(rows);
            realm.store.register(this);
        }
    }

    private static List<Object[]> values(List<?> rows) {
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object row : rows) {
            result.add(RealmStore.values(row));
        }
        return result;
    }

    void scheduleRefresh() {
        synchronized (this) {
            if (refreshPending) {
                return;
            }
            refreshPending = true;
        }
        handler.post(this::refresh);
    }

    private void refresh() {
        synchronized (this) {
            refreshPending = false;
        }
        List<E> newRows = query.evaluate();
        List<Object[]> newValues = values(newRows);
        OrderedCollectionChangeSet changeSet = OrderedCollectionChangeSet.diff(rows, values, newRows, newValues);
        rows = newRows;
        values = newValues;
        if (changeSet.isEmpty()) {
            return;
        }
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(orderedListeners)) {
            listener.onChange(this, changeSet);
        }
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean deleteAllFromRealm() {
        if (rows.isEmpty()) {
            return false;
        }
        realm.store.delete(rows);
        return true;
    }

    private void checkLooper() {
        if (handler == null) {
            throw new IllegalStateException("Listeners can only be added on a thread with a Looper.");
        }
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        checkLooper();
        listeners.add(listener);
    }

    /** The listener is first called with an INITIAL change set, once the results are loaded. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        checkLooper();
        orderedListeners.add(listener);
        handler.post(() -> {
            if (orderedListeners.contains(listener)) {
                listener.onChange(this, new OrderedCollectionChangeSet(
                        OrderedCollectionChangeSet.State.INITIAL, new int[0], new int[0], new int[0]));
            }
        });
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        orderedListeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        orderedListeners.clear();
    }
}
