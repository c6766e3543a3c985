/*
 * Holds one event list entry bound from JSON, turning raw start and end strings on demand into
 * Calendars whose earlier and later instants are memoized and then drive the past, ongoing,
 * upcoming, multiple-day and startsAfter checks. It also builds an address line from location and
 * address, reads null Boolean and Integer fields as false or 0, and owns the static game status
 * tests that EventHighlighted reuses. Music style translation passes this item's music_styles to
 * inherited helpers.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class EventNew extends BaseResponse implements Serializable, HasId
{
    private static final long serialVersionUID = 8653392933211154818L;

    public EventNew()
    {
    }

    @Override
    public int getId()
    {
        // Unlike EventHighlighted.getId, a null id is reported as -1 without being written back.
        return id == null ? -1 : id;
    }

    public Integer id;
    public boolean isDateHeader;
    public String name;
    public String city;
    public String location;
    public String venue_name;
    public String address;

    public String  thumbnail;
    public String  start;
    public String  end;
    public Boolean is_highlighted;
    public Boolean is_followed;
    /**
     * An unordered set, unlike the insertion-ordered set in EventHighlighted.
     */
    public Set < String > music_styles = new HashSet <>();

    public Integer         visitors_count;
    public Integer         followers_count;
    public String          game_status;
    public String          exclusive_game_status;
    public Double          distance;

    private Calendar        start_date = null;
    private Calendar        end_date = null;
    private Calendar        min_date = null;
    private Calendar        max_date = null;
    private String full_address = null;

    public Calendar getStartDate() {
        return getDate(start, start_date);
    }

    private Calendar getEndDate() {
        return getDate(end, end_date);
    }

    /**
     * Earlier of end and start as a memoized clone, or whichever exists; stays null and is retried
     * while both are missing, and the stored clone itself is returned.
     */
    public Calendar getMinDate() {
        if(min_date == null) {
            Calendar end   = getEndDate();
            Calendar start = getStartDate();

            if(end != null && start != null)
                min_date = (Calendar) (end.getTimeInMillis() > start.getTimeInMillis() ? start.clone() : end.clone());
            else if(end != null)
                min_date = (Calendar) end.clone();
            else if(start != null)
                min_date = (Calendar) start.clone();
        }

        return min_date;
    }

    /**
     * Later of end and start, memoized the same way as getMinDate.
     */
    public Calendar getMaxDate() {
        if(max_date == null) {
            Calendar end   = getEndDate();
            Calendar start = getStartDate();

            if(end != null && start != null)
                max_date = (Calendar) (end.getTimeInMillis() > start.getTimeInMillis() ? end.clone() : start.clone());
            else if(end != null)
                max_date = (Calendar) end.clone();
            else if(start != null)
                max_date = (Calendar) start.clone();
        }

        return max_date;
    }

    public boolean isPast() {
        Calendar maxDate = getMaxDate();
        if(maxDate == null) return true; // can't know, show it as past by default

        Calendar c = Calendar.getInstance();
        return c.after(maxDate);
    }

    /**
     * Strictly between the two instants: exactly at the start or end time gives false, and missing
     * dates give false here while isPast reports true for them.
     */
    public boolean isOngoing() {
        Calendar maxDate = getMaxDate();
        if(maxDate == null) return false;
        Calendar minDate = getMinDate();
        if(minDate == null) return false;
        Calendar c = Calendar.getInstance();
        return c.after(minDate) && c.before(maxDate);
    }

    public boolean isUpcoming() {
        return !isPast();
    }

    public boolean isMultipleDays() {
        Calendar min = getMinDate();
        Calendar max = getMaxDate();

        if(min == null || max == null) return false;

        // Day, month and year fields are compared, so 23:00 to 01:00 the next day counts as
        // multiple days.
        return min.get(Calendar.DAY_OF_MONTH) != max.get(Calendar.DAY_OF_MONTH)
                || min.get(Calendar.MONTH) != max.get(Calendar.MONTH)
                || min.get(Calendar.YEAR) != max.get(Calendar.YEAR);
    }

    public boolean isFollowed() {
        return is_followed != null && is_followed;
    }

    public boolean isHighlighted() {
        return is_highlighted != null && is_highlighted;
    }

    public int getVisitorsCount() {
        return visitors_count == null ? 0 : visitors_count;
    }

    public int getFollowersCount() {
        return followers_count == null ? 0 : followers_count;
    }

    public String getFullAddress() {
        // Only a non-empty stored value short-circuits; with location and address both empty the
        // stored value is returned unchanged.
        if(!TextUtils.isEmpty(full_address)) return full_address;

        if(TextUtils.isEmpty(address) && TextUtils.isEmpty(location)) return full_address;
        // Location plays the venue part and address the city part: location Club X Paris with
        // address Paris gives the location alone, otherwise Tools.join puts location then address
        // with a comma separator, and the result is stored.
        return !TextUtils.isEmpty(address) && !TextUtils.isEmpty(location) && location.contains(address) ? full_address = location : (full_address = Tools.join(", ", new String[]{location, address}));
    }

    private static final String GAME_STATUS_AVAIABLE     = "available";
    private static final String GAME_STATUS_NOT_AVAIABLE = "not_available";
    private static final String GAME_STATUS_UPCOMING     = "upcoming";

    /**
     * Both the available and upcoming statuses count as a win game; any other value, including
     * null, gives false, since TextUtils.equals accepts null.
     */
    public static boolean isWinGame(String gameStatus)
    {
        return TextUtils.equals(gameStatus, GAME_STATUS_AVAIABLE) || TextUtils.equals(gameStatus, GAME_STATUS_UPCOMING);
    }
    public static boolean isWinGameUpcoming(String gameStatus)
    {
        return TextUtils.equals(gameStatus, GAME_STATUS_UPCOMING);
    }

    public boolean isWinGame() { return isWinGame(game_status); }
    public boolean isWinGameUpcoming() { return isWinGameUpcoming(game_status); }
    /**
     * The exclusive variants apply the same tests to exclusive_game_status.
     */
    public boolean isWinGameExclusive() { return isWinGame(exclusive_game_status); }
    public boolean isWinGameExclusiveUpcoming() { return isWinGameUpcoming(exclusive_game_status); }

    public ArrayList < String > getMusicStylesTranslatedCommon(VariablesResponse c, String lang, Set < String > userMusicStyles)
    {
        return getMusicStylesTranslatedCommon(c, lang, music_styles, userMusicStyles);
    }

    public ArrayList < String > getMusicStylesTranslatedUncommon(VariablesResponse c, String lang, Set < String > userMusicStyles)
    {
        // Passes this item's styles to the inherited helper along with the user's styles.
        return getMusicStylesTranslatedUncommon(c, lang, music_styles, userMusicStyles);
    }

    public boolean hasMusicStyles()
    {
        return music_styles != null && !music_styles.isEmpty();
    }

    public boolean startsAfter(Calendar before)
    {
        // True only when the earliest known instant is strictly after before; a null argument, no
        // dates or an equal time give false.
        if(before == null) return false;

        Calendar min = getMinDate();
        if(min == null) return false;

        return min.getTimeInMillis() > before.getTimeInMillis();
    }
}
