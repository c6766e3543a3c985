/*
 * Holds one event or highlighted item for display, filled either by Gson from JSON or by the two
 * from factories, which copy from an Event or a ProductV2. Raw date strings, sizes, address parts
 * and music styles are turned on demand into Calendars, aspect sizes, an address line, a date
 * range label and a translated style label, most of them memoized in private fields that stay null
 * until first successful use. A nested deserializer lets the location field arrive as either a
 * JSON object or a bare string. Win game checks delegate to EventNew's static status tests, so
 * both types read game_status values the same way.
 */
package com.bravelin.api.data;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class EventHighlighted extends BaseResponse implements Serializable, HasId
{
    private static final long serialVersionUID = 8653392934211154818L;

    @Override
    public int getId()
    {
        // A missing id is written back as -1, so after the first call the field itself is no
        // longer null and any later serialized copy carries -1.
        if(id == null) id = -1;
        return id;
    }

    public String              type;
    public String              deeplink;
    public String              thumbnail;
    public String              standard;
    public String              medium;
    public Videos              videos;
    /**
     * Filled by ensureWidthInAspect; 0 doubles as the not yet computed marker.
     */
    public int                 _widthInAspect;

    /**
     * Lazily filled by getVideoUrl from videos.
     */
    private String             _video_url = null;

    /**
     * Transient, so Java serialization and, by default, Gson leave these info fields out; they
     * hold display data set after loading and are read by hasInfo and getInfoSize.
     */
    public transient boolean   _infoLoaded;
    public transient String    _infoName;
    public transient String    _infoPhoto;
    public transient boolean   _infoUnread;
    public transient int       _infoType; // 1=artists, 2=friends
    public transient Integer   _infoSourceId;

    /**
     * A LinkedHashSet keeps styles in the order they were added and drops duplicates.
     */
    public LinkedHashSet < String > music_styles = new LinkedHashSet <>();

    public ArrayList < String >     timetable_days = new ArrayList <>();
    public HashSet < Integer > artists = new HashSet <>();

    public Integer id;
    public String name;
    public String cover_photo;
    public Photo cover;
    public String photo;
    public String venue;

    public String  address;
    public String  start;
    public String  end;
    public UITheme ui;
    public Integer visitors_count;
    public Integer followers_count;
    public String  game_status;
    public String  exclusive_game_status;
    public Integer width;
    public Integer height;
    /**
     * Filled by ensureHeightInAspect; 0 means not yet computed.
     */
    public int     heightInAspect;

    public boolean hasUI()
    {
        return ui != null;
    }

    public boolean hasSize()
    {
        return width != null && height != null;
    }

    public boolean hasCoverSize()
    {
        return cover != null && cover.hasSize();
    }

    public void ensureWidthInAspect(int height, int maxWidth)
    {
        // A result of 0 is never treated as done, so when no size source exists the width is
        // recomputed on every call.
        if(_widthInAspect != 0) return;
        _widthInAspect = getWidthInAspect(height, maxWidth);
    }

    private int getWidthInAspect(int height, int maxWidth)
    {
        // Picks the size source in order: cover dimensions, then the item's own width and height,
        // then maxWidth passed as both sides, else 0. The parameter height shadows the field,
        // which is why the item's own height is read as this.height.
        return hasCoverSize() ? ViewHelper.getWidthInAspect(cover.width, cover.height, height, true) : hasSize() ? ViewHelper.getWidthInAspect(width, this.height, height, true) : maxWidth > 0 ? ViewHelper.getWidthInAspect(maxWidth, height, height, true) : 0;
    }

    public void ensureHeightInAspect(int width, int maxHeight)
    {
        if(heightInAspect != 0) return;
        heightInAspect = getHeightInAspect(width, maxHeight);
    }

    private int getHeightInAspect(int width, int maxHeight)
    {
        // Same source order as getWidthInAspect, with the roles of width and height swapped and
        // this.width naming the field.
        return hasCoverSize() ? ViewHelper.getHeightInAspect(cover.height, cover.width, width, true) : hasSize() ? ViewHelper.getHeightInAspect(height, this.width, width, true) : maxHeight > 0 ? ViewHelper.getHeightInAspect(maxHeight, width, width, true) : 0;
    }

    /**
     * Memo slots for the Calendars built from start, end, start_day and end_day; the min and max
     * slots are filled once both inputs are known or one of them is.
     */
    private Calendar        start_date = null;
    private Calendar        end_date = null;
    private Calendar        min_date = null;
    private Calendar        max_date = null;
    private Calendar        start_day_date = null;
    private Calendar        end_day_date = null;
    private Calendar        min_day_date = null;
    private Calendar        max_day_date = null;
    public String           start_day;
    public String           end_day;
    public Boolean          use_reference_id;
    public Boolean          is_cancelled;
    Boolean                 has_live_stream;
    private String          full_address = null;

    private String         main_music_style;

    public String getVenueName()
    {
        // Prefers the structured location's venue name and falls back to the flat venue string
        // when location is null or its name is empty.
        return location != null && !TextUtils.isEmpty(location.venue_name) ? location.venue_name : venue;
    }

    public String getCityName()
    {
        // Same fallback order for the city, falling back to the flat address string.
        return location != null && !TextUtils.isEmpty(location.city) ? location.city : address;
    }

    public boolean hasArtists()
    {
        return artists != null && !artists.isEmpty();
    }

    public HashSet < Integer > friends = new HashSet <>();

    public boolean hasFriends()
    {
        return friends != null && !friends.isEmpty();
    }

    public String getVideoUrl()
    {
        // The field keeps only a non-empty URL as settled; an empty result leaves it empty, so the
        // next call asks videos again.
        if(TextUtils.isEmpty(_video_url) && videos != null) _video_url = videos.getBest();
        return _video_url;
    }

    public boolean hasVideo()
    {
        return !TextUtils.isEmpty(getVideoUrl());
    }

    public boolean hasLiveStream()
    {
        // A null flag counts as no live stream.
        return has_live_stream != null && has_live_stream;
    }

    /**
     * Builds a display copy of a full Event, copying id, name, dates, timetable days, cover, venue
     * and city; type stays null, so the result reports isEvent.
     */
    public static EventHighlighted from(Event event)
    {
        EventHighlighted e = new EventHighlighted();

        e.id = event.getId();
        e.name = event.name;
        e.start = event.start;
        e.end = event.end;
        e.timetable_days = event.getTimetableDaysAsArrayOfDay();
        e.cover = Photo.coverFrom(event);
        e.cover_photo = e.cover != null ? e.cover.photo : null;
        e.venue = event.venue != null ? event.venue.name : null;
        e.address = event.address != null ? event.address.city : null;
        // fall back to the venue's city when the address has none
        if(TextUtils.isEmpty(e.address)) e.address = event.venue != null ? event.venue.city : null;

        if(e.music_styles == null) e.music_styles = new LinkedHashSet <>();
        // Called before getMainMusicStyle and the loop below, which both read the event's styles.
        event.ensureMusicStylesLoaded();
        e.main_music_style = event.getMainMusicStyle();
        if(event.hasMusicStyles())
        {
            // Null or empty style names are skipped; the set drops duplicates while keeping the
            // event's iteration order.
            for(String style : event.music_styles)
                if(!TextUtils.isEmpty(style)) e.music_styles.add(style);
        }

        e.has_live_stream = event.hasLiveStreams();
        return e;
    }

    /**
     * Returns null for a null product; only id, name and cover_photo are copied, so dates,
     * location and styles stay at their defaults.
     */
    public static EventHighlighted from(ProductV2 product)
    {
        if(product == null) return null;

        EventHighlighted e = new EventHighlighted();

        e.id = product.event_id;
        e.name = product.event_name;
        e.cover_photo = product.photo_url;
        return e;
    }

    public Calendar getStartDate()
    {
        return getDate(start, start_date);
    }

    private Calendar getEndDate()
    {
        return getDate(end, end_date);
    }

    /**
     * Returns the earlier of the end and start instants, or whichever one exists, as a clone
     * stored in min_date; with both missing it stays null and is recomputed next call. The stored
     * clone itself is returned, so a caller that mutates it changes later results. Equal times
     * take the end branch, which is the same instant.
     */
    public Calendar getMinDate()
    {
        if(min_date == null)
        {
            Calendar end   = getEndDate();
            Calendar start = getStartDate();

            if(end != null && start != null) min_date = (Calendar) (end.getTimeInMillis() > start.getTimeInMillis() ? start.clone() : end.clone());
            else if(end != null) min_date = (Calendar) end.clone();
            else if(start != null) min_date = (Calendar) start.clone();
        }

        return min_date;
    }

    /**
     * Mirror of getMinDate keeping the later instant; for example start 20:00 on the 5th and end
     * 02:00 on the 6th give 02:00 on the 6th even if the two strings were swapped in the data.
     */
    public Calendar getMaxDate()
    {
        if(max_date == null)
        {
            Calendar end   = getEndDate();
            Calendar start = getStartDate();

            if(end != null && start != null) max_date = (Calendar) (end.getTimeInMillis() > start.getTimeInMillis() ? end.clone() : start.clone());
            else if(end != null) max_date = (Calendar) end.clone();
            else if(start != null) max_date = (Calendar) start.clone();
        }

        return max_date;
    }

    public Calendar getStartDay()
    {
        return getDate(start_day, start_day_date);
    }

    private Calendar getEndDay()
    {
        return getDate(end_day, end_day_date);
    }

    /**
     * Same min logic as getMinDate, applied to the day-level start_day and end_day strings and
     * memoized in min_day_date.
     */
    public Calendar getMinDay()
    {
        if(min_day_date == null)
        {
            Calendar end   = getEndDay();
            Calendar start = getStartDay();

            if(end != null && start != null) min_day_date = (Calendar) (end.getTimeInMillis() > start.getTimeInMillis() ? start.clone() : end.clone());
            else if(end != null) min_day_date = (Calendar) end.clone();
            else if(start != null) min_day_date = (Calendar) start.clone();
        }

        return min_day_date;
    }

    /**
     * Same max logic as getMaxDate for the day-level strings, memoized in max_day_date.
     */
    public Calendar getMaxDay()
    {
        if(max_day_date == null)
        {
            Calendar end   = getEndDay();
            Calendar start = getStartDay();

            if(end != null && start != null) max_day_date = (Calendar) (end.getTimeInMillis() > start.getTimeInMillis() ? end.clone() : start.clone());
            else if(end != null) max_day_date = (Calendar) end.clone();
            else if(start != null) max_day_date = (Calendar) start.clone();
        }

        return max_day_date;
    }

    public boolean isPast()
    {
        Calendar maxDate = getMaxDate();

        if(maxDate == null) return true; // can't know, show it as past by default

        Calendar c = Calendar.getInstance();

        return c.after(maxDate);
    }

    public boolean isPastTomorrow()
    {
        Calendar maxDate = getMaxDate();

        if(maxDate == null) return true; // can't know, show it as past by default

        // Compares DateHelper.getEndOfDay of the current time rather than the current time itself,
        // so this can report past while isPast still reports false.
        Calendar c = DateHelper.getEndOfDay(Calendar.getInstance());

        return c.after(maxDate);
    }

    /**
     * Unknown dates make isPast true, so such items are never upcoming.
     */
    public boolean isUpcoming()
    {
        return !isPast();
    }

    public boolean isOngoing()
    {
        // Delegates to the inherited isNow with the memoized earliest and latest instants.
        return isNow(getMinDate(),getMaxDate());
    }

    public boolean isMultipleDays()
    {
        Calendar min = getMinDate();
        Calendar max = getMaxDate();

        if(min == null || max == null) return false;

        // Compares calendar fields, not elapsed time: 23:00 on one day to 01:00 the next counts as
        // multiple days, while 00:00 to 23:59 on one date does not.
        return min.get(Calendar.DAY_OF_MONTH) != max.get(Calendar.DAY_OF_MONTH) || min.get(Calendar.MONTH) != max.get(Calendar.MONTH) || min.get(Calendar.YEAR) != max.get(Calendar.YEAR);
    }

    public boolean isHighlighted()
    {
        // A non-empty type marks a highlighted item; items built by either from factory leave type
        // null and count as plain events.
        return !TextUtils.isEmpty(type);
    }

    public boolean isEvent()
    {
        return !isHighlighted();
    }

    public int getVisitorsCount()
    {
        return visitors_count == null ? 0 : visitors_count;
    }

    public int getFollowersCount()
    {
        return followers_count == null ? 0 : followers_count;
    }

    public String getFullAddress()
    {
        // Only a non-empty stored value short-circuits; otherwise the line is rebuilt from
        // getCityName and getVenueName.
        if(!TextUtils.isEmpty(full_address)) return full_address;

        String cityName  = getCityName();
        String venueName = getVenueName();

        // With both parts empty the stored value is returned as it is, null or empty, and nothing
        // new is stored.
        if(TextUtils.isEmpty(cityName) && TextUtils.isEmpty(venueName)) return full_address;
        // If the venue name already contains the city, the venue alone is used, for example venue
        // Arena Berlin with city Berlin gives Arena Berlin; otherwise Tools.join puts venue then
        // city with a comma separator. Either result is stored in full_address.
        return !TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(venueName) && venueName.contains(cityName) ? full_address = venueName : (full_address = Tools.join(", ", new String[]{venueName, cityName}));
    }

    public String getCalendarAddress()
    {
        // A non-empty display address from location wins, requested with getDisplayAddress(false);
        // otherwise the venue and city line from getFullAddress is used.
        String address = location != null ? location.getDisplayAddress(false) : null;

        return TextUtils.isEmpty(address) ? getFullAddress() : address;
    }

    // true if the win game is available or upcoming
    public boolean isWinGame()
    {
        return EventNew.isWinGame(game_status);
    }

    // upcoming win games
    public boolean isWinGameUpcoming()
    {
        return EventNew.isWinGameUpcoming(game_status);
    }

    /**
     * Same tests as isWinGame and isWinGameUpcoming, applied to exclusive_game_status instead.
     */
    public boolean isWinGameExclusive()
    {
        return EventNew.isWinGame(exclusive_game_status);
    }

    public boolean isWinGameExclusiveUpcoming()
    {
        return EventNew.isWinGameUpcoming(exclusive_game_status);
    }

    /**
     * Reads the location field: JSON null gives null, an object is bound normally, a bare
     * primitive becomes an AddressOrVenueName whose venue_name holds its text with _primitive set,
     * and an array gives null.
     */
    public static class AddressOrVenueNameTypeAdapter implements JsonDeserializer < AddressOrVenueName >
    {
        @Override
        public AddressOrVenueName deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException
        {
            if(json.isJsonNull()) return null;

            if(json.isJsonObject())
                return context.deserialize(json, AddressOrVenueName.class);

            if(json.isJsonPrimitive())
            {
                AddressOrVenueName a = new AddressOrVenueName();

                a.venue_name = json.getAsString();
                a._primitive = true;
                return a;
            }

            return null;
        }
    }

    @JsonAdapter(value = AddressOrVenueNameTypeAdapter.class)
    public AddressOrVenueName location;

    // may be string or json:
    public static class AddressOrVenueName extends Address implements Serializable
    {
        public String            venue_name;
        /**
         * Set only when the JSON value was a bare primitive, in which case venue_name is the only
         * filled field.
         */
        public boolean           _primitive;
    }

    /**
     * Memo slots read or filled by getMainCommonMusicStyleTranslated, the timetable day getters
     * and getStartEndString.
     */
    private String  main_common_music_style_translated = null;
    private Calendar        first_timetable_date = null;
    private Calendar        last_timetable_date = null;
    private String          start_end_string = null;

    public boolean hasMainMusicStyle()
    {
        return !TextUtils.isEmpty(main_music_style);
    }

    public String getMainMusicStyle()
    {
        return main_music_style;
    }

    /**
     * Chooses one translated style label: the translated main style if non-empty, else the first
     * style shared with userMusicStyles, else the first of all translated styles. A found label is
     * kept regardless of later c, lang or user style arguments until onUserMusicStylesChanged
     * clears it; when nothing is found null is returned and nothing is stored.
     */
    public String getMainCommonMusicStyleTranslated(VariablesResponse c, String lang, Set < String > userMusicStyles)
    {
        if(main_common_music_style_translated == null)
        {
            ArrayList < String > aux = new ArrayList <>();

            String stringAux = null;
            if(hasMainMusicStyle())
            {
                stringAux = getMusicStyleTranslated(c, getMainMusicStyle(), lang);
                if(!TextUtils.isEmpty(stringAux)) aux.add(stringAux);
            }

            if(aux.isEmpty() && userMusicStyles != null && !userMusicStyles.isEmpty()) aux = getMusicStylesTranslatedCommon(c, lang, userMusicStyles);

            if(aux == null || aux.isEmpty()) aux = getMusicStylesTranslated(c, lang);

            if(aux == null || aux.isEmpty()) return null;
            return main_common_music_style_translated = aux.get(0);
        }

        return main_common_music_style_translated;
    }

    /**
     * Needed when the user's styles change, since the stored label may have come from the
     * shared-style branch.
     */
    public void onUserMusicStylesChanged()
    {
        main_common_music_style_translated = null;
    }

    public ArrayList < String > getMusicStylesTranslated(VariablesResponse c, String lang)
    {
        return getMusicStylesTranslated(c, lang, music_styles);
    }

    public ArrayList < String > getMusicStylesTranslatedCommon(VariablesResponse c, String lang, Set < String > userMusicStyles)
    {
        return getMusicStylesTranslatedCommon(c, lang, music_styles, userMusicStyles);
    }

    public boolean hasMusicStyles()
    {
        return music_styles != null && !music_styles.isEmpty();
    }

    public String getCoverUrl()
    {
        // Picks cover.url when non-empty, then cover_photo, then photo; an empty value at either
        // of the first two steps falls through to the next.
        String path = cover_photo;

        if(cover != null && !TextUtils.isEmpty(cover.url)) path = cover.url;
        return TextUtils.isEmpty(path) ? photo : path;
    }

    public boolean hasTimetableDays()
    {
        return timetable_days != null && !timetable_days.isEmpty();
    }

    /**
     * Uses the list's first entry, so the result depends on timetable_days being in date order;
     * null when the list is null or empty.
     */
    public Calendar getFirstTimetableDay()
    {
        if(!hasTimetableDays()) return null;
        return getDate(timetable_days.get(0), first_timetable_date);
    }

    public Calendar getLastTimetableDay()
    {
        if(!hasTimetableDays()) return null;
        return getDate(timetable_days.get(timetable_days.size() - 1), last_timetable_date);
    }

    /**
     * Builds the label once: day-level min and max first, then first and last timetable days when
     * either day is missing, then the full min and max dates. A null label is not kept, so the
     * lookup runs again on the next call.
     */
    public String getStartEndString()
    {
        if(start_end_string == null)
        {
            Calendar min = getMinDay();
            Calendar max = getMaxDay();

            if((min == null || max == null) && hasTimetableDays())
            {
                min = getFirstTimetableDay();
                max = getLastTimetableDay();
            }

            if(min == null || max == null)
            {
                min = getMinDate();
                max = getMaxDate();
            }

            start_end_string = getStartEndDateRangeText(min, max);
        }

        return start_end_string;
    }

    /**
     * Formats with Android DateUtils.formatDateRange showing abbreviated weekday and month plus
     * date and year. The end is first passed through DateHelper.getEndOfDay; a null start or end
     * gives null.
     */
    public static String getStartEndDateRangeText(Calendar start, Calendar end)
    {
        if(start == null || end == null) return null;

        return DateUtils.formatDateRange(BaseApplication.getAppContext(), start.getTimeInMillis(), DateHelper.getEndOfDay(end).getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public boolean hasInfo()
    {
        // Needs both the loaded flag and a non-empty name.
        return _infoLoaded && !TextUtils.isEmpty(_infoName);
    }

    public int getInfoSize()
    {
        // Any _infoType other than 1 or 2, including the default 0, gives a size of 0.
        switch(_infoType)
        {
            case 1:
                return artists != null ? artists.size() : 0;
            case 2:
                return friends != null ? friends.size() : 0;
        }
        return 0;
    }
}
