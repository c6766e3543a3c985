/*
 * Mutable event holding a name, a time in ms and an id kept as a string. The shorter constructors
 * fill the time with -1 and the id with null.
 */
package com.bravelin.stats;

public class StatViewEvent {

    public String name;
    public long time;
    public String id;

    public StatViewEvent(String name, long time, int id) {
        // Unlike setId, this keeps 0 as "0".
        this(name, time, String.valueOf(id));
    }

    public StatViewEvent(String name, long time, String id) {
        this.name = name;
        this.time = time;
        this.id = id;
    }

    public StatViewEvent(String name, long ms) {
        this(name, ms, null);
    }

    public StatViewEvent(String name) {
        this(name, -1L, null);
    }

    public void setId(int id) {
        // Zero or negative ids become null: setId(0) gives null and setId(7) gives "7".
        this.id = id <= 0 ? null : String.valueOf(id);
    }
}
