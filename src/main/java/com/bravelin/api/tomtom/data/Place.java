/*
 * A single search result: address, entity type, point of interest, position and identifiers, plus
 * checks on the entity type.
 */
package com.bravelin.api.tomtom.data;

import android.text.TextUtils;

import com.bravelin.api.data.Location;

import java.io.Serializable;

public class Place implements Serializable {

    public static class EntityTypes {
        public static final String Municipality = "Municipality";
        public static final String MunicipalitySubdivision = "MunicipalitySubdivision";
    }


    public Address address;
    public String entityType;
    public POI poi;
    public Location position;

    public String id;
    public String type;

    public boolean isEntityType(String entityType) {
        // TextUtils.equals is null-safe, so a null argument matches only a null entityType.
        return TextUtils.equals(entityType, this.entityType);
    }

    /**
     * True only when entityType is exactly "Municipality"; the comparison is case-sensitive.
     */
    public boolean isEntityTypeMunicipality() {
        return isEntityType(EntityTypes.Municipality);
    }

    public boolean isEntityTypeMunicipalitySubdivision() {
        return isEntityType(EntityTypes.MunicipalitySubdivision);
    }

}
