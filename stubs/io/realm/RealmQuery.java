// Replaces io.realm.RealmQuery of the Realm Java library (see Realm.java): conditions on the
// stored fields of a model class, read by reflection, ANDed together; not() negates the next one.
// Values compare as Realm does: numbers by value, dates by time, strings and booleans naturally,
// null before any value when sorting.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {

    private interface Condition {
        boolean matches(Object row);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();
    private boolean negateNext;
    private Comparator<Object> order;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * The name must be a stored field of this class itself; dotted paths into linked objects,
     * which the library follows, throw IllegalArgumentException here.
     */
    private RealmQuery<E> add(String fieldName, Condition condition) {
        final Field field = RealmStore.field(clazz, fieldName);
        final boolean negate = negateNext;
        negateNext = false;
        conditions.add(row -> condition.matches(RealmStore.value(row, field)) != negate);
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    /**
     * A value whose type does not compare with the field's, such as a String for an int field,
     * counts as unequal here, while the library throws IllegalArgumentException.
     */
    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, v -> compare(v, value) == 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> compare(v, value) != 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> v != null && compare(v, value) <= 0);
    }

    public RealmQuery<E> in(String fieldName, Object[] values) {
        return add(fieldName, v -> {
            for (Object value : values) {
                if (compare(v, value) == 0) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> in(String fieldName, String[] values, Case casing) {
        if (casing == Case.SENSITIVE) {
            return in(fieldName, values);
        }
        return add(fieldName, v -> {
            for (String value : values) {
                if (v == null ? value == null : ((String) v).equalsIgnoreCase(value)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && (casing == Case.SENSITIVE
                ? ((String) v).contains(value)
                : ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))));
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        Comparator<Object> comparator = null;
        for (int i = 0; i < fieldNames.length; i++) {
            final Field field = RealmStore.field(clazz, fieldNames[i]);
            Comparator<Object> next = (a, b) -> compare(RealmStore.value(a, field), RealmStore.value(b, field));
            if (sortOrders[i] == Sort.DESCENDING) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        order = comparator;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    /** Runs at once: the results are loaded when this returns. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    /**
     * Returns the stored row itself, so writing its fields changes the store at once, with no
     * transaction and no listener call; the library returns a managed object that needs a write
     * transaction.
     */
    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    List<E> evaluate() {
        List<E> result = new ArrayList<>();
        for (E row : realm.store.rows(clazz)) {
            boolean matches = true;
            for (Condition condition : conditions) {
                if (!condition.matches(row)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(row);
            }
        }
        if (order != null) {
            Collections.sort(result, order);
        }
        if (limit >= 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return Objects.equals(a, b) ? 0 : 1;
    }
}
