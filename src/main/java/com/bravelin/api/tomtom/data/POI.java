/*
 * Holder for a point-of-interest name; a missing name stays null.
 */
package com.bravelin.api.tomtom.data;

public class POI {

    public String name;

}
