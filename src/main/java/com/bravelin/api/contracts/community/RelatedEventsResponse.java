/*
 * Paged list of highlighted events, split by each event's isUpcoming into upcoming and past
 * collections.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.EventHighlighted;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class RelatedEventsResponse
        extends BaseResponsePagedList<EventHighlighted>
        implements Serializable {

    /**
     * Builds a new list in result order, keeping non-null events whose isUpcoming equals the
     * argument; an empty response gives an empty list.
     */
    private Collection<EventHighlighted> filter(boolean upcoming) {

        ArrayList<EventHighlighted> all = new ArrayList<>();

        if (!isEmpty()) {
            for (EventHighlighted i : results)  {
                if (i == null || i.isUpcoming() != upcoming)
                    continue;

                all.add(i);
            }
        }

        return all;
    }

    public Collection<EventHighlighted> getUpcoming() {
        return filter(true);
    }

    public Collection<EventHighlighted> getPast() {
        return filter(false);
    }
}
