/*
 * Coordinate pair. isValid requires both lat and lon to be non-null, so values of 0.0 still count
 * as valid.
 */
package com.bravelin.api.data;

import java.io.Serializable;

public class Location implements Serializable {
    private static final long serialVersionUID = 8141531437130008948L;

    public Double lat;
    public Double lon;

    public boolean isValid() {
        return lat != null && lon != null;
    }
}
