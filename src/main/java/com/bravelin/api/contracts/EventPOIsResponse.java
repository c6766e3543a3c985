/*
 * Holds an event's points of interest and filters them. On its first call, getKnown builds a list
 * of the entries whose type is in EventPOI.Types.Known and caches it in _known, so later changes
 * to data are not seen. isEmpty relies on that list, so a reply holding only unknown types counts
 * as empty.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventPOI;

import java.util.ArrayList;
import java.util.Calendar;

public class EventPOIsResponse {
    private ArrayList<EventPOI> _known;

    public ArrayList<EventPOI> data = new ArrayList<>();

    public boolean isEmpty() {
        return getKnown().isEmpty();
    }

    /**
     * Returns the first POI in list order that has a non-empty matching type and passes both
     * visibility checks for startDate and the selected day, or null if none does.
     */
    public static EventPOI getFirstOfType(ArrayList<EventPOI> pois, String type, Calendar startDate, Event.EventMapDay selectedDay) {
        if (pois == null) return null;
        if (pois.isEmpty()) return null;

        for (EventPOI poi : pois) {
            if (poi == null) continue;
            if (TextUtils.isEmpty(poi.type)) continue;
            if (!poi.isType(type)) continue;
            if (!poi.isVisibleByDate(startDate)) continue;
            if (!poi.isVisibleByDay(selectedDay, startDate)) continue;

            return poi;
        }

        return null;
    }

    /**
     * Lazily collects the POIs of known types.
     */
    public ArrayList<EventPOI> getKnown() {
        // The cache is assigned before the empty check, so an empty data also stays cached as an
        // empty list.
        if (_known == null) {
            _known = new ArrayList<EventPOI>();

            if (data == null || data.isEmpty()) return _known;

            for (EventPOI poi : data) {
                if (poi == null) continue;
                if (TextUtils.isEmpty(poi.type)) continue;
                if (!EventPOI.Types.Known.contains(poi.type)) continue;

                _known.add(poi);
            }
        }

        return _known;
    }
}
