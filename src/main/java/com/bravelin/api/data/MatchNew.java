/*
 * Represents a match with a profile, the last message, an unread count and created and updated
 * time strings. The calendar getters parse these lazily by trying a date-time format, then a date
 * format, then a year format, and cache the first success. getSortDate prefers the update time,
 * and the two comparators use it to order matches ascending or descending. Changing updated_at
 * through setUpdatedAt drops the cached calendar.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.APIClient;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;

public class MatchNew implements Serializable {
    private static final long serialVersionUID = -1570172072244592048L;

    public Profile profile;
    public String created_at;
    public String updated_at;
    public int unread;
    public Message message;
    public Event event;

    /**
     * Profile and message start as empty objects rather than null.
     */
    public MatchNew() {
        profile = new Profile();
        message = new Message();
    }

    public boolean isRead() {
        return unread == 0;
    }

    private Calendar created_at_cal = null;
    private Calendar updated_at_cal = null;

    /**
     * If all three formats fail, the method returns null without caching, so each later call
     * parses again. A successful parse is cached and is not reparsed in this code.
     */
    public Calendar getCreatedAtCalendar() {
        if (created_at_cal == null && !TextUtils.isEmpty(created_at)) {
            final Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(APIClient.DateTimeFormat.parse(created_at));
            } catch (ParseException e) {
                try {
                    cal.setTime(APIClient.DateFormat.parse(created_at));
                } catch (ParseException e2) {
                    try {
                        cal.setTime(APIClient.YearFormat.parse(created_at));
                    } catch (ParseException e3) {
                        return created_at_cal;
                    }
                }
            }
            created_at_cal = cal;
        }
        return created_at_cal;
    }

    /**
     * Uses the same fallback chain as getCreatedAtCalendar, except that any Throwable from
     * parsing, not only ParseException, moves on to the next format.
     */
    public Calendar getUpdatedAtCalendar() {
        if (updated_at_cal == null && !TextUtils.isEmpty(updated_at)) {
            final Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(APIClient.DateTimeFormat.parse(updated_at));
            } catch (Throwable e) {
                try {
                    cal.setTime(APIClient.DateFormat.parse(updated_at));
                } catch (Throwable e2) {
                    try {
                        cal.setTime(APIClient.YearFormat.parse(updated_at));
                    } catch (Throwable e3) {
                        return updated_at_cal;
                    }
                }
            }
            updated_at_cal = cal;
        }
        return updated_at_cal;
    }

    /**
     * Falls back to the created time only when the update time is missing or unparsable.
     */
    public Calendar getSortDate() {
        Calendar res = getUpdatedAtCalendar();
        if (res == null)
            return getCreatedAtCalendar();
        return res;
    }

    /**
     * Clearing updated_at_cal makes the next getUpdatedAtCalendar call parse the new string.
     */
    public void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
        this.updated_at_cal = null;
    }

    public static class ComparatorBySortDate implements Comparator<MatchNew> {
        private static ComparatorBySortDate THIS = null;

        private ComparatorBySortDate() {

        }

        /**
         * Lazily created shared instance, returned as a raw Comparator.
         */
        public static Comparator getInstance() {
            if (THIS == null)
                THIS = new ComparatorBySortDate();
            return THIS;
        }

        @Override
        public int compare(MatchNew lhs, MatchNew rhs) {
            // A null match or a missing sort date makes the pair compare as equal.
            if (lhs == null || rhs == null)
                return 0;
            final Calendar lc = lhs.getSortDate();
            final Calendar rc = rhs.getSortDate();
            if (lc == null || rc == null)
                return 0;
            // The millisecond values are compared directly rather than subtracted, so large gaps
            // cannot overflow an int.
            final long lv = lc.getTimeInMillis();
            final long rv = rc.getTimeInMillis();
            if (lv < rv)
                return -1;
            if (lv == rv)
                return 0;
            return 1;
        }
    }

    public static class ComparatorBySortDateDesc extends ComparatorBySortDate {
        private static ComparatorBySortDateDesc THIS = null;

        private ComparatorBySortDateDesc() {
        }

        public static Comparator getInstance() {
            if (THIS == null)
                THIS = new ComparatorBySortDateDesc();
            return THIS;
        }

        /**
         * Negates the ascending result so the newest sort dates come first; equal pairs stay 0.
         */
        @Override
        public int compare(MatchNew lhs, MatchNew rhs) {
            return -super.compare(lhs, rhs);
        }
    }

    public static class Message implements Serializable {
        public String id;
        public String body;
    }
}
