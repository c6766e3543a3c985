/*
 * Sectioned home-feed payload. results holds Sections, each a keyed list of events with
 * presentation flags, next to a highlighted_objects strip and a server timestamp. A Section is
 * identified by its key through getUuid and can be filled step by step with addAll. Shuffling
 * works per section: the response-level ensureShuffled hands one Random to every section. Each
 * section stores a nonzero seed, so repeated calls keep its order unless a reshuffle is requested.
 * The highlighted-object lookups return null, rather than failing, when the list is missing or the
 * position lies past its end.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.HasUuid;
import com.bravelin.tools.DateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class EventsHighlightedV5Response extends BaseResponse implements Serializable {

    public static class Section implements Serializable, HasUuid {

        public String name, short_name, subtitle, key;
        public Boolean lazy, show_highlighted_objects;
        public ArrayList<EventHighlighted> events = new ArrayList<>();

        public boolean isLazy() {
            return (lazy != null) && lazy;
        }

        public boolean showHighlightedObjects() {
            return (show_highlighted_objects != null) && show_highlighted_objects;
        }

        public boolean hasEvents() {
            return (events != null) && !events.isEmpty();
        }

        /**
         * The key doubles as the identifier, so a section without a key has a null uuid.
         */
        @Override
        public String getUuid() {
            return key;
        }

        /**
         * A null items list is ignored. A null events list is created first, so incoming items are
         * not dropped.
         */
        public void addAll(ArrayList<EventHighlighted> items) {
            if (items != null) {
                if (events == null)
                    events = new ArrayList<>();
                events.addAll(items);
            }
        }

        /**
         * This accessor and the three below it always return null here.
         */
        public String getEmptyTitle() {
            return null;
        }

        public String getEmptySubtitle() {
            return null;
        }

        public String getSeeAllTitle() {
            return null;
        }

        public String getSeeAllSubtitle() {
            return null;
        }

        /**
         * Exact, case-sensitive match on the key "wingames". A null key gives false.
         */
        public boolean isPresentationAlternate() {
            return TextUtils.equals("wingames", key);
        }

        public boolean isEmpty() {
            return (events == null) || events.isEmpty();
        }

        public boolean isShuffle() {
            return (shuffle != null) && shuffle;
        }

        public void ensureShuffled(boolean reshuffle) {
            ensureShuffled(reshuffle, new Random());
        }

        /**
         * Runs only for a non-empty section flagged shuffle, and only when reshuffle is requested
         * or no seed is stored yet. Because 0 means unset, up to three draws are tried, with 1 as
         * the final fallback, which guarantees a nonzero seed. A second call with reshuffle false
         * then leaves events untouched.
         */
        public void ensureShuffled(boolean reshuffle, Random random) {
            if (!isEmpty() && isShuffle() && (reshuffle || (_seed == SeedUnset))) {
                _seed = random.nextLong();
                if (_seed == SeedUnset)
                    _seed = random.nextLong();
                if (_seed == SeedUnset)
                    _seed = random.nextLong();
                if (_seed == SeedUnset)
                    _seed = 1L;
                events = shuffleBySeed(events, _seed);
            }
        }

        public Boolean shuffle;
        private static final long SeedUnset = 0L;
        public long _seed = SeedUnset;
        public boolean _first, _last;

    }

    public ArrayList<Section> results = new ArrayList<>();
    public ArrayList<EventHighlighted> highlighted_objects = new ArrayList<>();
    public String server_time;

    /**
     * Cache for the parsed server_time. clearServerTime drops it.
     */
    private Calendar server_time_calendar = null;
    public int server_time_difference = 0;

    /**
     * Set once in the constructor. It is the creation moment that server time is measured against.
     */
    private final Calendar create;


    public EventsHighlightedV5Response() {
        super();
        create = Calendar.getInstance();
    }

    public boolean hasResults() {
        return (results != null) && !results.isEmpty();
    }

    public Calendar getServerTime() {
        server_time_calendar = getDate(server_time, server_time_calendar);
        return server_time_calendar;
    }

    /**
     * Only a positive difference is reused. Zero or negative results are recomputed on every call.
     */
    public int getServerTimeDifference() {
        return (server_time_difference > 0) ? server_time_difference : (server_time_difference = DateHelper.getServerDifference(getServerTime(), create));
    }

    public void clearServerTime() {
        server_time = null;
        server_time_calendar = null;
        server_time_difference = 0;
    }

    public void ensureShuffled(boolean reshuffle) {
        ensureShuffled(reshuffle, new Random());
    }

    /**
     * Passes one Random to all sections. Each section decides for itself whether to shuffle.
     */
    public void ensureShuffled(boolean reshuffle, Random random) {
        if (hasResults()) {
            for (Section item : results)
                item.ensureShuffled(reshuffle, random);
        }
    }

    public boolean hasHighlightedObjects() {
        return (highlighted_objects != null) && !highlighted_objects.isEmpty();
    }

    /**
     * Returns null when the list is absent or index is at or past its size, for example index 3 on
     * a list of 3.
     */
    public EventHighlighted getHighlightedObjectAt(int index) {
        EventHighlighted result = null;
        if (highlighted_objects != null) {
            int count = highlighted_objects.size();
            if ((count != 0) && (count > index))
                result = highlighted_objects.get(index);
        }
        return result;
    }

    /**
     * Scans from startIndex, raised to 0 if negative, to the end of the list. Returns the first
     * non-null item whose isOngoing is true, or null if none is. With startIndex -2 the scan
     * begins at 0.
     */
    public EventHighlighted getOngoingHighlightedObjectAt(int startIndex) {
        EventHighlighted result = null;
        if (highlighted_objects != null) {
            int count = highlighted_objects.size();
            if ((count != 0) && (count > startIndex)) {
                for (int i = (startIndex >= 0) ? startIndex : 0; i < count; ++i) {
                    EventHighlighted highlighted = highlighted_objects.get(i);
                    if ((highlighted != null) && highlighted.isOngoing()) {
                        result = highlighted;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts just past the given item's position. A null item, or one not in the list (indexOf
     * gives -1), both give start 0, so the whole list is searched. Passing the last item gives a
     * start equal to the size, which returns null.
     */
    public EventHighlighted getOngoingHighlightedObjectAfter(EventHighlighted item) {
        EventHighlighted result = null;
        if (highlighted_objects != null) {
            int startIndex = (item != null) ? (highlighted_objects.indexOf(item) + 1) : 0;
            result = getOngoingHighlightedObjectAt(startIndex);
        }
        return result;
    }

}
