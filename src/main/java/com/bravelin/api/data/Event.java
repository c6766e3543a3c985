/*
 * Models one event with its dates, timetable and map days, performances, live streams, custom
 * tabs, sponsors and music styles, and derives display and timing answers from those fields. Dates
 * arrive as strings and are parsed lazily into Calendar fields that are cached once computed, so
 * getMinDate, getMaxDate and the string helpers keep their first answer even if start or end
 * change later. ensurePerformanceLiveStreams links streams and performances in both directions,
 * and it must run before isActive can use a stream's performance. Timetable and map days share the
 * Day base. The ensure...RangesAreFull helpers fill in each day's extended range before the
 * getRight...ByFull pickers look for the current day. The nested classes are Serializable with the
 * event, apart from the transient fields _performance and day_cal.
 */
package com.bravelin.api.data;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.search.SearchTag;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.CalendarUtils;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.Exclude;
import com.bravelin.tools.Tools;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Two events are equal, and hash alike, only through the inherited id. No other field takes part
 * in equality.
 */
public class Event extends EventVenueBase implements Serializable {
    @Exclude public Performances performances;
    public UITheme ui;

    public ArrayList<Section> headers = new ArrayList<Section>();

    public ArrayList<EventSponsor.Minimal> sponsors = new ArrayList<EventSponsor.Minimal>();
    public ArrayList<EventMapDay> event_map = new ArrayList<EventMapDay>();

    public ArrayList<Performances.Performance> performances_plans = new ArrayList<Performances.Performance>();
    public ArrayList<TimetableDay> timetable_days = new ArrayList<TimetableDay>();

    public ArrayList<Performances.Area> areas = new ArrayList<Performances.Area>();

    public LinkedHashSet<String> music_styles = new LinkedHashSet<String>();

    /**
     * Starts as an empty LiveStreams, so hasLiveStreams is false rather than failing when none was
     * set. Its get(Performance) lookup is used by ensurePerformanceLiveStreams.
     */
    public LiveStreams live_streams = new LiveStreams();

    /**
     * getStartDate and getEndDate parse these strings. They use APIClient.DateFormat when
     * is_date_only is true and APIClient.DateTimeFormat otherwise. Either string may be empty, and
     * the two need not be in order, since getMinDate and getMaxDate sort them.
     */
    public String end;
    public String start;
    public String movie;

    public String map_photo;
    public String movie_thumbnail_url;

    public String ticket_link;

    public Integer photos_count;

    /**
     * Parsed forms of start and end. They are filled on the first call of getStartDate and
     * getEndDate and are not reset afterwards.
     */
    private Calendar start_date = null;
    private Calendar end_date = null;

    /**
     * Ordered copies of the two parsed dates: min_date holds the earlier and max_date the later.
     * Each is computed once and then returned from the cache.
     */
    private Calendar min_date = null;
    private Calendar max_date = null;

    public String background_movie;
    public Boolean is_date_only;
    public ArrayList<SearchTag> tags = new ArrayList<SearchTag>();
    public Address address;
    public Venue venue;

    public Boolean hide_interactive_event_map_popup;

    public Boolean has_cashless_payment_provider;

    public String action_source;

    /**
     * Caches for getStartEndString and getStartEndStrings. A null result is not cached, so those
     * methods retry on the next call.
     */
    private String start_end_string = null;

    private DateRangeInfo start_end_strings = null;

    public ArrayList<CustomTab> custom_tabs = new ArrayList<CustomTab>();

    /**
     * True when hide_interactive_event_map_popup is null or false. The popup is hidden only when
     * the flag is explicitly true.
     */
    public boolean autoShowMap()
    {
        return hide_interactive_event_map_popup == null || hide_interactive_event_map_popup == false;
    }

    public boolean hasSponsors()
    {
        return sponsors != null && !sponsors.isEmpty();
    }

    public String getVenueName()
    {
        if(venue == null) {
            return null;
        }

        return venue.name;
    }

    //prefers address city over venue city
    public String getCity()
    {
        // An address with an empty city falls through to the venue, whose city may itself be null.
        // With neither an address nor a venue, the result is null.
        if(address != null && !TextUtils.isEmpty(address.city)) {
            return address.city;
        } else if(venue != null) {
            return venue.city;
        }

        return null;
    }

    /**
     * Null or empty tabs always give false. A null, zero or negative id gives true as soon as the
     * list has any element, even a null one. Otherwise the id is compared with each non-null tab's
     * getId, which maps a null tab id to 0. Example: with tabs of ids 3 and 7, customTabId 7 gives
     * true, 0 gives true and 5 gives false.
     */
    public static boolean containsCustomTab(ArrayList<CustomTab> tabs, Integer customTabId)
    {
        if(tabs == null) {
            return false;
        }

        if(tabs.isEmpty()) {
            return false;
        }

        if(customTabId == null) {
            return true;
        }

        if(customTabId <= 0) {
            return true;
        }

        for(CustomTab customTab: tabs) {
            if(customTab == null) {
                continue;
            }
            if(customTabId == customTab.getId()) {
                return true;
            }
        }

        return false;
    }

    public int getPhotosCount()
    {
        return photos_count == null ? 0 : photos_count;
    }

    public boolean hasBackgroundMovie()
    {
        return !TextUtils.isEmpty(background_movie);
    }

    public boolean hasLiveStreams()
    {
        return live_streams != null && !live_streams.isEmpty();
    }
    /**
     * Stops at the first non-null stream whose isActive(this) is true. The answer depends on the
     * _performance links, so ensurePerformanceLiveStreams should run first to let isActive use
     * performance times.
     */
    public boolean hasActiveLiveStreams()
    {
        if(!hasLiveStreams()) {
            return false;
        }

        for(LiveStream liveStream: live_streams) {
            if(liveStream == null) {
                continue;
            }
            if(liveStream.isActive(this)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts with the same test as hasActiveLiveStreams, so it returns 0 exactly when that method
     * returns false.
     */
    public int countActiveLiveStreams()
    {
        if(!hasLiveStreams()) {
            return 0;
        }

        int count = 0;
        for(LiveStream liveStream: live_streams) {
            if(liveStream == null) {
                continue;
            }
            if(liveStream.isActive(this)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Does nothing when there are no live streams. First, performances in each area take the
     * area's id and name when they lack them. Next, every performance, in areas and in plans
     * alike, has _live_stream replaced by the matching performance-type stream or by null, and
     * each matched stream gets a back link. Only after both passes does each event-type stream
     * still without a performance get a placeholder, so a stream linked to a real performance
     * never gets one. Because _performance is transient, a deserialized event needs this call
     * again.
     */
    public void ensurePerformanceLiveStreams()
    {
        if(hasLiveStreams()) {

            if(hasPerformances()) {
                // Only the areas inside performances are walked here. The event-level areas list
                // is not touched.
                for(Performances.Area area: performances.areas) {
                    if(area == null) {
                        continue;
                    }
                    if(area.performances == null) {
                        continue;
                    }
                    for(Performances.Performance p: area.performances) {
                        if(p == null) {
                            continue;
                        }

                        // A performance that lacks them takes the id and name of the area it is
                        // listed under.
                        if(p.area == null) {
                            p.area = area.id;
                        }
                        if(TextUtils.isEmpty(p.areaName)) {
                            p.areaName = area.name;
                        }

                        //assigns corresponding if available
                        p._live_stream = live_streams.get(p);

                        if(!p.hasLiveStream()) {
                            continue;
                        }

                        // The back link lets isActive and getStartDateWithFallback use the
                        // performance's times.
                        p._live_stream._performance = p;
                    }
                }
            }

            if(hasPerformancesPlans()) {
                for(Performances.Performance p: performances_plans) {
                    if(p == null) {
                        continue;
                    }

                    //assigns corresponding if available
                    p._live_stream = live_streams.get(p);

                    if(!p.hasLiveStream()) {
                        continue;
                    }

                    p._live_stream._performance = p;
                }
            }

            //creates a placeholder performance for event streams without one
            for(LiveStream liveStream: live_streams) {
                if(liveStream == null) {
                    continue;
                }

                if(liveStream._performance != null) {
                    continue;
                }

                if(!liveStream.isTypeEvent()) {
                    continue;
                }

                // The placeholder artist carries only the event photo, so the stream can be shown
                // like a performance with one artist.
                Profile artist = new Profile();
                artist.photo = photo;

                liveStream._performance = new Performances.Performance();
                liveStream._performance.name = name;
                liveStream._performance.areaName = getFirstAreaName();
                liveStream._performance.artists = new ArrayList<Profile>();
                liveStream._performance.artists.add(artist);
                // The stream's own start wins, and the event start is used only when the stream
                // has none. The end is always the event end.
                liveStream._performance.start = TextUtils.isEmpty(liveStream.start) ? start : liveStream.start;
                liveStream._performance.end = end;
                liveStream._performance._live_stream = liveStream;
            }
        }
    }

    /**
     * Returns a new list, empty when no stream is active, holding the active non-null streams.
     * They are ordered by CompareByDateDesc, which puts earlier start dates first.
     */
    public Collection<LiveStream> getActiveLiveStreamsSorted()
    {
        ArrayList<LiveStream> lives = new ArrayList<>();

        if(!hasLiveStreams()) {
            return lives;
        }

        for(LiveStream liveStream: live_streams) {
            if(liveStream == null) {
                continue;
            }

            if(!liveStream.isActive(this)) {
                continue;
            }

            lives.add(liveStream);
        }

        Collections.sort(lives, LiveStream.CompareByDateDesc);

        return lives;
    }

    /**
     * True when getOngoingTimetableDay finds a day for the current time.
     */
    private boolean isOngoingByTimetableDay()
    {
        final Calendar now = Calendar.getInstance();
        final Event.TimetableDay ongoingTimetableDay = getOngoingTimetableDay(now);
        return ongoingTimetableDay != null;
    }

    public boolean hasPerformancesPlans()
    {
        return performances_plans != null && !performances_plans.isEmpty();
    }

    public boolean hasPerformances() {
        return performances != null && performances.areas != null && !performances.areas.isEmpty();
    }

    public boolean hasMapPhoto()
    {
        return !TextUtils.isEmpty(map_photo);
    }

    public boolean hasMap()
    {
        return event_map != null && !event_map.isEmpty();
    }

    /**
     * Returns the first day in list order whose isCurrent(date) holds, so with overlapping days
     * the one listed earlier wins. A null date, no days or no match give null.
     */
    public TimetableDay getOngoingTimetableDay(Calendar date)
    {
        if(date == null) {
            return null;
        }

        if(timetable_days == null || timetable_days.isEmpty()) {
            return null;
        }

        for(TimetableDay day: timetable_days) {
            if(day.isCurrent(date)) {
                return day;
            }
        }

        return null;
    }

    /**
     * Picks the map day for now in steps, after filling the extended ranges. The first choice is
     * the first day whose extended range holds now. Next comes the first day whose day string
     * falls on today's date. Failing both, it takes the last day when the event is past and the
     * first day otherwise. Example: Fri runs until Sat 02:00 and Sat starts at Sat 14:00. At Sat
     * 10:00 the Sat day matches, because its extended start is Fri's end.
     */
    public EventMapDay getRightEventMapByFull()
    {
        if(event_map == null || event_map.isEmpty()) {
            return null;
        }

        // This must run before the loops below. isCurrentByFull reads _start_full and _end_full,
        // and without them it only matches inside each day's own times.
        ensureMapDaysRangesAreFull();

        //started and not ended
        for(EventMapDay day: event_map) {
            //now is inside of the extended range
            if(day.isCurrentByFull()) {
                return day;
            }
        }

        //same calendar day as now
        for(EventMapDay day: event_map) {
            if(day.isCurrentDay()) {
                return day;
            }
        }

        // isPast is also true when the event has no dates at all, so such an event shows its last
        // map day.
        if(isPast()) {
            return event_map.get(event_map.size() - 1);
        }

        //first
        return event_map.get(0);
    }

    /**
     * Uses the same step-by-step selection as getRightEventMapByFull, over timetable_days. With a
     * single day, the first step checks now against CalendarUtils.MIN and CalendarUtils.MAX as
     * that day's bounds.
     */
    public TimetableDay getRightTimetableDayByFull()
    {
        if(timetable_days == null || timetable_days.isEmpty()) {
            return null;
        }

        ensureTimetableDaysRangesAreFull();

        //started and not ended
        for(TimetableDay day: timetable_days) {
            //now is inside of the extended range
            if(day.isCurrentByFull()) {
                return day;
            }
        }

        //same calendar day as now
        for(TimetableDay day: timetable_days) {
            if(day.isCurrentDay()) {
                return day;
            }
        }

        if(isPast()) {
            return timetable_days.get(timetable_days.size() - 1);
        }

        //first
        return timetable_days.get(0);
    }


    /**
     * The first day starts at CalendarUtils.MIN and the last ends at CalendarUtils.MAX. Each later
     * day starts at the previous day's max date, so a gap between days belongs to the following
     * day. Days in between keep _end_full as it was, so their extended end is normally their own
     * max date. With one day, that day gets both MIN and MAX.
     */
    private void ensureTimetableDaysRangesAreFull()
    {
        if(timetable_days == null || timetable_days.isEmpty()) {
            return;
        }

        int total = timetable_days.size();

        for(int i = 0; i < total; i++) {

            TimetableDay prev = null;

            if(i - 1 >= 0) {
                prev = timetable_days.get(i - 1);
            }

            TimetableDay day = timetable_days.get(i);

            TimetableDay next = null;

            if(total > i + 1) {
                next = timetable_days.get(i + 1);
            }

            //first day
            if(prev == null) {
                day._start_full = CalendarUtils.MIN;
            }
            //normal day
            else {
                // When a day starts exactly where the previous one ended, or either date is
                // missing, _start_full is left as it was, and isCurrentByFull then falls back to
                // the day's own min date.
                // _start_full holds the previous day's cached max Calendar itself, so mutating it
                // would shift both days.
                if(prev.getMaxDate() != null && day.getMinDate() != null && prev.getMaxDate().getTimeInMillis() != day.getMinDate().getTimeInMillis()) {
                    day._start_full = prev.getMaxDate();
                }

            }

            //last day
            if(next == null) {
                day._end_full = CalendarUtils.MAX;
            }
        }
    }

    /**
     * Fills event_map the same way as the timetable days. A one-day map gets CalendarUtils.MIN and
     * CalendarUtils.MAX as its whole range.
     */
    private void ensureMapDaysRangesAreFull()
    {
        if(event_map == null || event_map.isEmpty()) {
            return;
        }

        int total = event_map.size();

        for(int i = 0; i < total; i++) {

            EventMapDay prev = null;

            if(i - 1 >= 0) {
                prev = event_map.get(i - 1);
            }

            EventMapDay day = event_map.get(i);

            EventMapDay next = null;

            if(total > i + 1) {
                next = event_map.get(i + 1);
            }

            //first day
            if(prev == null) {
                day._start_full = CalendarUtils.MIN;
            }
            //normal day
            else {
                if(prev.getMaxDate() != null && day.getMinDate() != null && prev.getMaxDate().getTimeInMillis() != day.getMinDate().getTimeInMillis()) {
                    day._start_full = prev.getMaxDate();
                }

            }

            //last day
            if(next == null) {
                day._end_full = CalendarUtils.MAX;
            }
        }
    }



    /**
     * Parses start once. An empty start leaves start_date null, and the check runs again on every
     * call until start is set.
     */
    private Calendar getStartDate()
    {
        if(start_date == null && !TextUtils.isEmpty(start)) {
            try {

                start_date =  Calendar.getInstance();
                if(is_date_only != null && is_date_only) {
                    start_date.setTime(APIClient.DateFormat.parse(start));
                } else {
                    start_date.setTime(APIClient.DateTimeFormat.parse(start));
                }

            } catch (ParseException e) {}
        }

        return start_date;
    }

    /**
     * Mirrors getStartDate for the end string.
     */
    private Calendar getEndDate()
    {
        if(end_date == null && !TextUtils.isEmpty(end)) {
            try {

                end_date =  Calendar.getInstance();
                if(is_date_only != null && is_date_only) {
                    end_date.setTime(APIClient.DateFormat.parse(end));
                } else {
                    end_date.setTime(APIClient.DateTimeFormat.parse(end));
                }

            } catch (ParseException e) {}
        }

        return end_date;
    }

    /**
     * Returns a copy of the earlier of the parsed start and end, or of the only one present, or
     * null when there is neither. Equal times take the end's copy. Example: start 22:00 and end
     * 20:00 give 20:00 here and 22:00 from getMaxDate, so reversed fields still yield an ordered
     * range. A caller that changes the returned Calendar changes the cached min_date.
     */
    public Calendar getMinDate()
    {
        if(min_date == null) {
            final Calendar end = getEndDate();
            final Calendar start = getStartDate();

            if(end != null && start != null) {
                if(end.getTimeInMillis() > start.getTimeInMillis()) {
                    min_date = (Calendar)start.clone();
                } else {
                    min_date = (Calendar)end.clone();
                }
            } else if(end != null) {
                min_date = (Calendar)end.clone();
            } else if(start != null) {
                min_date = (Calendar)start.clone();
            }
        }

        return min_date;
    }

    /**
     * Counterpart of getMinDate for the later date. With equal times it copies start.
     */
    public Calendar getMaxDate()
    {
        if(max_date == null) {
            final Calendar end = getEndDate();
            final Calendar start = getStartDate();

            if(end != null && start != null) {
                if(end.getTimeInMillis() > start.getTimeInMillis()) {
                    max_date = (Calendar)end.clone();
                } else {
                    max_date = (Calendar)start.clone();
                }
            } else if(end != null) {
                max_date = (Calendar)end.clone();
            } else if(start != null) {
                max_date = (Calendar)start.clone();
            }
        }

        return max_date;
    }

    /**
     * Passes the event's min and max dates to BaseResponse.isNow. Both are null when the event has
     * no dates.
     */
    public boolean isOngoing()
    {
        return BaseResponse.isNow(getMinDate(), getMaxDate());
    }

    /**
     * True when the current time is after the max date. It is also true when there is no max date,
     * so an undated event counts as past.
     */
    public boolean isPast()
    {
        final Calendar max = getMaxDate();
        if(max == null) {
            return true;
        }

        final Calendar now = Calendar.getInstance();
        return now.after(max);
    }

    /**
     * Compares the day, month and year fields in each Calendar's own time zone. So an event from
     * 23:00 to 01:00 the next day counts as multiple days. Missing dates give false.
     */
    public boolean isMultipleDays()
    {
        Calendar min = getMinDate();
        Calendar max = getMaxDate();

        if(min == null || max == null) {
            return false;
        }

        return !(min.get(Calendar.DAY_OF_MONTH) == max.get(Calendar.DAY_OF_MONTH) &&
            min.get(Calendar.MONTH) == max.get(Calendar.MONTH) &&
            min.get(Calendar.YEAR) == max.get(Calendar.YEAR));
    }

    /**
     * Looks in the area performances first through performances.get. It then falls back to the
     * first plan whose non-null id equals id. Null comes back when neither matches.
     */
    public Performances.Performance getPerformance(int id)
    {
        if(performances == null && performances_plans == null) {
            return null;
        }

        Performances.Performance p = performances == null ? null : performances.get(id);

        if(p == null && performances_plans != null) {
            for(Performances.Performance p2: performances_plans) {
                if(p2 == null) {
                    continue;
                }
                if(p2.id != null && p2.id == id) {
                    return p2;
                }
            }
        }

        return p;
    }

    /**
     * A null id hashes to 0. This matches equals, which treats two events as equal when their ids
     * are equal or both null.
     */
    @Override
    public int hashCode() {
        if(this.id == null) {
            return 0;
        }
        return this.id;
    }

    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof Event)) {
            return false;
        }

        if(obj == this) {
            return true;
        }

        final Event event = (Event) obj;

        return event != null && (this.id == event.id || (this.id != null && event.id != null && this.id.equals(event.id)));
    }

    public boolean isUserCheckedIn()
    {
        return this.is_user_checked_in != null && this.is_user_checked_in;
    }

    public boolean hasTicketLink()
    {
        return !TextUtils.isEmpty(ticket_link);
    }

    /**
     * Builds a LatLng from the inherited location only when hasLocation passes, and returns null
     * otherwise.
     */
    public LatLng getLocation()
    {
        if(!hasLocation()) {
            return null;
        }

        return new LatLng(location.lat, location.lon);
    }

    public boolean hasMovie()
    {
        return !TextUtils.isEmpty(movie);
    }

    /**
     * A case-insensitive substring test on the movie string for either spelling of the youtube
     * host. For example, a movie containing YOUTU.BE gives true.
     */
    public boolean isMovieYoutube()
    {
        if(!hasMovie()) {
            return false;
        }

        return movie.toLowerCase().contains("youtube") || movie.toLowerCase().contains("youtu.be");
    }

    /**
     * The same case-insensitive substring test for vimeo. An empty movie gives false.
     */
    public boolean isMovieVimeo()
    {
        if(!hasMovie()) {
            return false;
        }

        return movie.toLowerCase().contains("vimeo");
    }

    public boolean hasHeaders()
    {
        return headers != null && !headers.isEmpty();
    }

    public boolean hasTimetableDays()
    {
        return timetable_days != null && !timetable_days.isEmpty();
    }

    /**
     * An index at or past the end gives null instead of an exception.
     */
    public TimetableDay getTimetableDay(int index)
    {
        if(!hasTimetableDays()) {
            return null;
        }

        if(timetable_days.size() <= index) {
            return null;
        }

        return timetable_days.get(index);
    }

    public boolean hasAreas()
    {
        return areas != null && !areas.isEmpty();
    }

    /**
     * For each area of performances not yet handled, collects the MC plans placed in that area. It
     * stores their names in _mcsToDraw and their artist profiles in _mcs. Areas that already have
     * _mcsToDraw are skipped, so the work is done once per area. With no areas or no plans, the
     * method returns before touching any area, leaving them for a later call.
     */
    public void ensurePerformancesAreasMcs(String mc)
    {
        if(performances == null || performances.areas == null || performances.areas.isEmpty()) {
            return;
        }
        if(performances_plans == null || performances_plans.isEmpty()) {
            return;
        }

        for(Performances.Area a: performances.areas) {
            if(a == null || a.id == null) {
                continue;
            }
            if(a._mcsToDraw != null) {
                continue;
            }

            // The LinkedHashSet keeps names in first-seen order and drops repeats. mcs_profiles
            // keeps every named artist, duplicates included.
            LinkedHashSet<String> mcs = new LinkedHashSet<String>();
            ArrayList<Profile> mcs_profiles = new ArrayList<Profile>();

            for(Performances.Performance p: performances_plans) {

                if(p == null) {
                    continue;
                }
                if(p.area == null) {
                    continue;
                }

                if(!p.isMc()) {
                    continue;
                }

                if(!a.isId(p.area)) {
                    continue;
                }

                boolean found = false;
                if(p.artists != null && !p.artists.isEmpty()) {

                    for(Profile artist: p.artists) {
                        if(artist == null) {
                            continue;
                        }

                        if(TextUtils.isEmpty(artist.name)) {
                            continue;
                        }

                        // Names are trimmed and given the mc prefix unless they already start with
                        // it, and that test is case-sensitive. Example: with mc "MC ", the artists
                        // "Alex" and "MC Bo" become "MC Alex" and "MC Bo".
                        String n = artist.name.trim();
                        if(!n.startsWith(mc)) {
                            n = mc + n;
                        }

                        mcs.add(n);
                        mcs_profiles.add(artist);

                        found = true;
                    }

                }

                //fallback if didn't find artist
                if(!found && !TextUtils.isEmpty(p.name)) {

                    // The performance name stands in only when no artist had a non-empty name. It
                    // goes into mcs but adds no profile.
                    String n = p.name.trim();
                    if(!n.startsWith(mc)) {
                        n = mc + n;
                    }

                    mcs.add(n);
                }
            }

            //ensures upper case
            a._mcsToDraw = Tools.join(", ", mcs, true).toUpperCase(Locale.ROOT);
            // From here on, _mcsToDraw is non-null, so this area is skipped on later calls even
            // when no MC was found. _mcs may be empty while names were drawn from performance
            // names.
            a._mcs = mcs_profiles;
        }
    }

    /**
     * Searches the event-level areas list, not performances.areas. A null id, no areas or no match
     * give null.
     */
    public Performances.Area getArea(Integer id)
    {
        if(id == null) {
            return null;
        }

        if(areas == null || areas.isEmpty()) {
            return null;
        }

        for(Performances.Area area: areas) {
            if(area == null || area.id == null) {
                continue;
            }
            if(id.intValue() == area.id) {
                return area;
            }
        }

        return null;
    }

    /**
     * Returns the areas whose id is in ids, in the order of the areas list. Null or empty ids, or
     * no areas, give null rather than an empty list.
     */
    public ArrayList<Performances.Area> getAreas(Collection<Integer> ids)
    {
        if(ids == null || ids.isEmpty()) {
            return null;
        }

        if(areas == null || areas.isEmpty()) {
            return null;
        }

        ArrayList<Performances.Area> results = new ArrayList<Performances.Area>();

        for(Performances.Area area: areas) {
            if(area == null || area.id == null) {
                continue;
            }
            if(ids.contains(area.id)) {
                results.add(area);
            }
        }

        return results;
    }

    /**
     * Returns the first area in list order with a non-empty name. ensurePerformanceLiveStreams
     * uses it for placeholder performances.
     */
    public String getFirstAreaName()
    {
        if(areas == null || areas.isEmpty()) {
            return null;
        }

        for(Performances.Area area: areas) {
            if(area == null || TextUtils.isEmpty(area.name)) {
                continue;
            }
            return area.name;
        }

        return null;
    }

    /**
     * Builds an area's lineup in a fixed order: the area's MC plans, then the area's performances
     * from performances.getArea, then its other plans. Example: area 4 has plans MC1 (MC, area 4),
     * P9 (area 4) and P2 (area 5), plus area performances A and B. The result is MC1, A, B, P9. A
     * null id gives an empty list, and plans without an area are left out.
     */
    public ArrayList<Performances.Performance> getPerformancesByArea(Integer id)
    {
        ArrayList<Performances.Performance> results = new ArrayList<Performances.Performance>();

        if(id == null) {
            return results;
        }

        if(hasPerformancesPlans()) {
            for(Performances.Performance p: performances_plans) {
                if(p == null) {
                    continue;
                }
                if(!p.isMc()) {
                    continue;
                }

                if(p.area == null) {
                    continue;
                }

                if(p.area.intValue() == id.intValue()) {
                    results.add(p);
                }
            }
        }

        if(hasPerformances()) {
            Performances.Area area = performances.getArea(id);
            if(area != null) {
                results.addAll(area.performances);
            }
        }

        if(hasPerformancesPlans()) {
            for(Performances.Performance p: performances_plans) {
                if(p == null) {
                    continue;
                }
                if(p.isMc()) {
                    continue;
                }

                if(p.area == null) {
                    continue;
                }

                if(p.area.intValue() == id.intValue()) {
                    results.add(p);
                }
            }
        }

        return results;
    }

    /**
     * Collects area performances first and then plans, keeping those whose id is not in ids.
     * Entries with a null id are always left out. Null ids give an empty list rather than every
     * performance. Example: ids {2} over performances 1 and 2 and plan 3 give 1, 3.
     */
    public ArrayList<Performances.Performance> getPerformancesNotInList(Collection<Integer> ids)
    {
        ArrayList<Performances.Performance> results = new ArrayList<Performances.Performance>();

        if(ids == null) {
            return results;
        }

        if(hasPerformances()) {
            for(Performances.Area a: performances.areas) {
                if(a == null) {
                    continue;
                }
                if(a.performances == null) {
                    continue;
                }
                for(Performances.Performance p: a.performances) {
                    if(p == null) {
                        continue;
                    }
                    if(p.id == null) {
                        continue;
                    }

                    if(ids.contains(p.getId())) {
                        continue;
                    }

                    results.add(p);
                }
            }
        }

        if(hasPerformancesPlans()) {
            for(Performances.Performance p: performances_plans) {
                if(p == null) {
                    continue;
                }
                if(p.id == null) {
                    continue;
                }

                if(ids.contains(p.getId())) {
                    continue;
                }

                results.add(p);
            }
        }

        return results;
    }

    /**
     * Every performance of the areas, then the plans, for the main screen's lineup; nulls are
     * left out.
     */
    public ArrayList<Object> getPerformancesForMainFragment()
    {
        ArrayList<Object> results = new ArrayList<Object>();
        if(hasPerformances()) {
            for(Performances.Area a: performances.areas) {
                if(a == null || a.performances == null) continue;
                for(Performances.Performance p: a.performances) if(p != null) results.add(p);
            }
        }
        if(hasPerformancesPlans()) {
            for(Performances.Performance p: performances_plans) if(p != null) results.add(p);
        }
        return results;
    }

    //returns true if at least one is empty of day
    public boolean anyPerformanceHasDayEmpty()
    {
        // Checks area performances before plans and returns at the first one without a day.
        // Performances with a null id are not checked, and no performances at all gives false.
        if(hasPerformances()) {
            for(Performances.Area a: performances.areas) {
                if(a == null) {
                    continue;
                }
                if(a.performances == null) {
                    continue;
                }
                for(Performances.Performance p: a.performances) {
                    if(p == null) {
                        continue;
                    }
                    if(p.id == null) {
                        continue;
                    }

                    if(!p.hasDay()) {
                        return true;
                    }
                }
            }
        }

        if(hasPerformancesPlans()) {
            for(Performances.Performance p: performances_plans) {
                if(p == null) {
                    continue;
                }
                if(p.id == null) {
                    continue;
                }

                if(!p.hasDay()) {
                    return true;
                }
            }
        }

        return false;
    }



    public boolean isReviewed()
    {
        return is_already_reviewed != null && is_already_reviewed;
    }

    /**
     * Parses ticket_link as a Uri only when it is non-empty. DeepLinkHelper then decides whether
     * it counts as a deep link.
     */
    public boolean isTicketDeeplink()
    {
        return !TextUtils.isEmpty(ticket_link) && DeepLinkHelper.getInfo(Uri.parse(ticket_link)).isDeeplink;
    }

    public boolean isActionSource(String key)
    {
        return TextUtils.equals(action_source, key);
    }

    /**
     * Passes this event's music_styles to the four-argument overload of the same name.
     */
    public ArrayList<Page.MusicStyle> getMusicStylesTranslatedCommon2(VariablesResponse variables, String uuidMain, Set<String> uuidsAll)
    {
        return getMusicStylesTranslatedCommon2(variables, uuidMain, music_styles, uuidsAll);
    }

    /**
     * Delegates the same way for the uncommon styles.
     */
    public ArrayList<Page.MusicStyle> getMusicStylesTranslatedUncommon2(VariablesResponse variables, String uuidMain, Set<String> uuidsAll)
    {
        return getMusicStylesTranslatedUncommon2(variables, uuidMain, music_styles, uuidsAll);
    }

    /**
     * Loads styles from details first if needed. Without uuidsAll, or with an empty one, the first
     * non-empty style wins; otherwise it is the first style also in uuidsAll. Example: styles [a,
     * b] with uuidsAll {b} give b, and with {c} give null.
     */
    public String getFirstCommonMusicStyle(Set<String> uuidsAll)
    {
        ensureMusicStylesLoaded();

        if(music_styles == null || music_styles.isEmpty()) {
            return null;
        }

        boolean allHasPriority = uuidsAll != null && !uuidsAll.isEmpty() ? false : true;

        for(String uuid: music_styles) {
            if(TextUtils.isEmpty(uuid)) {
                continue;
            }
            if(!allHasPriority) {
                if(uuidsAll.contains(uuid)) {
                    return uuid;
                }
            } else {
                return uuid;
            }
        }

        return null;
    }

    /**
     * Returns the details entry under KEY_DETAILS_MAIN_MUSIC_STYLE. The cast cannot fail because
     * hasMainMusicStyle has already confirmed that the value is a String.
     */
    public String getMainMusicStyle()
    {
        if(!hasMainMusicStyle()) {
            return null;
        }

        return (String)details.get(KEY_DETAILS_MAIN_MUSIC_STYLE);
    }

    /**
     * Pairs the main style's raw value with the text from getMusicStyleTranslated for variables
     * and setCurrent. Null when there is no main style.
     */
    public Page.MusicStyle getMainMusicStyleTranslated2(VariablesResponse variables, String setCurrent)
    {
        if(!hasMainMusicStyle()) {
            return null;
        }

        String uuid = (String)details.get(KEY_DETAILS_MAIN_MUSIC_STYLE);
        String text = getMusicStyleTranslated(variables, uuid, setCurrent);

        return new Page.MusicStyle(uuid, text);
    }


    public static final String KEY_DETAILS_MAIN_MUSIC_STYLE = "variable_main_music_style";
    public static final String KEY_DETAILS_MUSIC_STYLE = "variable_music_style";

    /**
     * A key that is present but holds a null or non-String value gives false.
     */
    public boolean hasMainMusicStyle()
    {
        if(details == null) {
            return false;
        }

        if(!details.containsKey(KEY_DETAILS_MAIN_MUSIC_STYLE)) {
            return false;
        }

        if(!(details.get(KEY_DETAILS_MAIN_MUSIC_STYLE) instanceof String)) {
            return false;
        }

        return true;
    }

    /**
     * Fills music_styles from details only while it is empty, so styles already present are kept
     * as they are. The main style is added first, so it leads the set's order, and repeats are
     * dropped. Example: main "a" and list ["b", "a"] give [a, b]. A music style value that is
     * neither a List nor a String is ignored.
     */
    public void ensureMusicStylesLoaded()
    {
        if(hasMusicStyles()) {
            return;
        }

        if(details == null) {
            return;
        }

        if(details.containsKey(KEY_DETAILS_MAIN_MUSIC_STYLE)) {
            Object main = details.get(KEY_DETAILS_MAIN_MUSIC_STYLE);
            if (main instanceof String) {
                music_styles.add((String)main);
            }
        }

        if(details.containsKey(KEY_DETAILS_MUSIC_STYLE)) {
            Object all = details.get(KEY_DETAILS_MUSIC_STYLE);
            if(all instanceof List) {
                music_styles.addAll((List<String>)all);
            } else if (all instanceof String) {
                music_styles.add((String)all);
            }
        }
    }

    public boolean hasMusicStyles()
    {
        return music_styles != null && !music_styles.isEmpty();
    }

    public boolean hasTags()
    {
        return tags != null && !tags.isEmpty();
    }

    /**
     * True only when action_source equals ACTION_SOURCE_WINGAME_STATUS_CHANGE exactly.
     */
    public boolean isActionSourceStatusChange()
    {
        return isActionSource(ACTION_SOURCE_WINGAME_STATUS_CHANGE);
    }

    /**
     * isActionSource compares action_source against these values exactly, case included.
     */
    public static final String ACTION_SOURCE_TRANSFERRED_TICKET = "shop_transferred_ticket";
    public static final String ACTION_SOURCE_PURCHASED_TICKET = "shop_purchased_ticket";
    public static final String ACTION_SOURCE_FACEBOOK = "facebook";
    public static final String ACTION_SOURCE_MANUAL = "manual";
    public static final String ACTION_SOURCE_WINGAME_STATUS_CHANGE = "wingame_status_change";

    /**
     * Needs at least a start or end date, since getMaxDate and getMinDate return null otherwise;
     * without either, isEventMapEnabledNow is false.
     * The map window runs from 15 minutes before start to 60 minutes after end. Example: an event
     * from 20:00 to 23:00 has the map enabled from 19:45 to 00:00, both ends inclusive.
     */
    public long getEventMapMaxDate()
    {
        return getMaxDate().getTimeInMillis() + MAP_AFTER_FINISH;
    }
    public long getEventMapMinDate()
    {
        return getMinDate().getTimeInMillis() - MAP_BEFORE_START;
    }

    /**
     * Only the min date is checked for null. That is enough, because getMinDate and getMaxDate are
     * either both null or both set.
     */
    public boolean isEventMapEnabledNow()
    {
        long millis = Calendar.getInstance().getTimeInMillis();
        return getMinDate() != null && getEventMapMinDate() <= millis && millis <= getEventMapMaxDate();
    }

    /**
     * True only when has_cashless_payment_provider is explicitly true.
     */
    public boolean hasWristbands()
    {
         return has_cashless_payment_provider != null && has_cashless_payment_provider == true;
    }

    /**
     * Returns the raw day strings in list order, skipping null days and empty strings. The list is
     * new on every call and empty when there are no timetable days.
     */
    public ArrayList<String> getTimetableDaysAsArrayOfDay()
    {
        ArrayList<String> days = new ArrayList<String>();

        if(!hasTimetableDays()) {
            return days;
        }

        for(TimetableDay d: timetable_days) {
            if(d == null) {
                continue;
            }

            if(TextUtils.isEmpty(d.day)) {
                continue;
            }

            days.add(d.day);
        }


        return days;
    }

    /**
     * Prefers the first and last timetable days. It falls back to the event's min and max dates
     * when either timetable end is missing, then formats the range. The result is cached once it
     * is non-null.
     */
    public String getStartEndString()
    {
        if(start_end_string == null) {
            Calendar min = getFirstTimetableDay();
            Calendar max = getLastTimetableDay();

            if(min == null || max == null) {
                min = getMinDate();
                max = getMaxDate();
            }

            start_end_string = getStartEndDateRangeText(min, max);
        }

        return start_end_string;
    }

    /**
     * Formats with DateUtils.formatDateRange, showing weekday, date and year with the weekday and
     * month abbreviated. The end is first moved by DateHelper.getEndOfDay. Either date null gives
     * null.
     */
    public static String getStartEndDateRangeText(Calendar min, Calendar max)
    {
        if(min == null || max == null) {
            return null;
        }

        return DateUtils.formatDateRange(BaseApplication.getAppContext(), min.getTimeInMillis(), DateHelper.getEndOfDay(max).getTimeInMillis(),  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /**
     * Reverses the preference of getStartEndString: event min and max first, and the timetable
     * days only when either is missing. When no pair is complete, it returns null and caches
     * nothing.
     */
    public DateRangeInfo getStartEndStrings()
    {
        if(start_end_strings == null) {
            Calendar min = getMinDate();
            Calendar max = getMaxDate();

            if((min == null || max == null) && hasTimetableDays()) {
                min = getFirstTimetableDay();
                max = getLastTimetableDay();
            }

            if(min == null || max == null) {
                return null;
            }

            start_end_strings = new DateRangeInfo(min, max, BaseApplication.PlaneDateFormatShortMonth, BaseApplication.HourMinuteFormat);
        }

        return start_end_strings;
    }

    private Calendar first_timetable_date = null;
    private Calendar last_timetable_date = null;

    public Calendar getFirstTimetableDay()
    {
        if(!hasTimetableDays()) {
            return null;
        }

        // Uses the first timetable day with a non-empty day string, which need not be
        // timetable_days.get(0); null when no day has one.
        ArrayList<String> days = getTimetableDaysAsArrayOfDay();

        return days.isEmpty() ? null : BaseResponse.getDate(days.get(0), first_timetable_date);
    }

    /**
     * Uses the last timetable day with a non-empty day string, so a trailing day without one is
     * passed over.
     */
    public Calendar getLastTimetableDay()
    {
        if(!hasTimetableDays()) {
            return null;
        }

        ArrayList<String> days = getTimetableDaysAsArrayOfDay();

        return days.isEmpty() ? null : BaseResponse.getDate(days.get(days.size() - 1), last_timetable_date);
    }

    /**
     * Formats the range into date and time strings at construction, so later changes to the
     * Calendars or formats do not affect it. A null min or max leaves its strings null.
     */
    public static class DateRangeInfo implements Serializable
    {
        private final String startDate;
        private final String endDate;
        private final String startTime;
        private final String endTime;

        private final String separatorDate;
        private final String separatorTime;

        /**
         * Uses " - " between the dates and between the times.
         */
        public DateRangeInfo(Calendar min, Calendar max, SimpleDateFormat dateFormat, SimpleDateFormat timesFormat)
        {
            this(min, max, dateFormat, timesFormat, " - ", " - ");
        }

        public DateRangeInfo(Calendar min, Calendar max, SimpleDateFormat dateFormat, SimpleDateFormat timesFormat, String separatorDate, String separatorTime)
        {
            startDate = min == null ? null : dateFormat.format(min.getTime());
            endDate = max == null ? null : dateFormat.format(max.getTime());

            startTime = min == null ? null : timesFormat.format(min.getTime());
            endTime =  max == null ? null : timesFormat.format(max.getTime());

            this.separatorDate = separatorDate;
            this.separatorTime = separatorTime;
        }

        /**
         * Collapses a one-day range. Start and end that format to the same string give that string
         * alone. Otherwise the result is start, separatorDate, end, such as X - Y with the default
         * separator.
         */
        public String getDates()
        {
            return TextUtils.equals(startDate, endDate) ? startDate : startDate + separatorDate + endDate;
        }

        /**
         * Always joins both times, even when the dates are equal.
         */
        public String getTimes()
        {
            return startTime + separatorTime + endTime;
        }
    }

    /**
     * Returns a new list of the tabs that have a deeplink, icon and name and are inside their time
     * window now, in custom_tabs order. Null entries are skipped.
     */
    public ArrayList<CustomTab> getCustomTabs()
    {
        ArrayList<CustomTab> tabs = new ArrayList<CustomTab>();
        if(!hasCustomTabs()) {
            return tabs;
        }

        for(CustomTab tab: custom_tabs) {
            if(tab == null) {
                continue;
            }
            if(TextUtils.isEmpty(tab.deeplink)) {
                continue;
            }
            if(TextUtils.isEmpty(tab.icon)) {
                continue;
            }
            if(TextUtils.isEmpty(tab.name)) {
                continue;
            }
            if(!tab.isEnabledNow()) {
                continue;
            }
            tabs.add(tab);
        }

        return tabs;
    }

    /**
     * True when any non-null tab has exactly this key and is enabled now. Unlike getCustomTabs, it
     * does not require a name, icon or deeplink.
     */
    public boolean hasCustomTabKey(String key)
    {
        if(!hasCustomTabs()) {
            return false;
        }

        for(CustomTab tab: custom_tabs) {
            if(tab == null) {
                continue;
            }
            if(!tab.isKey(key)) {
                continue;
            }
            if(!tab.isEnabledNow()) {
                continue;
            }

            return true;
        }

        return false;
    }

    public boolean hasCustomTabs()
    {
        return custom_tabs != null && !custom_tabs.isEmpty();
    }

    public boolean hasCustomTabKeyNotifications()
    {
        return hasCustomTabKey(CustomTab.Keys.Notifications);
    }

    /**
     * An extra tab with a key, name, icon and deeplink, enabled between start_time and end_time.
     * Those strings are parsed lazily into calendarStart and calendarEnd.
     */
    public static class CustomTab implements Serializable, HasId
    {
        public static class Keys {
            public static final String Notifications = "notifications";
            /**
             * Holds only the Notifications key.
             */
            public static HashSet<String> All = new HashSet<String>(Lists.asList(Notifications, new String[0]));
        }

        public Integer id;
        public String key;
        public String name;
        public String icon;
        public String deeplink;

        public String start_time;
        public String end_time;

        public Calendar calendarStart;
        public Calendar calendarEnd;

        /**
         * A null id reads as 0. containsCustomTab treats an id of 0 or less as matching any tab,
         * so it never compares with this value.
         */
        @Override
        public int getId() {
            return id == null ? 0 : id;
        }

        /**
         * When BaseResponse.getDate gives null, the start becomes the time of the first call. That
         * fallback is cached, so the tab counts as started from then on.
         */
        public Calendar getStart()
        {
            if(calendarStart == null) {
                calendarStart = BaseResponse.getDate(start_time, calendarStart);
                if(calendarStart == null) {
                    calendarStart = Calendar.getInstance();
                }
            }

            return calendarStart;
        }

        /**
         * When BaseResponse.getDate gives null, the end becomes one year after the first call,
         * also cached. Example: a tab with neither time, first checked at noon, is enabled from
         * that noon until noon a year later.
         */
        public Calendar getEnd()
        {
            if(calendarEnd == null) {
                calendarEnd = BaseResponse.getDate(end_time, calendarEnd);
                if(calendarEnd == null) {
                    calendarEnd = Calendar.getInstance();
                    calendarEnd.add(Calendar.YEAR, 1);
                }
            }

            return calendarEnd;
        }

        /**
         * Both bounds are inclusive.
         */
        public boolean isEnabledNow()
        {
            long millis = Calendar.getInstance().getTimeInMillis();
            return getStart().getTimeInMillis() <= millis && millis <= getEnd().getTimeInMillis();
        }

        public boolean isKey(String key)
        {
            return TextUtils.equals(this.key, key);
        }

    }

    /**
     * object_type ties a stream either to a performance or to the whole event. For performance
     * streams, object_id is matched against the performance's id.
     */
    public static class LiveStream implements Serializable, HasUuid, HasId {
        public String uuid;
        public Integer object_id;

        public String web_url;
        public String thumbnail;

        public String name;

        public String object_type;

        public String start;
        public String end;

        public String video_type;
        public String video_url;
        public Object video_id;

        public String event_name;

        public static class Types {
            public static final String Performance = "performance";
            public static final String Event = "event";
        }

        public static class VideoTypes {
            public static final String ExternalPage = "external_page";
        }

        /**
         * Orders the earliest start first, since Calendar.compareTo is ascending. Both arguments
         * are cast to LiveStream, so any other element type throws ClassCastException. Example:
         * streams at 18:00, at 20:00 and without a date sort as 18:00, 20:00, undated.
         */
        public static Comparator<? super Object> CompareByDateDesc = (Comparator<Object>) (o1, o2) -> {
            LiveStream l1 = (LiveStream)o1;
            LiveStream l2 = (LiveStream)o2;

            //missing dates sort last
            Calendar date1 = l1.getStartDateWithFallback();
            if(date1 == null) {
                date1 = CalendarUtils.MAX;
            }
            Calendar date2 = l2.getStartDateWithFallback();
            if(date2 == null) {
                date2 = CalendarUtils.MAX;
            }

            return date1.compareTo(date2);
        };

        private Calendar start_date = null;

        private Calendar end_date = null;

        //optional transient
        public transient Performances.Performance _performance;

        /**
         * Returns the stream's own start, else its linked performance's min date, else null.
         */
        public Calendar getStartDateWithFallback()
        {
            Calendar date = getStartDate();
            if(date == null) {
                if(_performance == null) {
                    return null;
                }
                date = _performance.getMinDate();
            }

            return date;
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        /**
         * A null object_id reads as -1.
         */
        @Override
        public int getId() {
            return object_id == null ? -1 : object_id;
        }

        public boolean isType(String key)
        {
            return TextUtils.equals(key, object_type);
        }
        public boolean isVideoType(String key)
        {
            return TextUtils.equals(key, video_type);
        }

        public boolean isTypeEvent()
        {
            return isType(Types.Event);
        }

        public boolean isTypePerformance()
        {
            return isType(Types.Performance);
        }


        public boolean isVideoTypeExternal()
        {
            return isVideoType(VideoTypes.ExternalPage);
        }

        /**
         * Stores whatever BaseResponse.getDate returns for start on every call, passing the
         * previous value in.
         */
        private Calendar getStartDate()
        {
            start_date = BaseResponse.getDate(start, start_date);

            return start_date;
        }

        private Calendar getEndDate()
        {
            end_date = BaseResponse.getDate(end, end_date);

            return end_date;
        }

        public boolean hasThumbnail()
        {
            return !TextUtils.isEmpty(thumbnail);
        }

        /**
         * Tries the most exact source first: a linked performance that is running now wins
         * outright. Otherwise the stream's start, or the event's min date for an event stream,
         * picks the timetable day holding that moment, and the stream is active only while that
         * day is current. Without timetable days, only event streams fall back to the event being
         * ongoing. Example: a performance stream with no start, no link and no timetable days is
         * never active. A null event gives false.
         */
        public boolean isActive(Event e)
        {
            if(e == null) {
                return false;
            }

            //most exact
            if(_performance != null && _performance.isNow()) {
                return true;
            }

            Calendar date = getStartDate();
            if(date == null && isTypeEvent()) {
                date = e.getMinDate();
            }

            //check tdays
            if(date != null && e.hasTimetableDays()) {
                Event.TimetableDay day = e.getOngoingTimetableDay(date);
                // A date outside every timetable day gives false here, even for event streams,
                // without reaching the isOngoing fallback.
                return day != null && day.isCurrent();
            }

            //imprecise, but do it anyway
            if(isTypeEvent()) {
                return e.isOngoing();
            }

            return false;
        }

        /**
         * Needs both start and end. It widens the range by 15 minutes on each side, working on
         * copies so start_date and end_date stay unchanged. Example: 20:00 to 21:00 is checked by
         * BaseResponse.isNow as 19:45 to 21:15.
         */
        public boolean shouldShowAsLiveInPage()
        {
            Calendar end = getEndDate();
            if(end == null) {
                return false;
            }
            Calendar start = getStartDate();
            if(start == null) {
                return false;
            }

            Calendar startAdjusted = (Calendar)start.clone();
            Calendar endAdjusted = (Calendar)end.clone();
            startAdjusted.add(Calendar.MINUTE, - 15);
            endAdjusted.add(Calendar.MINUTE, 15);

            boolean isEndSoon = BaseResponse.isNow(startAdjusted, endAdjusted);
            return isEndSoon;
        }

        /**
         * Passes a copy of the start to BaseResponse.isFuture. A stream without a start is never
         * upcoming.
         */
        public boolean shouldShowAsUpcomingInPage()
        {
            Calendar start = getStartDate();
            if(start == null) {
                return false;
            }
            Calendar i = (Calendar)start.clone();
            i.add(Calendar.HOUR, 0);
            return BaseResponse.isFuture(i);
        }

        /**
         * web_url wins when it is non-empty. Otherwise video_url is returned, which may be empty
         * or null.
         */
        public String getUrl()
        {
            if(hasAppicUrl()) {
                return web_url;
            }

            //fallback
            return video_url;
        }

        public boolean hasUrl()
        {
            return !TextUtils.isEmpty(getUrl());
        }

        public boolean hasAppicUrl()
        {
            return !TextUtils.isEmpty(web_url);
        }
    }

    public static class LiveStreams extends ArrayList<LiveStream> {
        /**
         * Returns the first non-null performance-type stream whose getId equals the performance's
         * getId, or null. Event-type streams never match, even with the same id.
         */
        public LiveStream get(Performances.Performance p)
        {
            for(LiveStream liveStream: this) {
                if(liveStream == null) {
                    continue;
                }
                if(!liveStream.isTypePerformance()) {
                    continue;
                }
                if(liveStream.getId() == p.getId()) {
                    return liveStream;
                }
            }
            return null;
        }

    }

    /**
     * A time span built from four optional strings. For each side, performance_start and
     * performance_end take priority over start and end when min and max are computed.
     */
    public static class Day implements Serializable {
        public String day;
        public String start;
        public String end;

        public String performance_start;
        public String performance_end;

        /**
         * Transient, so it is not serialized with the day.
         */
        private transient Calendar day_cal = null;
        public Calendar start_date = null;
        public Calendar end_date = null;

        public Calendar performance_start_date = null;
        public Calendar performance_end_date = null;

        /**
         * Converts day through BaseResponse.getDate on each call. The result is not stored in
         * day_cal here.
         */
        public Calendar getDayCalendar()
        {
            return BaseResponse.getDate(day, day_cal);
        }

        public Calendar getStartCalendar()
        {
            return BaseResponse.getDate(start, start_date);
        }

        public Calendar getEndCalendar()
        {
            return BaseResponse.getDate(end, end_date);
        }

        public Calendar getPerformanceStartCalendar()
        {
            return BaseResponse.getDate(performance_start, performance_start_date);
        }

        public Calendar getPerformanceEndCalendar()
        {
            return BaseResponse.getDate(performance_end, performance_end_date);
        }

        public Calendar min_date = null;
        public Calendar max_date = null;

        //takes to consideration performances range, with priority
        public Calendar getMinDate()
        {
            // Each side takes its performance time when present and its plain time otherwise.
            // Example: performance_start 18:00, start 16:00, no performance_end and end 23:00 give
            // 18:00 to 23:00. Reversed times are swapped as in Event.getMinDate, and once min_date
            // is set it is returned as it is.
            if(min_date == null) {
                Calendar end = getPerformanceEndCalendar();
                if(end == null) {
                    end = getEndCalendar();
                }
                Calendar start = getPerformanceStartCalendar();
                if(start == null) {
                    start = getStartCalendar();
                }

                if(end != null && start != null) {
                    if(end.getTimeInMillis() > start.getTimeInMillis()) {
                        min_date = (Calendar)start.clone();
                    } else {
                        min_date = (Calendar)end.clone();
                    }
                } else if(end != null) {
                    min_date = (Calendar)end.clone();
                } else if(start != null) {
                    min_date = (Calendar)start.clone();
                }
            }

            return min_date;
        }

        /**
         * Uses the same inputs as getMinDate and returns a copy of the later time, cached in
         * max_date.
         */
        public Calendar getMaxDate()
        {
            if(max_date == null) {
                Calendar end = getPerformanceEndCalendar();
                if(end == null) {
                    end = getEndCalendar();
                }
                Calendar start = getPerformanceStartCalendar();
                if(start == null) {
                    start = getStartCalendar();
                }

                if(end != null && start != null) {
                    if(end.getTimeInMillis() > start.getTimeInMillis()) {
                        max_date = (Calendar)end.clone();
                    } else {
                        max_date = (Calendar)start.clone();
                    }
                } else if(end != null) {
                    max_date = (Calendar)end.clone();
                } else if(start != null) {
                    max_date = (Calendar)start.clone();
                }
            }

            return max_date;
        }


        /**
         * As for the event, a day with no dates counts as past.
         */
        public boolean isPast()
        {
            final Calendar max = getMaxDate();
            if(max == null) {
                return true;
            }

            final Calendar now = Calendar.getInstance();
            return now.after(max);
        }

        public boolean isCurrent()
        {
            return BaseResponse.isNow(getMinDate(), getMaxDate());
        }

        /**
         * Does the same check as isCurrent, with d passed to BaseResponse.isNow as the third
         * argument. getOngoingTimetableDay relies on this form.
         */
        public boolean isCurrent(Calendar d)
        {
            return BaseResponse.isNow(getMinDate(), getMaxDate(), d);
        }

        /**
         * Compares the calendar from the day string with now through DateHelper.isCurrentDay.
         * Start and end times play no part.
         */
        public boolean isCurrentDay()
        {
            Calendar d = getDayCalendar();
            Calendar now = Calendar.getInstance();

            boolean same = DateHelper.isCurrentDay(d, now);

            return same;
        }

        /**
         * Inclusive at both ends. A null date or a missing min or max gives false.
         */
        public boolean contains(Calendar d)
        {
            if(d == null) {
                return false;
            }

            final Calendar min = getMinDate();
            if(min == null) {
                return false;
            }
            final Calendar max = getMaxDate();
            if(max == null) {
                return false;
            }

            return min.getTimeInMillis() <= d.getTimeInMillis() && d.getTimeInMillis() <= max.getTimeInMillis();
        }

        /**
         * True when the day starts at or after d, so a day starting exactly at d counts.
         */
        public boolean isAfter(Calendar d)
        {
            if(d == null) {
                return false;
            }

            final Calendar min = getMinDate();
            if(min == null) {
                return false;
            }

            return min.getTimeInMillis() >= d.getTimeInMillis();
        }


        //extended range, filling gaps between consecutive days
        public Calendar _start_full;
        /**
         * The ensure helpers set this only on the last day. Where it is null, isCurrentByFull uses
         * the day's own max date.
         */
        public Calendar _end_full;

        /**
         * Each missing extended bound falls back to the day's own min or max date.
         */
        public boolean isCurrentByFull()
        {
            Calendar a = _start_full == null ? getMinDate() : _start_full;
            Calendar b = _end_full == null ? getMaxDate() : _end_full;

            boolean is = BaseResponse.isNow(a, b);

            return is;
        }

    }


    public static class TimetableDay extends Day implements Serializable
    {
        public ArrayList<Integer> areas = new ArrayList<Integer>();

        @Override
        public String toString() {
            return toString(BaseApplication.DayNameFormat);
        }

        /**
         * Formats the first date found among day, performance start and start. Returns "-" when
         * there is none.
         */
        public String toString(SimpleDateFormat dayFormat)
        {
            Calendar d = getDayCalendar();
            if(d == null) {
                d = getPerformanceStartCalendar();
                if(d == null) {
                    d = getStartCalendar();
                }
            }

            if(d == null) {
                return "-";
            }

            return dayFormat.format(d.getTime());
        }

        /**
         * Tests the performance's min date against the day's inclusive range. A null performance,
         * or one without dates, gives false.
         */
        public boolean contains(Performances.Performance p)
        {
            Calendar d = p == null ? null : p.getMinDate();
            return contains(d);
        }

        /**
         * Formats the day's range with the short-month date format and the hour-minute format.
         * Unlike DateRangeInfo, which accepts nulls, it returns null when either end is missing.
         */
        public DateRangeInfo getRange()
        {
            Calendar min = getMinDate();
            Calendar max = getMaxDate();

            if(min == null) {
                return null;
            }
            if(max == null) {
                return null;
            }

            DateRangeInfo range = new DateRangeInfo(min, max, BaseApplication.PlaneDateFormatShortMonth, BaseApplication.HourMinuteFormat);

            return range;
        }
    }

    public static class EventMapDay extends Day implements Serializable {
        public String url;
        public String map_layout_url;

        public Location2 ne_bound;
        public Location2 sw_bound;

        public boolean hasStyle()
        {
            return !TextUtils.isEmpty(map_layout_url);
        }

        public static class Location2 implements Serializable {
            public Double latitude;
            public Double longitude;

            /**
             * Missing coordinates become 0.
             */
            public LatLng toLatLng()
            {
                return new LatLng(latitude == null ? 0 : latitude.doubleValue(), longitude == null ? 0 : longitude.doubleValue());
            }
        }
    }

    /**
     * 15 minutes, 900,000 ms, subtracted from the min date by getEventMapMinDate.
     */
    private static final long MAP_BEFORE_START = 15 * 60 * 1000;
    /**
     * 60 minutes, 3,600,000 ms, added to the max date by getEventMapMaxDate.
     */
    private static final long MAP_AFTER_FINISH = 60 * 60 * 1000;

    public static class Section implements Serializable {

        public String header;
        public String text;

        public Section() {}

        public Section(String header, String text) {
            this.header = header;
            this.text = text;
        }

        /**
         * True only when both parts are empty. isAnyEmpty is true when at least one part is empty.
         */
        public boolean isAllEmpty() {
            return TextUtils.isEmpty(header) && TextUtils.isEmpty(text);
        }

        public boolean isAnyEmpty() {
            return TextUtils.isEmpty(header) || TextUtils.isEmpty(text);
        }
    }

    /**
     * Java serialization checks this value when reading stored events. Changing it makes instances
     * written with the old value unreadable.
     */
    private static final long serialVersionUID = 7677333859364761868L;
}
