/*
 * ORMLite row for the "track" table. from builds a row from an Android Location. toLocation
 * rebuilds a Location with only coordinates and time, and distanceTo measures between two rows. ID
 * and DATE name the columns so that queries refer to them by constant.
 */
package com.bravelin.tracker.db.data;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One location fix waiting to be reported: coordinates, the time of the fix in milliseconds and
 * whether ghost mode was on.
 */
@DatabaseTable(tableName = "track")
public class TrackEntity extends BaseEntity {

    public static final String ID = "id";
    public static final String DATE = "date";

    @DatabaseField(generatedId = true, columnName = ID)
    public long id;
    @DatabaseField
    public double lat;
    @DatabaseField
    public double lon;
    /**
     * Indexed because the report queries order by this column.
     */
    @DatabaseField(columnName = DATE, index = true)
    public long date;
    @DatabaseField
    public boolean ghost_mode;

    /**
     * ORMLite needs this no-argument constructor to build rows it reads.
     */
    public TrackEntity() {
    }

    /**
     * Null for a null location.
     */
    public static TrackEntity from(Location location, boolean ghostMode) {
        if (location == null) {
            return null;
        }
        TrackEntity entity = new TrackEntity();
        entity.lat = location.getLatitude();
        entity.lon = location.getLongitude();
        entity.date = location.getTime();
        entity.ghost_mode = ghostMode;
        return entity;
    }

    public Location toLocation() {
        // The provider is the class name. ghost_mode is not carried into the Location.
        Location location = new Location(TrackEntity.class.getSimpleName());
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(date);
        return location;
    }

    /**
     * Distance in metres.
     */
    public float distanceTo(TrackEntity other) {
        float[] results = new float[1];
        // distanceBetween writes its result into results[0].
        Location.distanceBetween(lat, lon, other.lat, other.lon, results);
        return results[0];
    }
}
