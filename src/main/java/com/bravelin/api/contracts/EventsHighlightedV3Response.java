/*
 * Home feed split into my events, recommended events, highlighted objects and curated tab lists.
 * Every has check treats a null list the same as an empty one.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.TabDefinition;

import java.util.ArrayList;

public class EventsHighlightedV3Response extends BaseResponse {

    public boolean recommendations_available;
    public ArrayList<EventHighlighted> my_events = new ArrayList<>(),
            recommended_events = new ArrayList<>(),
            highlighted_objects = new ArrayList<>();
    public ArrayList<TabDefinition> curated_lists = new ArrayList<>();


    public boolean hasHighlightedObjects() {
        return (highlighted_objects != null) && !highlighted_objects.isEmpty();
    }

    /**
     * Attending means my_events here. This checks that list, not a separate attending field.
     */
    public boolean hasAttending() {
        return (my_events != null) && !my_events.isEmpty();
    }

    public boolean hasRecommended() {
        return (recommended_events != null) && !recommended_events.isEmpty();
    }

    public boolean hasCurated() {
        return (curated_lists != null) && !curated_lists.isEmpty();
    }

}
