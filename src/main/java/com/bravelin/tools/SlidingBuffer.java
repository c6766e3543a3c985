/*
 * Keeps the most recent items up to a fixed count, newest at index 0, with matching done by a
 * comparator instead of equals.
 */
package com.bravelin.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The latest items first, at most top of them; the oldest drop off the end. Two items are the
 * same when the comparator, given the stored item first, returns 0. Saved with Gson by its
 * subclasses, which set the comparator in their no-argument constructors.
 */
public class SlidingBuffer<T> {
    private final int top;
    private final ArrayList<T> items = new ArrayList<>();
    /**
     * transient so Gson skips it; after loading, the value set by the subclass constructor
     * remains.
     */
    private final transient Comparator<T> comparator;

    public SlidingBuffer(int top, Comparator<T> comparator) {
        this.top = top;
        this.comparator = comparator;
    }

    public void add(T item) {
        // No duplicate check: callers wanting unique entries call remove first. With top 3, adding
        // a, b, c, d leaves [d, c, b].
        items.add(0, item);
        // With top 0 or less every add ends empty.
        while (items.size() > top) {
            items.remove(items.size() - 1);
        }
    }

    public boolean contains(T item) {
        for (T existing : items) {
            if (comparator.compare(existing, item) == 0) return true;
        }
        return false;
    }

    /**
     * Removes every stored item that matches; true when there was one.
     */
    public boolean removeIfExists(T item) {
        boolean removed = false;
        for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
            // Scans the whole list, so every match goes, not just the first.
            if (comparator.compare(it.next(), item) == 0) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public void remove(T item) {
        removeIfExists(item);
    }

    public Collection<T> get() {
        // The live list, not a copy; changes to it change the buffer.
        return items;
    }
}
