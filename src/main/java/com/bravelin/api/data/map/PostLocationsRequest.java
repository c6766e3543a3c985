/*
 * Batch upload body made of a token, a ghost flag, a timestamp and a list of points. Each point is
 * copied from a TrackEntity with its own ghost flag and a timestamp equal to the entity's date
 * divided by 1000.
 */
package com.bravelin.api.data.map;

import com.bravelin.api.data.Event;
import com.bravelin.tracker.db.data.TrackEntity;

import java.util.ArrayList;
import java.util.List;

public class PostLocationsRequest extends BaseAuthContract {
    public static class LocationWithTimestamp extends Event.EventMapDay.Location2 {
        public long timestamp;

        public LocationWithTimestamp() {

        }

        public LocationWithTimestamp(TrackEntity location) {
            this.latitude = location.lat;
            this.longitude = location.lon;
            // Integer division truncates, so a date of 12_345 gives 12.
            this.timestamp = location.date / 1000;
            this.ghost_mode = location.ghost_mode;
        }

        public boolean ghost_mode;
    }

    public boolean ghost_mode;
    public ArrayList<LocationWithTimestamp> locations = new ArrayList<>();

    /**
     * Appends to the existing list without clearing it, so repeated calls accumulate entries,
     * including duplicates.
     */
    public void setLocations(List<TrackEntity> locations) {
        for (TrackEntity location : locations) {
            this.locations.add(new LocationWithTimestamp(location));
        }
    }

    public long timestamp;
}
