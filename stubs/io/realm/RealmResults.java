// Replaces io.realm.RealmResults of the Realm Java library (see Realm.java): the rows a RealmQuery
// matched. Results made on a thread with a Looper are live: after each commit they re-run their
// query on that looper and, when the rows, their order or their stored values changed, call their
// listeners. Elsewhere they stay the snapshot taken by findAll.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final Handler handler;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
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
        boolean changed = newRows.size() != rows.size();
        for (int i = 0; !changed && i < newRows.size(); i++) {
            changed = newRows.get(i) != rows.get(i) || !Arrays.equals(newValues.get(i), values.get(i));
        }
        rows = newRows;
        values = newValues;
        if (changed) {
            for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
                listener.onChange(this);
            }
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

    /**
     * Needs no write transaction and schedules no refresh, so size and get keep the deleted rows
     * until a later commit refreshes the list, while the library's results drop them at once.
     */
    public boolean deleteAllFromRealm() {
        if (rows.isEmpty()) {
            return false;
        }
        realm.store.delete(rows);
        return true;
    }

    /**
     * Results from findAllAsync are already loaded, so the listener is not called for that load,
     * whereas the library calls it once the async query completes.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (handler == null) {
            throw new IllegalStateException("Listeners can only be added on a thread with a Looper.");
        }
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }
}
