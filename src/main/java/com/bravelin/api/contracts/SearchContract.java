/*
 * Search filters sent to the server: type, page, name, age range, gender, dates and a location
 * with a distance. The has checks report which filters are set, and getDefault gives the starting
 * values.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import java.io.Serializable;

public class SearchContract extends BaseContract implements Serializable {
    /**
     * Fixed so that serialized searches stay readable across builds.
     */
    private static final long serialVersionUID = -5416500837546927008L;
    public String type;

    public int page;

    public String name;
    public Integer age_min;
    public Integer age_max;
    public Integer gender;

    public String start;
    public String end;

    // Near me.
    public Double lat;
    public Double lon;
    public Float distance;

    public String address;

    /**
     * Same as hasLocation: a search counts as near when both coordinates are present.
     */
    public boolean isNear() {
        return hasLocation();
    }

    public boolean hasLocation() {
        return lat != null && lon != null;
    }

    public boolean hasDistance() {
        return distance != null;
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(name);
    }

    public boolean hasAgeMin() {
        return age_min != null;
    }

    public boolean hasAgeMax() {
        return age_max != null;
    }

    /**
     * Default search covers ages 16 to 50, both genders and a distance of 50, with no location, so
     * isNear() is false until coordinates are set.
     */
    public static SearchContract getDefault() {
        SearchContract result = new SearchContract();
        result.age_min = 16;
        result.age_max = 50;
        result.gender = NewVenueVisitorsRequest.GENDER_BOTH;
        result.distance = 50f;
        return result;
    }
}
