// Replaces com.google.android.libraries.places.api.Places of Google's Places SDK: the served
// versions (6.x) no longer have what the code calls (initialize(Context, String), TypeFilter,
// Place.Field.LAT_LNG, getLatLng). This replacement answers city searches from the app's own
// geocoder server (pref "api-geocoder") instead of Google's Places service.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    /** The key is not needed: searches go to the app's own geocoder server. */
    public static void initialize(Context context, String apiKey) {
    }

    /**
     * Needs no initialize here; the SDK throws IllegalStateException without it.
     */
    public static PlacesClient createClient(Context context) {
        return new PlacesClient(context);
    }
}
