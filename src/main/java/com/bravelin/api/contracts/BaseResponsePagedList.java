/*
 * Holds one page of a paged API listing: the page number, the total count, the next and previous
 * links, and the results list. Most readers treat a null or empty results list as empty. The Photo
 * helpers search results by id.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.HasId;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.Photo;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseResponsePagedList<T> extends BaseResponse implements Serializable {

    public Integer page;
    public Integer count;
    public String next;
    public String previous;
    public ArrayList<T> results;

    /**
     * True when results is null or holds no items.
     */
    public boolean isEmpty() {
        return results == null || results.isEmpty();
    }

    /**
     * Any index at or above size returns null, for example get(2) on two items; a negative index
     * still throws from ArrayList.
     */
    public T get(int index) {
        if (results == null) {
            return null;
        }
        if (results.isEmpty()) {
            return null;
        }
        if (results.size() <= index) {
            return null;
        }
        return results.get(index);
    }

    public int size() {
        return results == null ? 0 : results.size();
    }

    public void add(T data) {
        results.add(data);
    }

    public void add(int index, T data) {
        results.add(index, data);
    }

    /**
     * count is the total reported by the server, not the number of items on this page; size gives
     * that.
     */
    public int getCount() {
        return count == null ? 0 : count;
    }

    /**
     * Gson uses this constructor, so results starts empty unless the JSON supplies a value, which
     * may be an explicit null.
     */
    public BaseResponsePagedList() {
        results = new ArrayList<>();
    }

    /**
     * Null entries are skipped, and the search returns true on the first matching id.
     */
    public static boolean containsById(BaseResponsePagedList<Photo> list, int id) {
        for (Photo p : list.results) {
            if (p == null) {
                continue;
            }
            if (p.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the end and removes only the last match; for ids 4, 7, 4 and id 4 it removes
     * index 2, leaving 4, 7.
     */
    public static void removeById(BaseResponsePagedList<Photo> list, int id) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Photo p = list.get(i);
            if (p == null) {
                continue;
            }
            if (p.getId() == id) {
                list.results.remove(i);
                return;
            }
        }
    }

    /**
     * True when the next link is non-null and non-empty; hasPrevious applies the same test to
     * previous.
     */
    public boolean hasNext() {
        return !TextUtils.isEmpty(next);
    }

    public boolean hasPrevious() {
        return !TextUtils.isEmpty(previous);
    }

    /**
     * Entries that are null or don't implement HasId are skipped, and the first entry with a
     * matching id is returned.
     */
    public T getById(int id) {
        if (isEmpty()) {
            return null;
        }
        for (T result : results) {
            if (result == null || !(result instanceof HasId))
                continue;
            if (((HasId) result).getId() == id) {
                return result;
            }
        }
        return null;
    }

    /**
     * A null or empty uuid returns null without scanning; otherwise the first HasUuid entry with
     * an equal uuid is returned.
     */
    public T getByUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        if (isEmpty()) {
            return null;
        }
        for (T result : results) {
            if (result == null || !(result instanceof HasUuid))
                continue;
            if (TextUtils.equals(((HasUuid) result).getUuid(), uuid)) {
                return result;
            }
        }
        return null;
    }
}
