/*
 * Location-sharing person record that adds coordinates, an update time in seconds, a ghost flag
 * and a photo to PersonBase, and uses profile_id as its id. getUpdatedAt builds a Calendar from
 * the update time the first time it is read. setUpdatedAt clamps a future value to now and drops
 * the stored Calendar so the next read rebuilds it.
 */
package com.bravelin.api.data.map;

import android.text.TextUtils;

import com.bravelin.api.data.PersonBase;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

public class Friend extends PersonBase {
    public double latitude;
    public double longitude;
    public long updated_at;
    public int profile_id;
    public boolean ghost_mode;

    /**
     * Built from updated_at on first read; assigning updated_at directly leaves this value stale
     * until setUpdatedAt is called.
     */
    private Calendar updatedAtCalendar = null;
    public String profile_photo;

    /**
     * Marked transient, so neither Gson nor Java serialisation carries it.
     */
    public transient int lastColor;

    public Calendar getUpdatedAt() {
        if (updatedAtCalendar == null) {
            updatedAtCalendar = Calendar.getInstance();
            // updated_at holds seconds, so 1_000 becomes 1_000_000 milliseconds.
            updatedAtCalendar.setTimeInMillis(updated_at * 1000);
        }
        return updatedAtCalendar;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public int getId() {
        return profile_id;
    }

    public void setUpdatedAt(long value) {
        updated_at = value;
        fixUpdatedAt();
        updatedAtCalendar = null;
    }

    public void fixUpdatedAt() {
        // Converts the current time to whole seconds so it can be compared with updated_at; a
        // value of now+60 is cut back to now.
        long nowInSecond =  (Calendar.getInstance().getTimeInMillis() / 1000);
        if (nowInSecond < updated_at) {
            updated_at = nowInSecond;
        }
    }

    public boolean isGhostMode() {
        // Exact (0, 0) coordinates count as hidden whatever ghost_mode says.
        if (latitude == 0d && longitude == 0d) {
            return true;
        }
        return ghost_mode;
    }

    @Override
    public String getThumbnail() {
        // Falls back to PersonBase's thumbnail when profile_photo is null or empty.
        if (TextUtils.isEmpty(profile_photo)) {
            return super.getThumbnail();
        }
        return profile_photo;
    }
}
