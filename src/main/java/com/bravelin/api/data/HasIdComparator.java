/*
 * Orders HasId items by ascending id, so ids 3 and 7 give -1.
 */
package com.bravelin.api.data;

import java.util.Comparator;

public class HasIdComparator<E extends HasId> implements Comparator<E> {
    @Override
    public int compare(E lhs, E rhs) {
        // A null left item sorts first, and this is checked before the right one.
        if (lhs == null)
            return -1;
        if (rhs == null)
            return 1;
        if (lhs.getId() == rhs.getId())
            return 0;
        return lhs.getId() < rhs.getId() ? -1 : 1;
    }
}
