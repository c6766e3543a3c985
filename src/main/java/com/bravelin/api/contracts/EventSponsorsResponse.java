/*
 * Wraps a paged list of event sponsors and adds two filtered views of it. Each view returns a new
 * list of the non-null sponsors whose EventSponsor check passes. The list is empty when results is
 * null.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.EventSponsor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class EventSponsorsResponse extends BaseResponsePagedList<EventSponsor> implements Serializable {

    /**
     * Keeps the order of results. Only sponsors whose isValidMain returns true are kept.
     */
    public Collection<EventSponsor> getValidMain() {
        ArrayList<EventSponsor> result = new ArrayList<>();
        if (results != null) {
            for (EventSponsor sponsor : results) {
                if (sponsor != null && sponsor.isValidMain())
                    result.add(sponsor);
            }
        }
        return result;
    }

    /**
     * Works like getValidMain, but keeps only sponsors whose isValidList returns true.
     */
    public Collection<EventSponsor> getValidList() {
        ArrayList<EventSponsor> result = new ArrayList<>();
        if (results != null) {
            for (EventSponsor sponsor : results) {
                if (sponsor != null && sponsor.isValidList())
                    result.add(sponsor);
            }
        }
        return result;
    }

}
