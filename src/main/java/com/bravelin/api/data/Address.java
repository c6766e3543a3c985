/*
 * Postal address with optional coordinates. Display strings are built on first use and cached in
 * private fields. Coordinates may arrive as latitude/longitude or as lat/lon, and the getters
 * prefer the longer names.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.tools.Tools;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Address implements Serializable {

	private static final long serialVersionUID = 5765026312308992294L;
	
	public String street;
	public String zip_code;
	public String city;
	public String country;

	private String display_address;
	/**
	 * The layout is street, then "zip city, country", joined by a newline or ", ". After the first
	 * non-empty result is cached, a later call with a different newline_mode still returns the
	 * first format.
	 */
	public String getDisplayAddress(boolean newline_mode) {
		if(TextUtils.isEmpty(display_address)) {
			display_address = Tools.join(newline_mode ? Tools.getNewLine() : ", ", new String[] { street, Tools.join(", ", new String[] { Tools.join(" ", new String[] { zip_code, city }), country }) });
		}
		return display_address;
	}
	
	private String display_street_city;
	/**
	 * Joins street and city with a space and caches the result the same way as the display
	 * address.
	 */
	public String getStreetCity() {
		if(TextUtils.isEmpty(display_street_city)) {
			display_street_city = Tools.join(" ", new String[] { street, city });
		}
		return display_street_city;
	}

	public Double latitude;

    public Double lat;

	public Double getLatitude() {
        // Falls back to lat when latitude is null; if both are null the result is null.
        return latitude != null ? latitude : lat;
    }


    public Double longitude;

    public Double lon;

    public Double getLongitude() {
        return longitude != null ? longitude : lon;
    }

    public boolean hasLocation() {
        return getLatitude() != null && getLongitude() != null;
    }

    /**
     * Returns null unless both coordinates resolve, which keeps a null Double from being unboxed
     * in the LatLng constructor.
     */
    public LatLng getLocation() {
        if(!hasLocation())
            return null;
        return new LatLng(getLatitude(), getLongitude());
    }
}
