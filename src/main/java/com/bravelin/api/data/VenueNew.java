/*
 * Holds a venue as returned by the API, with nested types for its social links, followers,
 * address, weekly opening hours and events, and derives display values from those raw fields.
 * Detail values become caption/value text through a VariablesResponse and are cached in a private
 * map. Category and music genre text are cached by passing the previous result back into shared
 * helpers. Opening-hours queries go through DaysOpeningHours, which walks the week starting from
 * yesterday and asks each DayOpeningHours to place its "HH:mm" times on a concrete Calendar date.
 * Events work out their earliest and latest dates from their start and end strings and cache them.
 */
package com.bravelin.api.data;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.shop.v1.Product;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.SimpleDateFormatThreadSafe;
import com.bravelin.tools.Tools;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VenueNew extends BaseResponse implements Serializable, HasId {

    private static final long serialVersionUID = 8653397934211154818L;

    public Integer id;
    public String name;
    public String info;
    public String category;
    public String photo;
    public String cover;
    public String web_page;
    public String phone_number;
    public Boolean is_user_checked_in;
    public Boolean is_verified;

    public ArrayList<Photo> photos = new ArrayList<>();
    public ArrayList<String> music_genre = new ArrayList<>();
    public SocialList social_media = new SocialList();
    /**
     * Keys are variable names; values are an ArrayList, a Double or a String depending on the
     * variable's control type, as read by getDetailsKeyValueTranslated.
     */
    public HashMap<String, Object> details = new HashMap<>();
    public Followers followers = new Followers();
    public ArrayList<Photo> resident_djs = new ArrayList<>();
    public Address address = new Address();
    public DaysOpeningHours opening_hours = new DaysOpeningHours();
    public BaseResponsePagedList<Photo> visitors = new BaseResponsePagedList<>();
    public ArrayList<Event> events = new ArrayList<>();

    /**
     * Cache filled by getDetails; it stays empty until a translation yields at least one pair.
     */
    private HashMap<String, String> details_translated = new HashMap<>();
    public ArrayList<Product> bar_deals = new ArrayList<>();

    /**
     * Cache passed back into the category helper on each call.
     */
    private String category_translated;
    private String music_genres_translated = "";

    /**
     * Translates details once and then returns the cached map, so the ctx, variables and
     * exclude_social of the first call that yields entries decide the result for every later call.
     * An exception during translation is swallowed and leaves the cache empty, so the next call
     * tries again. Examples are null variables or a non-string item in a multiple_choice list.
     */
    public HashMap<String, String> getDetails(Context ctx, VariablesResponse variables, boolean exclude_social) {
        if (details_translated.isEmpty() && !details.isEmpty()) {
            try {
                details_translated = getDetailsKeyValueTranslated(ctx, variables, exclude_social);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return details_translated;
    }

    /**
     * Maps each variable's translated caption to its translated value text. The local map shadows
     * the field of the same name, which is why the loop reads this.details. If two variables
     * translate to the same caption, whichever is visited later overwrites the other.
     */
    private HashMap<String, String> getDetailsKeyValueTranslated(Context ctx, VariablesResponse variables, boolean exclude_social) {
        final HashMap<String, String> details = new HashMap<>();
        final String twoLetter = AppLanguage.getTwoLetter();


        for (Map.Entry<String, Object> entry : this.details.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }

            String variable = entry.getKey();
            if (TextUtils.isEmpty(variable)) {
                continue;
            }

            if (exclude_social && (TextUtils.equals("variable_facebook_page", variable) ||
                    TextUtils.equals("variable_twitter", variable) ||
                    TextUtils.equals("variable_instagram", variable) ||
                    TextUtils.equals("variable_soundcloud", variable) ||
                    TextUtils.equals("variable_youtube", variable))) {
                // Social links are left out when requested
                continue;
            }

            // A variable missing from the variables list, or one without a control type, cannot be
            // rendered and is dropped.
            Variable variableOption = variables.variables.getVariable(variable);
            if (variableOption == null ||
                    TextUtils.isEmpty(variableOption.control)) {
                continue;
            }

            final String caption = variableOption.getTranslation(twoLetter);
            if (TextUtils.isEmpty(caption)) {
                continue;
            }

            String pair = "";
            // The control type decides what shape the value must have. A control other than the
            // four handled here leaves pair empty, so the entry is dropped below.
            if (variableOption.control.equals("multiple_choice")) {
                ArrayList<String> multiChoiceStore = new ArrayList<>();
                if (!(value instanceof ArrayList)) {
                    continue;
                }

                // Each stored option key is looked up and translated, and unknown keys are
                // skipped. With options "a" and "b" translated as "Rock" and "Jazz", the value
                // becomes "Rock, Jazz".
                for (String option : (ArrayList<String>) value) {
                    BaseVariable multiOption = variableOption.getOption(option);
                    if (multiOption == null) {
                        continue;
                    }

                    multiChoiceStore.add(multiOption.getTranslation(twoLetter));
                }

                pair = Tools.join(", ", multiChoiceStore.toArray(new String[multiChoiceStore.size()]));
            } else if (variableOption.control.equals("boolean")) {
                // Boolean answers arrive as Double; exactly 1 maps to the yes string and any other
                // number maps to no.
                if (!(value instanceof Double)) {
                    continue;
                }

                pair = ctx.getString(((Double) value) == 1 ? R.string.yes : R.string.no);
            } else if (variableOption.control.equals("free_text")) {
                if (!(value instanceof String)) {
                    continue;
                }

                pair = (String) value;
            } else if (variableOption.control.equals("select")) {
                if (!(value instanceof String)) {
                    continue;
                }

                // A select stores a single option key, which is translated like one multiple
                // choice item.
                BaseVariable selected = variableOption.getOption((String) value);
                if (selected == null) {
                    continue;
                }

                pair = selected.getTranslation(twoLetter);
            }

            // Drops values that end up empty, including a multiple choice where no option matched.
            if (TextUtils.isEmpty(pair)) {
                continue;
            }

            details.put(caption, pair);
        }

        return details;
    }

    public String getCategoryTranslated(VariablesResponse variables) {
        // Stores the helper's result in category_translated and hands it back on the next call,
        // together with the raw category and variables.
        category_translated = getCategoryTranslated(category, variables, category_translated);

        return category_translated;
    }

    public String getMusicGenres(VariablesResponse variables, String listSeparatorReplacement) {
        // Same caching pattern as the category, with the caller's separator replacement passed
        // through.
        music_genres_translated = getMusicStylesTranslated(music_genre, music_genres_translated, variables, listSeparatorReplacement);

        return music_genres_translated;
    }



    @Override
    public int getId() {
        // A missing id is reported as -1 and written back into the field.
        if (id == null) {
            id = -1;
        }

        return id;
    }

    public boolean isUserCheckedIn() {
        return is_user_checked_in != null && is_user_checked_in;
    }

    public boolean isVerified() {
        return is_verified != null && is_verified;
    }

    public boolean isFollowed() {
        return followers != null && followers.is_followed != null && followers.is_followed;
    }

    public void setIsFollowed(boolean isFollowed) {
        if (followers == null) {
            followers = new Followers();
        }

        followers.is_followed = isFollowed;
    }

    public boolean isInfoLong() {
        // Counts as long only above 100 characters.
        return !TextUtils.isEmpty(info) && info.length() > 100;
    }

    public boolean hasOpeningHours() {
        return opening_hours != null && !opening_hours.isEmpty();
    }

    /**
     * Yields the weekday name and the times of the day chosen by getClosestOpen, joined by "-".
     * Returns an empty string when there are no opening hours or the chosen day has none.
     */
    public String getClosestOpeningHours() {
        if (opening_hours == null) {
            return "";
        }

        // getClosestOpen sets dayOfWeek on the returned object, and that value supplies the
        // weekday name below.
        DaysOpeningHours.DayOpeningHours openHours = opening_hours.getClosestOpen();
        if (openHours == null || openHours.isEmpty()) {
            return "";
        }

        return String.format("%s: %s", DateHelper.getWeekdayName(openHours.dayOfWeek), openHours.toString("-") );
    }

    /**
     * Returns the first event in list order that is not past, which is not necessarily the
     * earliest by date. It includes events already in progress, skips null entries and returns
     * null when none qualifies.
     */
    public Event getFirstUpcomingEvent() {
        if (events == null || events.isEmpty()) {
            return null;
        }

        Event event;
        for (int i = 0, total = events.size(); i < total; i++) {
            event = events.get(i);
            if (event == null) {
                continue;
            }

            if (event.isUpcoming()) {
                return event;
            }
        }

        return null;
    }

    /**
     * Returns the first past event in list order, skipping null entries; an event without any
     * parsable date counts as past.
     */
    public Event getFirstPastEvent() {
        if (events == null || events.isEmpty()) {
            return null;
        }

        Event event;
        for (int i = 0, total = events.size(); i < total; i++) {
            event = events.get(i);
            if (event == null) {
                continue;
            }

            if (event.isPast()) {
                return event;
            }
        }

        return null;
    }

    /**
     * Seven entries, Monday to Sunday; with no opening hours object, seven nulls in a fixed-size
     * list.
     */
    public List<String> getHoursList() {
        if (opening_hours == null)
            return Arrays.asList(new String[7]);

        return opening_hours.getHoursList();
    }

    public Calendar[] getOpenDays() {
        // Checks today and the following 364 days.
        return getOpenDays(Calendar.getInstance(), 365);
    }

    /**
     * Checks max consecutive days beginning with start itself and collects a copy of each date
     * whose weekday has non-empty hours. With no opening hours object it returns an empty array.
     * When days are checked and none is open it returns null, so callers must handle both results.
     */
    public Calendar[] getOpenDays(final Calendar start, final int max) {
        ArrayList<Calendar> openDays = new ArrayList<>();

        if (opening_hours == null)
            return new Calendar[0];

        // Working on a clone leaves the caller's start untouched.
        final Calendar now = (Calendar) start.clone();
        // Stepping back first lets the loop add one day before each check, so the first date
        // checked is start itself. With start on a Wednesday and max 3, Wednesday, Thursday and
        // Friday are checked. Adding to DAY_OF_WEEK moves the date by whole days.
        now.add(Calendar.DAY_OF_WEEK, -1); // Start with the previous day
        for (int i = 0; i < max; i++) {
            now.add(Calendar.DAY_OF_WEEK, 1);
            int day = now.get(Calendar.DAY_OF_WEEK);

            DaysOpeningHours.DayOpeningHours hours = opening_hours.getByDayOfWeek(day);
            if (hours == null || hours.isEmpty()) {
                continue;
            }

            // Cloned because now keeps advancing.
            openDays.add((Calendar) now.clone());
        }

        if (openDays.isEmpty()) {
            return null;
        } else {
            return openDays.toArray(new Calendar[0]);
        }
    }

    public boolean hasFacebook() {
        return social_media != null && !TextUtils.isEmpty(social_media.facebook);
    }

    public boolean hasInstagram() {
        return social_media != null && !TextUtils.isEmpty(social_media.instagram);
    }

    public boolean hasTwitter() {
        return social_media != null && !TextUtils.isEmpty(social_media.twitter);
    }

    public boolean hasBarDeals() {
        return bar_deals != null && !bar_deals.isEmpty();
    }

    public static class SocialList implements Serializable {
        public String facebook;
        public String instagram;
        public String twitter;
    }

    /**
     * A paged follower list plus the is_followed flag read by isFollowed and set by setIsFollowed.
     */
    public static class Followers extends BaseResponsePagedList<Photo> {
        public Boolean is_followed;
    }

    public static class Address implements Serializable {
        private static final long serialVersionUID = 5765026312308992284L;

        public String street;
        public String zip_code;
        public String city;
        public String country;

        public Double latitude;
        public Double longitude;

        private String display_address;

        /**
         * Puts the street on one line and "zip city, country" on the next, trimming at each level,
         * and caches the result. An empty result is rebuilt on every call.
         */
        public String getDisplayAddress() {
            if (TextUtils.isEmpty(display_address)) {
                display_address = Tools.join(Tools.getNewLine(), new String[] {
                        street,
                        Tools.join(", ", new String[] {
                                Tools.join(" ", new String[] {
                                        zip_code, city }).trim(),
                                country
                        }).trim()
                }).trim();
            }

            return display_address;
        }

        public boolean hasLocation() {
            return (latitude != null && longitude != null);
        }

        public LatLng getLocation() {
            // Both coordinates are required; otherwise there is no location.
            if (!hasLocation())
                return null;

            return new LatLng(latitude, longitude);
        }
    }

    /**
     * One optional entry per weekday. A null day and a day with empty hours are both treated as
     * closed.
     */
    public static  class DaysOpeningHours implements Serializable {

        public DayOpeningHours monday;
        public DayOpeningHours tuesday;
        public DayOpeningHours wednesday;
        public DayOpeningHours thursday;
        public DayOpeningHours friday;
        public DayOpeningHours saturday;
        public DayOpeningHours sunday;

        public boolean isEmpty() {
            return (monday == null || monday.isEmpty()) &&
                    (tuesday == null || tuesday.isEmpty()) &&
                    (wednesday == null || wednesday.isEmpty()) &&
                    (thursday == null || thursday.isEmpty()) &&
                    (friday == null || friday.isEmpty()) &&
                    (saturday == null || saturday.isEmpty()) &&
                    (sunday == null || sunday.isEmpty());
        }

        public List<String> getHoursList() {
            return Arrays.asList(new String[]{
                    monday == null ? null : monday.toString(),
                    tuesday == null ? null : tuesday.toString(),
                    wednesday == null ? null : wednesday.toString(),
                    thursday == null ? null : thursday.toString(),
                    friday == null ? null : friday.toString(),
                    saturday == null ? null : saturday.toString(),
                    sunday == null ? null : sunday.toString()
            });
        }

        /**
         * Maps Calendar weekday constants to the matching field; any other value gives null.
         */
        public DayOpeningHours getByDayOfWeek(int dayOfWeek) {
            switch (dayOfWeek) {
                case Calendar.MONDAY:
                    return monday;
                case Calendar.TUESDAY:
                    return tuesday;
                case Calendar.WEDNESDAY:
                    return wednesday;
                case Calendar.THURSDAY:
                    return thursday;
                case Calendar.FRIDAY:
                    return friday;
                case Calendar.SATURDAY:
                    return saturday;
                case Calendar.SUNDAY:
                    return sunday;
            }

            return null;
        }

        /**
         * Example: at Tuesday 01:00 with Monday hours 22:00-03:00, Monday's date gives open Monday
         * 22:00 and close Monday 03:00. Close is then moved to Tuesday 03:00, the current moment
         * falls inside that range, and the result is true.
         */
        public boolean isNowOpen() {
            // The walk starts at yesterday's date because hours that run past midnight can still
            // cover the current moment.
            Calendar checkDate = Calendar.getInstance(); checkDate.add(Calendar.DATE, -1);
            Calendar curDate = Calendar.getInstance();
            int curDay = curDate.get(Calendar.DAY_OF_WEEK);
            int prevDay = checkDate.get(Calendar.DAY_OF_WEEK);
            int currentDay = prevDay;
            do {
                DayOpeningHours hours = getByDayOfWeek(currentDay);
                if (hours != null && !hours.isEmpty()) {
                    // Only yesterday and today can cover the current moment
                    if (currentDay != curDay && currentDay != prevDay) {
                        return false;
                    }

                    if (hours.isOpen(checkDate, curDate)) {
                        return true;
                    }
                }

                // Check the next date
                checkDate.add(Calendar.DAY_OF_MONTH, 1);
                // The loop stops once the weekday comes round to yesterday's again, after seven
                // dates.
                currentDay = checkDate.get(Calendar.DAY_OF_WEEK);
            } while (currentDay != prevDay);

            return false;
        }

        /**
         * Walks the week from yesterday and stops at yesterday or today if it is open now or opens
         * later today. Otherwise it stops at the first later day with any hours, and that day's
         * hours object is returned with its weekday set.
         */
        public DayOpeningHours getClosestOpen() {
            Calendar checkDate = Calendar.getInstance(); checkDate.add(Calendar.DATE, -1);
            Calendar curDate = Calendar.getInstance();
            int curDay = curDate.get(Calendar.DAY_OF_WEEK);
            int prevDay = checkDate.get(Calendar.DAY_OF_WEEK);
            int currentDay = prevDay;
            DayOpeningHours hours;
            do {
                hours = getByDayOfWeek(currentDay);
                if (hours != null && !hours.isEmpty()) {
                    // Any later day with hours is the closest one
                    if ((currentDay != curDay && currentDay != prevDay) || hours.isOpen(checkDate, curDate)) {
                        break;
                    }

                    if (hours.willBeOpen(checkDate, curDate)) {
                        break;
                    }
                }

                // Check the next date
                checkDate.add(Calendar.DAY_OF_MONTH, 1);
                currentDay = checkDate.get(Calendar.DAY_OF_WEEK);
            } while (currentDay != prevDay);

            // If nothing broke the loop, hours belongs to the last examined day. That day is null
            // or empty, because a later day with hours would have broken the loop, so
            // getClosestOpeningHours returns an empty string.
            if (hours != null) {
                // This writes into the stored day object itself, so the weekday stays on it for
                // later reads.
                hours.setDayOfWeek(currentDay);
            }

            return hours;
        }

        /**
         * open/start and close/end are alternative fields for the same times; open and close take
         * precedence when non-empty.
         */
        public static class DayOpeningHours implements Serializable {

            /**
             * Shared "HH:mm" parser used by both calendar builders.
             */
            private static final SimpleDateFormat FORMAT_HOURS = new SimpleDateFormatThreadSafe("HH:mm");

            public String open;
            public String start;

            public String close;
            public String end;

            /**
             * A Calendar weekday constant, set only through setDayOfWeek.
             */
            public int dayOfWeek;

            @Override
            public String toString() {
                return toString(" - ");
            }

            public String toString(final String separator) {
                return Tools.join(separator, new String[] {
                        open, start,
                        close, end
                });
            }

            public boolean isEmpty() {
                // Empty when either the opening or the closing time is missing.
                return (TextUtils.isEmpty(open) && TextUtils.isEmpty(start)) || (TextUtils.isEmpty(close) && TextUtils.isEmpty(end));
            }

            /**
             * Places both times on targetDate's date and tests whether curDate lies in that range,
             * inclusive at both ends. Example: 22:00-03:00 on Monday covers Monday 23:30 and
             * Tuesday 02:00.
             */
            public boolean isOpen(Calendar targetDate, Calendar curDate) {
                if (targetDate == null)
                    return false;

                if (curDate == null)
                    return false;

                Calendar openDate = getOpenCalendar(targetDate);
                Calendar closeDate = getCloseCalendar(targetDate);

                // A close earlier than the open means the range crosses midnight, so close moves
                // to the next day.
                if (closeDate.getTimeInMillis() < openDate.getTimeInMillis()) {
                    closeDate.add(Calendar.DATE, 1);
                }

                return openDate.getTimeInMillis() <= curDate.getTimeInMillis() && closeDate.getTimeInMillis() >= curDate.getTimeInMillis();
            }

            /**
             * True when the opening time on targetDate's date is at or after curDate; for example,
             * opening 20:00 today with now 18:00.
             */
            public boolean willBeOpen(Calendar targetDate, Calendar curDate) {
                if (targetDate == null)
                    return false;

                if (curDate == null)
                    return false;

                Calendar openDate = getOpenCalendar(targetDate);
                Calendar closeDate = getCloseCalendar(targetDate);

                if (closeDate.getTimeInMillis() < openDate.getTimeInMillis()) {
                    closeDate.add(Calendar.DATE, 1);
                }

                return openDate.getTimeInMillis() >= curDate.getTimeInMillis();
            }

            /**
             * Keeps the date of cal and replaces its time with the parsed hours and minutes.
             * Seconds and milliseconds are zeroed so comparisons work to the minute. If parsing
             * throws, the opening falls back to 00:00.
             */
            private Calendar getOpenCalendar(Calendar cal) {
                Calendar _cal = (Calendar) cal.clone();
                _cal.set(Calendar.SECOND, 0);
                _cal.set(Calendar.MILLISECOND, 0);
                try {
                    Date openDate = FORMAT_HOURS.parse(TextUtils.isEmpty(open) ? start : open);
                    Calendar openCal = Calendar.getInstance();
                    openCal.setTime(openDate);

                    _cal.set(Calendar.HOUR_OF_DAY, openCal.get(Calendar.HOUR_OF_DAY));
                    _cal.set(Calendar.MINUTE, openCal.get(Calendar.MINUTE));
                } catch (Throwable t) {
                    _cal.set(Calendar.HOUR_OF_DAY, 0);
                    _cal.set(Calendar.MINUTE, 0);
                }

                return _cal;
            }

            /**
             * Same as getOpenCalendar, but a failed parse falls back to 23:59, so the day counts
             * as open until its end.
             */
            private Calendar getCloseCalendar(Calendar cal) {
                Calendar _cal = (Calendar) cal.clone();
                _cal.set(Calendar.SECOND, 0);
                _cal.set(Calendar.MILLISECOND, 0);
                try {
                    Date closeDate = FORMAT_HOURS.parse(TextUtils.isEmpty(close) ? end : close);
                    Calendar closeCal = Calendar.getInstance();
                    closeCal.setTime(closeDate);

                    _cal.set(Calendar.HOUR_OF_DAY, closeCal.get(Calendar.HOUR_OF_DAY));
                    _cal.set(Calendar.MINUTE, closeCal.get(Calendar.MINUTE));
                } catch (Throwable t) {
                    _cal.set(Calendar.HOUR_OF_DAY, 23);
                    _cal.set(Calendar.MINUTE, 59);
                }

                return _cal;
            }

            public void setDayOfWeek(int dayOfWeek) {
                this.dayOfWeek = dayOfWeek;
            }
        }
    }

    /**
     * An event listed under a venue; start and end strings are parsed on demand, and their
     * earliest and latest values are cached.
     */
    public static class Event extends BaseResponse implements Serializable, HasId {
        public Integer id;
        public String name;
        public String start;
        public String end;
        public String thumbnail;
        public boolean hidden;
        public Boolean is_attending;
        public Boolean is_verified;

        private Calendar start_date = null;
        private Calendar end_date = null;
        private Calendar min_date = null;
        private Calendar max_date = null;

        public Calendar getStartDate() {
            return getDate(start, start_date);
        }

        private Calendar getEndDate() {
            return getDate(end, end_date);
        }

        /**
         * The local names are swapped, since dateStart holds the end date. The method caches a
         * copy of whichever parsed date is earlier, or of the only one that parsed. With neither
         * it returns null and tries again next call; once set, later changes to start or end are
         * not seen.
         */
        public Calendar getMinDate() {
            if (min_date == null) {
                Calendar dateStart = getEndDate();
				Calendar dateEnd = getStartDate();
                if (dateStart != null && dateEnd != null) {
                    if (dateStart.getTimeInMillis() > dateEnd.getTimeInMillis()) {
                        min_date = (Calendar) dateEnd.clone();
                    } else {
                        min_date = (Calendar) dateStart.clone();
                    }
                } else if (dateStart != null) {
                    min_date = (Calendar) dateStart.clone();
                } else if (dateEnd != null) {
                    min_date = (Calendar) dateEnd.clone();
                }
            }

            return min_date;
        }

        /**
         * Mirror of getMinDate, caching the later of the two dates.
         */
        public Calendar getMaxDate() {
            if (max_date == null) {
                Calendar dateStart = getEndDate();
                Calendar dateEnd = getStartDate();
                if (dateStart != null && dateEnd != null) {
                    if (dateStart.getTimeInMillis() > dateEnd.getTimeInMillis()) {
                        max_date = (Calendar) dateStart.clone();
                    } else {
                        max_date = (Calendar) dateEnd.clone();
                    }
                } else if (dateStart != null) {
                    max_date = (Calendar) dateStart.clone();
                } else if (dateEnd != null) {
                    max_date = (Calendar) dateEnd.clone();
                }
            }

            return max_date;
        }

        /**
         * An event with no parsable date counts as past. Otherwise it is past only once now is
         * after its latest date, so an event that started but has not ended is not past.
         */
        public boolean isPast() {
            Calendar maxDate = getMaxDate();
            if (maxDate == null) {
                return true;
            }

            return Calendar.getInstance().after(maxDate);
        }

        public boolean isUpcoming() {
            return !isPast();
        }

        /**
         * Compares calendar day, month and year. An event from 23:00 to 01:00 the next day counts
         * as multiple days, but a 20-hour event within one date does not.
         */
        public boolean isMultipleDays() {
            Calendar start_date = getMinDate();
            Calendar end_date = getMaxDate();
            if (start_date != null && end_date != null) {
                return start_date.get(Calendar.DAY_OF_MONTH) != end_date.get(Calendar.DAY_OF_MONTH) ||
                        start_date.get(Calendar.MONTH) != end_date.get(Calendar.MONTH) ||
                        start_date.get(Calendar.YEAR) != end_date.get(Calendar.YEAR);
            }

            return false;
        }

        public boolean isAttending() {
            return is_attending != null && is_attending;
        }

        public boolean isVerified() {
            return is_verified != null && is_verified;
        }

        @Override
        public int getId() {
            // A missing id is reported as -1 and written back.
            if (id == null) {
                id = -1;
            }

            return id;
        }
    }
}
