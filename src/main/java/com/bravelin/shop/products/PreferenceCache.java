/*
 * Records the time each key was added and reports a key as valid while no more than a fixed window
 * has passed since then. add and clear change the map first and then notify the optional listener.
 * The listener receives the added key, or null after a clear.
 */
package com.bravelin.shop.products;

import com.bravelin.tools.handler.DoneHandler;

import java.util.Calendar;
import java.util.HashMap;

public class PreferenceCache<K> {

    /**
     * 86,400,000 ms, which is well inside int range.
     */
    private static final int HOURS_24 = 60 * 60 * 1000 * 24; // 1 day
    private static final int VALID_DEFAULT = HOURS_24;
    /**
     * Transient like the listener, so serializers that honour the modifier skip it. Nothing in
     * this class changes it from one day.
     */
    private transient int validMs = VALID_DEFAULT;

    // <Entry, Start time>
    private HashMap<K, Long> entries = new HashMap<>();

    private transient DoneHandler<K> onChangeListener;

    // pass null to clear
    public void setOnChangeListener(DoneHandler<K> onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    private void invokeListener(final K entry) {
        if (onChangeListener != null) {
            onChangeListener.onDone(entry);
        }
    }

    public void add(K entry) {
        // Re-adding a key overwrites its stored time, which restarts its window.
        entries.put(entry, Calendar.getInstance().getTimeInMillis());
        invokeListener(entry);
    }

    public boolean isValid(K entry) {
        Long started = entries.get(entry);
        return isValid(started);
    }

    // find specific entry
    public boolean containsKey(K entry) {

        // Integer keys are matched by a linear scan that compares int values. Keys of any other
        // type use the map's own hash lookup.
        if (entry instanceof Integer) {
            for (K key: entries.keySet()) {
                if (((Integer) key).intValue() == ((Integer) entry).intValue()) {
                    return true;
                }
            }
            return false;
        }
        else {
            return entries.containsKey(entry);
        }
    }

    private boolean isValid(Long started) {

        if (started == null) {
            return false;
        }

        Calendar now = Calendar.getInstance();
        long nowMs = now.getTimeInMillis();

        long diff = nowMs - started;

        // Valid while the elapsed time is at most validMs. A key added at 1,000 and checked at
        // 86,401,000 gives diff 86,400,000 and true, and one ms later gives false. A start time in
        // the future gives a negative diff and also counts as valid.
        return (validMs - diff) >= 0;
    }

    public void clear() {
        entries.clear();
        // The listener receives null here, because no single key changed.
        invokeListener(null);
    }

}
