// Part of the in-memory replacement of the Realm Java library (its native core is built for
// Android's bionic libc only and cannot load on this host): the rows of one named Realm, shared by
// every Realm instance of that name on every thread, plus the reflection that reads and copies the
// stored fields of the model classes.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    /** Rows deleted from any store; model classes keep Object's identity equals. */
    private static final Set<RealmModel> DELETED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static boolean isDeleted(RealmModel object) {
        return DELETED.contains(object);
    }

    static synchronized RealmStore get(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) {
            store = new RealmStore();
            STORES.put(name, store);
        }
        return store;
    }

    /** One writer at a time, as with Realm's write transactions. */
    final ReentrantLock writeLock = new ReentrantLock();

    private final Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
    private final List<WeakReference<RealmResults<?>>> liveResults = new ArrayList<>();

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> List<E> rows(Class<E> clazz) {
        List<RealmModel> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E copyOrUpdate(E object) {
        Class<E> clazz = (Class<E>) object.getClass();
        List<RealmModel> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        if (indexOf(table, object) >= 0) {
            return object;
        }
        // A class without @PrimaryKey always gets a new row here, while the library's
        // copyToRealmOrUpdate throws IllegalArgumentException for such a class.
        Field key = primaryKey(clazz);
        E row = null;
        if (key != null) {
            Object id = value(object, key);
            for (RealmModel candidate : table) {
                // A null key matches no stored row, so each copy with a null key adds a row, while
                // the library treats null as a key value and updates the one row that holds it.
                if (id != null && id.equals(value(candidate, key))) {
                    row = (E) candidate;
                    break;
                }
            }
        }
        if (row == null) {
            try {
                row = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
            }
            table.add(row);
        }
        try {
            // Values are copied by reference, so linked objects and lists stay shared with the
            // argument and later changes to them show in the row; the library copies them into the
            // Realm instead.
            for (Field field : fields(clazz)) {
                field.set(row, field.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    synchronized void delete(Iterable<? extends RealmModel> rows) {
        for (RealmModel row : rows) {
            List<RealmModel> table = tables.get(row.getClass());
            int index = table == null ? -1 : indexOf(table, row);
            if (index >= 0) {
                DELETED.add(table.remove(index));
            }
        }
    }

    private static int indexOf(List<RealmModel> table, RealmModel row) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    synchronized void deleteAll() {
        for (List<RealmModel> table : tables.values()) {
            DELETED.addAll(table);
        }
        tables.clear();
    }

    synchronized void register(RealmResults<?> results) {
        liveResults.add(new WeakReference<>(results));
    }

    /** After a commit: every live RealmResults re-runs its query on its own thread's looper. */
    void changed() {
        List<RealmResults<?>> targets = new ArrayList<>();
        synchronized (this) {
            for (Iterator<WeakReference<RealmResults<?>>> it = liveResults.iterator(); it.hasNext(); ) {
                RealmResults<?> results = it.next().get();
                if (results == null) {
                    it.remove();
                } else {
                    targets.add(results);
                }
            }
        }
        for (RealmResults<?> results : targets) {
            results.scheduleRefresh();
        }
    }

    // Stored fields: the declared instance fields that are not @Ignore'd.
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = FIELDS.get(clazz);
        if (result == null) {
            result = new ArrayList<>();
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isAnnotationPresent(Ignore.class) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
            FIELDS.put(clazz, result);
        }
        return result;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name '" + name + "' in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object value(Object row, Field field) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object[] values(Object row) {
        List<Field> fields = fields(row.getClass());
        Object[] result = new Object[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = value(row, fields.get(i));
        }
        return result;
    }
}
