/*
 * Holds a latitude/longitude pair with country and city and implements ILocation through plain
 * getters and setters over public fields, which is what lets it be written to and read from JSON
 * and Java serialization.
 */
package com.bravelin.tools;

import java.io.Serializable;
import java.util.Locale;

/**
 * A plain ILocation, cached by LocationHelper as JSON.
 */
public class LocationBase implements ILocation, Serializable {
    /**
     * Boxed, so a missing coordinate stays null instead of 0.
     */
    public Double lat;
    public Double lon;
    public String country;
    public String country_name;
    public String city;

    @Override
    public Double getLat() {
        return lat;
    }

    @Override
    public void setLat(Double lat) {
        this.lat = lat;
    }

    @Override
    public Double getLon() {
        return lon;
    }

    @Override
    public void setLon(Double lon) {
        this.lon = lon;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String getCountry_name() {
        return country_name;
    }

    @Override
    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Both set and within range; 0,0 counts as no position.
     */
    public boolean isValidLonLat() {
        // For example lat 52.37, lon 4.89 passes; lat 95 fails the range check; lat 0, lon 0 fails
        // even though both are in range.
        return lat != null && lon != null
                && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180
                && !(lat == 0 && lon == 0);
    }

    /**
     * "lat,lon", or null without both.
     */
    public String toLatLongString() {
        if (lat == null || lon == null) return null;
        // Locale.US keeps a dot as decimal separator on every device, and %f gives six decimals,
        // e.g. "52.370000,4.890000".
        return String.format(Locale.US, "%f,%f", lat, lon);
    }

    @Override
    public String toString() {
        return "LocationBase{" + toLatLongString() + ", " + city + ", " + country + "}";
    }
}
