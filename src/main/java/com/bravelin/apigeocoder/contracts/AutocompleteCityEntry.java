/*
 * One city suggestion from the geocoder autocomplete, with coordinates and a country code that can
 * be shown as a localized country name or turned into a Location.
 */
package com.bravelin.apigeocoder.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.Location;

import java.util.Locale;

import timber.log.Timber;

public class AutocompleteCityEntry {
    public Double lat;
    public Double lon;
    public String city;
    public String country;
    public String province;

    public String getCountryTranslation() {
        return getCountryTranslation(this.country);
    }

    public static String getCountryTranslation(String countryCode) {
        // Null or empty codes come back unchanged; if Locale throws, the error is logged and the
        // raw code is returned.
        if (TextUtils.isEmpty(countryCode))
            return countryCode;

        try {
            return new Locale("", countryCode).getDisplayCountry();
        } catch (Throwable t) {
            Timber.e(t);
        }

        return countryCode;
    }

    private Location _location;
    public Location getLocation() {
        // Built once and cached, so lat or lon set after the first call never reach the returned
        // Location.
        if (_location == null) {
            _location = new Location();
            _location.lon = this.lon;
            _location.lat = this.lat;
        }
        return _location;
    }
}
