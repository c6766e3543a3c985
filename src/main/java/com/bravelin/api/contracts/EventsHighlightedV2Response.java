/*
 * Paged list of highlighted events, with separate lists for highlighted objects and attending
 * events. A recommendations flag is included.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.EventHighlighted;

import java.util.ArrayList;

public class EventsHighlightedV2Response extends BaseResponsePagedList<EventHighlighted> {

    public boolean recommendations_available;
    public ArrayList<EventHighlighted> highlighted_objects = new ArrayList<>();
    public ArrayList<EventHighlighted> attending_events = new ArrayList<>();


    public boolean hasAttending() {
        return (attending_events != null) && !attending_events.isEmpty();
    }

}
