/*
 * Models a favourited activity: activity_type holds one of five type strings, and the predicates
 * classify it as event or venue and as going or interested by comparing it with the constants. The
 * nested Activity holds the target's id, names, counts and raw date strings and turns them into
 * usable values on demand. Null or negative counts become 0, a missing id becomes 0, and dates go
 * through BaseResponse.getDate. Activity can also convert itself into an Event and decide whether
 * it is past or future from its date.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;

import java.io.Serializable;
import java.util.Calendar;

public class Favourite extends BaseResponse implements Serializable {
    public static final String ACTIVITY_TYPE_EVENT_INTERESTED = "event_interested";
    public static final String ACTIVITY_TYPE_EVENT_GOING_AND_INTERESTED = "event_going_and_interested";
    public static final String ACTIVITY_TYPE_EVENT_GOING = "event_going";
    public static final String ACTIVITY_TYPE_VENUE_GOING = "venue_going";
    public static final String ACTIVITY_TYPE_VENUE_INTERESTED = "venue_interested";
    public String activity_type;
    public Activity activity;
    public int others_count;
    public boolean hidden;
    public boolean last;
    public PersonBase profile;

    /**
     * Null-safe match through TextUtils.equals, so a null activity_type equals only a null
     * argument.
     */
    public boolean is(String activityType) {
        return TextUtils.equals(activityType, activity_type);
    }

    public boolean isGoingAndInterreseted() {
        return is(ACTIVITY_TYPE_EVENT_GOING_AND_INTERESTED);
    }

    /**
     * The combined event_going_and_interested type matches neither this nor isGoingTo; it counts
     * only for isGoingAndInterreseted and isEvent.
     */
    public boolean isInterrested() {
        return is(ACTIVITY_TYPE_EVENT_INTERESTED) || is(ACTIVITY_TYPE_VENUE_INTERESTED);
    }

    public boolean isGoingTo() {
        return is(ACTIVITY_TYPE_EVENT_GOING) || is(ACTIVITY_TYPE_VENUE_GOING);
    }

    public boolean isEvent() {
        return is(ACTIVITY_TYPE_EVENT_GOING) || is(ACTIVITY_TYPE_EVENT_INTERESTED) || is(ACTIVITY_TYPE_EVENT_GOING_AND_INTERESTED);
    }

    public boolean isVenue() {
        return is(ACTIVITY_TYPE_VENUE_GOING) || is(ACTIVITY_TYPE_VENUE_INTERESTED);
    }

    public static class Activity extends BaseResponse implements Serializable, HasId {
        public Integer id;
        public String name;
        public String category;
        private String category_translated;
        public String start;
        public String end;
        public String date;
        public String cover;
        public String thumbnail;
        public int heightInAspect;
        public String city;
        public Integer followers_count;
        public Integer visitors_count;
        public Boolean is_attending;

        /**
         * A missing id is reported as 0, whereas Movie reports -1.
         */
        @Override
        public int getId() {
            return id == null ? 0 : id;
        }

        /**
         * The overload's result is stored back in category_translated, so the next call passes the
         * previous result in as its third argument.
         */
        public String getCategoryTranslated(final VariablesResponse variables) {
            category_translated = getCategoryTranslated(category, variables, category_translated);
            return category_translated;
        }

        private Calendar start_calendar = null;
        private Calendar date_calendar = null;
        private Calendar end_calendar = null;

        /**
         * Each date getter hands its raw string and its matching calendar field to
         * BaseResponse.getDate.
         */
        public Calendar getStartDate() {
            return BaseResponse.getDate(start, start_calendar);
        }

        public Calendar getDate() {
            return BaseResponse.getDate(date, date_calendar);
        }

        public Calendar getEndDate() {
            return BaseResponse.getDate(end, end_calendar);
        }

        /**
         * Clamps to a non-negative value the same way getFollowersCount does: null and -3 both
         * give 0, while 12 gives 12.
         */
        public int getVisitorsCount() {
            if (visitors_count == null)
                return 0;
            if (visitors_count < 0)
                return 0;
            return visitors_count;
        }

        public int getFollowersCount() {
            if (followers_count == null)
                return 0;
            if (followers_count < 0)
                return 0;
            return followers_count;
        }

        public boolean isAttending() {
            return is_attending != null && is_attending;
        }

        /**
         * Copies only id, name, start, end and thumbnail (as photo); a null id becomes 0 through
         * getId, and cover, date and the counts are not carried over.
         */
        public Event toEvent() {
            final Event res = new Event();
            res.id = getId();
            res.name = name;
            res.start = start;
            res.end = end;
            res.photo = thumbnail;
            return res;
        }

        public boolean isPast() {
            return !isFuture();
        }

        /**
         * A null date counts as future. Otherwise the date is compared with now minus one day, so
         * a date up to a day old still counts as future: at 10:00 today, yesterday 12:00 is after
         * yesterday 10:00, so this returns true.
         */
        public boolean isFuture() {
            final Calendar calendar = getDate();
            if (calendar == null)
                return true;
            final Calendar now = Calendar.getInstance();
            now.add(Calendar.DATE, -1);
            return now.before(calendar);
        }
    }
}
