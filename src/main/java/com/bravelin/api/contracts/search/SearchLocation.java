/*
 * A serialisable holder for one place; the public fields and the getters and setters reach the
 * same values, so both ways of access always agree.
 */
package com.bravelin.api.contracts.search;

import java.io.Serializable;

/**
 * Location part of a search filter or result: coordinates, city and country.
 */
public class SearchLocation implements Serializable {

  /**
   * A boxed Double, so lat and lon can be null when a filter or result carries no coordinates.
   */
  public Double lat;
  public Double lon;
  public String city;
  public String country;
  public String country_name;

  public Double getLat() {
    return lat;
  }

  public void setLat(Double lat) {
    this.lat = lat;
  }

  public Double getLon() {
    return lon;
  }

  public void setLon(Double lon) {
    this.lon = lon;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getCountry_name() {
    return country_name;
  }

  public void setCountry_name(String country_name) {
    this.country_name = country_name;
  }
}
