/*
 * Holds a page of results in a data list, with a nullable more flag and the server's current UTC
 * time as a string. The accessors treat a null list as empty.
 */
package com.bravelin.apichat.contracts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class BaseResponsePagedList<T> extends BaseResponse implements Serializable {
    public ArrayList<T> data;
    public Boolean more;
    public String utc_now;
    private Calendar _utc_now;

    public BaseResponsePagedList() {
        data = new ArrayList<>();
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    public T get(int idx) {
        if (data == null) return null;
        if (data.isEmpty()) return null;
        // An index at or past the end returns null instead of throwing.
        if (data.size() <= idx) return null;
        return data.get(idx);
    }

    public int size() {
        if (data == null) return 0;
        return data.size();
    }

    public boolean hasMore() {
        return more != null && more;
    }

    public Calendar getUtcNow() {
        // Parses utc_now on the first call and caches it; later calls return the cache, because
        // getDate returns a non-null default unchanged.
        return _utc_now = getDate(utc_now, _utc_now);
    }
}
