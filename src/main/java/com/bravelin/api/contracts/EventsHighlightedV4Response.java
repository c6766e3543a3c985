/*
 * Home-feed payload made of top-level event lists (highlighted, mine, recommended), sections built
 * from scrollable event lists and tiles, extra scrollable lists, and a server timestamp. The
 * nested ScrollableList, Tile and Section types each report -1 as their id when none was sent.
 * They also offer null-safe emptiness checks, which the outer getAllEvents walk relies on. Server
 * time is parsed lazily and cached alongside the moment this object was constructed, so
 * getServerTimeDifference can compare the two. clearServerTime resets that cache.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.HasId;
import com.bravelin.tools.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class EventsHighlightedV4Response extends BaseResponse {

    public static class ScrollableList implements HasId {

        public String title, subtitle;
        public Integer id;
        public ArrayList<EventHighlighted> events = new ArrayList<>();

        public boolean hasEvents() {
            return (events != null) && !events.isEmpty();
        }

        public boolean isEmpty() {
            return !hasEvents();
        }

        /**
         * True only when both title and subtitle are null or empty.
         */
        public boolean isHeaderEmpty() {
            return TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle);
        }

        @Override
        public int getId() {
            return (id == null) ? -1 : id;
        }

    }

    public static class Tile implements HasId {

        public String title, subtitle, cover_photo, key;
        public Integer id;
        public Boolean show_highlighted_objects;
        public int width, height;

        @Override
        public int getId() {
            return (id == null) ? -1 : id;
        }

    }

    /**
     * Named ArrayList subtype used for tile_lists. It has no members of its own.
     */
    public static class TileList extends ArrayList<Tile> {;}

    public static class Section implements HasId {

        public String title, subtitle;
        public Integer id;
        public ArrayList<ScrollableList> scrollable_lists = new ArrayList<>();
        public TileList tile_lists = new TileList();

        public boolean hasScrollableLists() {
            return (scrollable_lists != null) && !scrollable_lists.isEmpty();
        }

        public boolean hasTiles() {
            return (tile_lists != null) && !tile_lists.isEmpty();
        }

        /**
         * A section counts as empty only when it has neither scrollable lists nor tiles.
         */
        public boolean isEmpty() {
            return !hasScrollableLists()
                    && !hasTiles();
        }

        public boolean isHeaderEmpty() {
            return TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle);
        }

        @Override
        public int getId() {
            return (id == null) ? -1 : id;
        }

        /**
         * True only when the id is exactly 1. A missing id gives -1, and so false.
         */
        public boolean isWinGamesSection() {
            return (getId() == 1);
        }

    }

    public boolean recommendations_available;
    public ArrayList<EventHighlighted> highlighted_objects = new ArrayList<>(),
            my_events = new ArrayList<>(),
            recommended_events = new ArrayList<>();
    public Set<Integer> interested_event_ids = new HashSet<>();
    public ArrayList<Section> sections = new ArrayList<>();
    public ArrayList<ScrollableList> scrollable_lists = new ArrayList<>();
    public String server_time;

    /**
     * Cache for the parsed server_time, reused by getServerTime on later calls.
     */
    private Calendar server_time_calendar = null;
    public int server_time_difference = 0;

    /**
     * Captured in the constructor, so it records when this object was built. It is the reference
     * point passed to DateHelper.
     */
    private final Calendar create;


    public EventsHighlightedV4Response() {
        super();
        create = Calendar.getInstance();
    }

    public boolean hasHighlightedObjects() {
        return (highlighted_objects != null) && !highlighted_objects.isEmpty();
    }

    public boolean hasAttending() {
        return (my_events != null) && !my_events.isEmpty();
    }

    public boolean hasRecommended() {
        return (recommended_events != null) && !recommended_events.isEmpty();
    }

    public boolean hasSections() {
        return (sections != null) && !sections.isEmpty();
    }

    public boolean hasScrollableLists() {
        return (scrollable_lists != null) && !scrollable_lists.isEmpty();
    }

    public Calendar getServerTime() {
        // Reparses through the inherited getDate on every call, passing the previous calendar as
        // the second argument.
        server_time_calendar = getDate(server_time, server_time_calendar);
        return server_time_calendar;
    }

    public int getServerTimeDifference() {
        // Only a positive difference short-circuits. A computed -5 is stored, but the next call
        // still recomputes it, because the guard needs a value above 0.
        return (server_time_difference > 0) ? server_time_difference : (server_time_difference = DateHelper.getServerDifference(getServerTime(), create));
    }

    /**
     * Resets all three fields, so the next getServerTime and getServerTimeDifference start from
     * scratch.
     */
    public void clearServerTime() {
        server_time = null;
        server_time_calendar = null;
        server_time_difference = 0;
    }

    /**
     * Appends to result without clearing it, so result must be non-null. Adds every non-null event
     * with a non-null id, in this order: my_events, recommended_events, top-level scrollable
     * lists, then each section's scrollable lists. Nothing is deduplicated, so an event in both
     * my_events and a section list is added twice. highlighted_objects and tiles are never
     * collected.
     */
    public void getAllEvents(ArrayList<EventHighlighted> result) {
        if (my_events != null) {
            for (EventHighlighted item : my_events) {
                if ((item != null) && (item.id != null))
                    result.add(item);
            }
        }
        if (hasRecommended()) {
            for (EventHighlighted item : recommended_events) {
                if ((item != null) && (item.id != null))
                    result.add(item);
            }
        }
        if (hasScrollableLists()) {
            for (ScrollableList list : scrollable_lists) {
                if ((list != null) && list.hasEvents()) {
                    for (EventHighlighted item : list.events) {
                        if ((item != null) && (item.id != null))
                            result.add(item);
                    }
                }
            }
        }
        if (hasSections()) {
            for (Section section : sections) {
                if ((section != null) && section.hasScrollableLists()) {
                    for (ScrollableList list : section.scrollable_lists) {
                        if ((list != null) && list.hasEvents()) {
                            for (EventHighlighted item : list.events) {
                                if ((item != null) && (item.id != null))
                                    result.add(item);
                            }
                        }
                    }
                }
            }
        }
    }

}
