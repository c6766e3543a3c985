/*
 * Curated event list with its events, optional highlighted objects and header text. Each accessor
 * is null-safe: a missing flag reads as false, and a missing id reads as -1. Through HasId, this
 * response can be handled like any other id-bearing item.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.HasId;

import java.util.ArrayList;

public class EventsCuratedV4Response extends BaseResponse implements HasId {

    public ArrayList<EventHighlighted> events = new ArrayList<>();
    public ArrayList<EventHighlighted> highlighted_objects = new ArrayList<>();
    public Boolean show_highlighted_objects;
    public Integer page;
    public Integer id;
    public String key, title, subtitle;


    public boolean hasEvents() {
        return (events != null) && !events.isEmpty();
    }

    public boolean hasHighlightedObjects() {
        return (highlighted_objects != null) && !highlighted_objects.isEmpty();
    }

    /**
     * A null flag counts as false, so highlighted objects stay hidden unless the server sends
     * true.
     */
    public boolean shouldShowHighlightedObjects() {
        return (show_highlighted_objects != null) && show_highlighted_objects;
    }

    @Override
    public int getId() {
        return (id == null) ? -1 : id;
    }

}
