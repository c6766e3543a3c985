/*
 * Exposes a uuid string and a comparator that orders by it case-insensitively.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import java.util.Comparator;

public interface HasUuid {
    public String getUuid();

    class HasUuidComparator<T extends HasUuid> implements Comparator<T> {
        @Override
        public int compare(T lhs, T rhs) {
            final String lhu = lhs == null ? null : lhs.getUuid();
            final String rhu = rhs == null ? null : rhs.getUuid();
            // An empty or missing uuid on either side returns -1. Otherwise both are lowercased,
            // so ABC against abd compares abc with abd and gives a negative result.
            if (TextUtils.isEmpty(lhu))
                return -1;
            if (TextUtils.isEmpty(rhu))
                return -1;
            return lhu.toLowerCase().compareTo(rhu.toLowerCase());
        }
    }
}
