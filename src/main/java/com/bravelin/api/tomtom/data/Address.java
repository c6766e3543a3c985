/*
 * Plain holder for the address fields of a TomTom place, filled by Gson from the matching JSON
 * keys. It has no logic, and any field absent from the JSON stays null.
 */
package com.bravelin.api.tomtom.data;

public class Address {

    public String freeformAddress;

    public String streetName;

    public String streetNameAndNumber;
    public String streetNumber;

    public String municipalitySubdivision;

    public String municipality;

    public String countrySecondarySubdivision;
    public String countryTertiarySubdivision;

    public String countrySubdivision;
    public String countrySubdivisionName;

    public String postalCode;
    public String extendedPostalCode;

    public String countryCode;
    public String country;
    public String countryCodeISO3;

    public String localName;

    public String street;

}
