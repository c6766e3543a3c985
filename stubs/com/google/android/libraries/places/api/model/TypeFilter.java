// Replaces com.google.android.libraries.places.api.model.TypeFilter of Google's Places SDK (see
// Places.java): the kind of place searched for; the geocoder server searches cities.
package com.google.android.libraries.places.api.model;

/**
 * Only CITIES here; the SDK has more.
 */
public enum TypeFilter {
    CITIES
}
