/*
 * Plain getters and setters; latitude and longitude are boxed Doubles, so an implementation can
 * report them as null when unknown.
 */
package com.bravelin.tools;

/**
 * A place with coordinates, country code, country name and city, as LocationHelper fills it.
 */
public interface ILocation {
    Double getLat();

    void setLat(Double lat);

    Double getLon();

    void setLon(Double lon);

    String getCountry();

    void setCountry(String country);

    String getCountry_name();

    void setCountry_name(String country_name);

    String getCity();

    void setCity(String city);
}
