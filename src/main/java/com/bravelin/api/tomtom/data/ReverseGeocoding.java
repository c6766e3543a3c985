/*
 * A reverse-geocoding result whose coordinates are parsed lazily from a comma-separated position
 * string.
 */
package com.bravelin.api.tomtom.data;

import android.text.TextUtils;

import timber.log.Timber;

public class ReverseGeocoding {

    public String position;

    public void ensureLonLat() {
        // Parsing is retried on every access until both values are set. For "4.9,52.3", lon
        // becomes 4.9 and lat becomes 52.3.
        if ((lon == null || lat == null) && !TextUtils.isEmpty(position)) {
            String[] s = position.split(",");
            if (s.length == 2) {
                try {
                    lon = Double.parseDouble(s[0]);
                    lat = Double.parseDouble(s[1]);
                } catch (Throwable e) {
                    // A bad number is only logged. If only the second part fails, lon keeps its
                    // parsed value and lat stays null.
                    Timber.d(e);
                }
            }
        }
    }

    public Double getLon() {
        ensureLonLat();
        return lon;
    }

    public Double getLat() {
        ensureLonLat();
        return lat;
    }

    private Double lon, lat;

    public Address address;

}
