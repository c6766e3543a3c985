/*
 * Exposes an update time and a comparator that sorts by it in ascending order.
 */
package com.bravelin.api.data;

import java.util.Calendar;
import java.util.Comparator;

public interface HasUpdatedAt {
    public Calendar getUpdatedAtCalendar();

    class HasUpdatedAtComparator<T extends HasUpdatedAt> implements Comparator<T> {

        @Override
        public int compare(T lhs, T rhs) {
            Calendar lc = lhs == null ? null : lhs.getUpdatedAtCalendar();
            Calendar rc = rhs == null ? null : rhs.getUpdatedAtCalendar();
            // A missing object or time is replaced by the current time minus 100 years, so such
            // items sort before anything updated within the last century.
            if (lc == null) {
                lc = Calendar.getInstance();
                lc.add(Calendar.YEAR, -100);
            }
            if (rc == null) {
                rc = Calendar.getInstance();
                rc.add(Calendar.YEAR, -100);
            }
            return lc.compareTo(rc);
        }
    }
}
