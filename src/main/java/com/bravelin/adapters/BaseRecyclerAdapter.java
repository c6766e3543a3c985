/*
 * Keeps a list of items for a RecyclerView, with the lookups and edits that subclasses build their
 * own row types on. Any view type a subclass does not handle gets a Space, so a null or
 * unsupported item still takes a slot. Reads go by position, class, HasId id or HasUuid uuid. A
 * position out of range gives null or -1 rather than an exception, except in set and the index
 * forms of add.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.api.data.HasId;
import com.bravelin.api.data.HasUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items held in data. Changing the list notifies nothing:
 * callers send the notifications that fit the change. Rows find their position through an
 * Integer tag that subclasses set on the clicked views while binding.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type for items a subclass has no row for; they get an empty row.
     */
    public static final int TYPE_UNKNOWN = -1;

    /**
     * The context the adapter was built with; subclasses use it for theme defaults and texts.
     */
    protected final Context context;
    protected final LayoutInflater inflater;
    /**
     * Owned by the adapter, but getItems hands out this same list. Edits made through it skip
     * notifications just as the change methods do.
     */
    protected final ArrayList<T> data = new ArrayList<>();

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Holder for the empty Space row created for TYPE_UNKNOWN.
     */
    public static class UnknownViewHolder extends RecyclerView.ViewHolder {
        public UnknownViewHolder(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type a subclass does not handle ends here, so an unrecognised type gets a
        // Space rather than failing.
        return new UnknownViewHolder(new Space(parent.getContext()));
    }

    @Override
    public int getItemViewType(int position) {
        // Subclasses return their own type for items they can draw and fall back here for the
        // rest.
        return TYPE_UNKNOWN;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The stable id of a subclass that turns stable ids on: the item's HasId id, else its position.
     */
    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        // Example: an item whose getId() is 42 gives 42. A plain item at position 3 gives 3, so
        // its id changes when the item moves.
        return item instanceof HasId ? ((HasId) item).getId() : position;
    }

    // region Reading

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public ArrayList<T> getItems() {
        // The backing list itself, not a copy, so changes made through it reach the adapter.
        return data;
    }

    /**
     * Null for a position outside the list, such as the -1 of an untagged view.
     */
    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /**
     * The item of the row whose clicked view carries a position tag, or null.
     */
    public T getItem(View view) {
        return getItem(getPosition(view));
    }

    /**
     * The position tag set on the view while binding, or -1.
     */
    public int getPosition(View view) {
        Object tag = view == null ? null : view.getTag();
        // Tags of any other type, such as the Boolean that sticky headers carry, also give -1.
        return tag instanceof Integer ? (Integer) tag : -1;
    }

    public int indexOfInstance(Class<?> cls) {
        // Scans from the front, while indexOfLastInstance scans from the back, so the two differ
        // only when several items match.
        for (int i = 0; i < data.size(); i++) {
            if (cls.isInstance(data.get(i))) return i;
        }
        return -1;
    }

    public int indexOfLastInstance(Class<?> cls) {
        for (int i = data.size() - 1; i >= 0; i--) {
            if (cls.isInstance(data.get(i))) return i;
        }
        return -1;
    }

    public int getItemCountOfInstance(Class<?> cls) {
        int count = 0;
        for (T item : data) {
            if (cls.isInstance(item)) count++;
        }
        return count;
    }

    public int indexOfId(int id) {
        // Any HasId item counts, whatever its class.
        return indexOfId(id, HasId.class);
    }

    /**
     * The first item of the class that has the id.
     */
    public int indexOfId(int id, Class<?> cls) {
        for (int i = 0; i < data.size(); i++) {
            T item = data.get(i);
            // The class filter narrows the match, so equal ids in different item classes can be
            // told apart.
            if (cls.isInstance(item) && item instanceof HasId && ((HasId) item).getId() == id) return i;
        }
        return -1;
    }

    public boolean contains(int id) {
        return indexOfId(id) >= 0;
    }

    public int indexOfUuid(String uuid) {
        // A null or empty uuid matches nothing, so items without a uuid are never found this way.
        if (TextUtils.isEmpty(uuid)) return -1;
        for (int i = 0; i < data.size(); i++) {
            T item = data.get(i);
            if (item instanceof HasUuid && uuid.equals(((HasUuid) item).getUuid())) return i;
        }
        return -1;
    }

    public T getByUuid(String uuid) {
        return getItem(indexOfUuid(uuid));
    }

    public static boolean payloadsContain(List<Object> payloads, int payload) {
        // Payload objects that are not Integers are ignored. Example: payloads ["x", 2] with
        // payload 2 give true; a null list gives false.
        if (payloads == null) return false;
        for (Object item : payloads) {
            if (item instanceof Integer && (Integer) item == payload) return true;
        }
        return false;
    }
    // endregion

    // region Changing

    public void add(T item) {
        data.add(item);
    }

    public void add(int index, T item) {
        // index must lie in 0..size, or ArrayList throws IndexOutOfBoundsException.
        data.add(index, item);
    }

    public void addAll(Collection<? extends T> items) {
        if (items != null) data.addAll(items);
    }

    public void addAll(int index, Collection<? extends T> items) {
        if (items != null) data.addAll(index, items);
    }

    /**
     * Adds the item unless one with the same key (see getUniqueKey) is there; true when added.
     */
    public boolean addUnique(T item) {
        // Scans the whole list on each call, so adding n items one by one builds about n squared
        // keys; addAllUnique builds the key set once instead.
        Object key = getUniqueKey(item);
        for (T existing : data) {
            if (key.equals(getUniqueKey(existing))) return false;
        }
        data.add(item);
        return true;
    }

    /**
     * Appends the items that are not in the list yet. True when some were left out as already
     * there, so fewer rows were appended than given.
     */
    public boolean addAllUnique(Collection<? extends T> items) {
        if (items == null) return false;
        HashSet<Object> keys = new HashSet<>();
        // Keys of the items already held. The set also grows with each added item, so a duplicate
        // inside items itself is caught.
        for (T existing : data) keys.add(getUniqueKey(existing));
        boolean skipped = false;
        for (T item : items) {
            // HashSet.add returns false for a key already seen, which marks the item as skipped.
            // Example: data holds id 5, and items of the same class have ids 5, 6, 6. Only the
            // first 6 is appended, and the result is true.
            if (keys.add(getUniqueKey(item))) {
                data.add(item);
            } else {
                skipped = true;
            }
        }
        return skipped;
    }

    /**
     * Items with a uuid are the same when class and uuid match, items with an id when class and
     * id match; any other item only equals itself.
     */
    private static Object getUniqueKey(Object item) {
        // A non-empty uuid wins over the id. Example: an item of class Foo with uuid "a" and id 3
        // gets the key Foo#uuid:a; with no uuid it gets Foo#id:3.
        if (item instanceof HasUuid && !TextUtils.isEmpty(((HasUuid) item).getUuid())) {
            return item.getClass().getName() + "#uuid:" + ((HasUuid) item).getUuid();
        }
        if (item instanceof HasId) {
            return item.getClass().getName() + "#id:" + ((HasId) item).getId();
        }
        // Items with neither key fall back to themselves, so equals decides. Null items share the
        // key "null", so addUnique keeps at most one null.
        return item == null ? "null" : item;
    }

    public void set(int position, T item) {
        // Throws when position is outside the list, unlike removeAt.
        data.set(position, item);
    }

    public void clear() {
        data.clear();
    }

    /**
     * Null when the position is outside the list.
     */
    public T removeAt(int position) {
        return position >= 0 && position < data.size() ? data.remove(position) : null;
    }

    /**
     * Removes from (inclusive) to (exclusive), both clamped to the list.
     */
    public void removeRange(int from, int to) {
        // Example: from -2 and to 10 on 4 items clears positions 0 to 3; from 3 and to 3 removes
        // nothing.
        from = Math.max(0, from);
        to = Math.min(data.size(), to);
        if (from < to) data.subList(from, to).clear();
    }

    public void removeOfInstance(Class<?> cls) {
        // Removing through the iterator keeps the loop valid while items are dropped.
        for (Iterator<T> it = data.iterator(); it.hasNext(); ) {
            if (cls.isInstance(it.next())) it.remove();
        }
    }

    public void swap(int from, int to) {
        swap(data, from, to);
    }

    public static <E> void swap(List<E> list, int from, int to) {
        // Null or out-of-range input is ignored rather than thrown.
        if (list == null || from < 0 || to < 0 || from >= list.size() || to >= list.size()) return;
        Collections.swap(list, from, to);
    }

    public void notifyItemChangedObject(T item) {
        // indexOf uses equals and finds the first match; an item not in the list refreshes
        // nothing.
        int position = data.indexOf(item);
        if (position >= 0) notifyItemChanged(position);
    }
    // endregion
}
