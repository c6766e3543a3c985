/*
 * Builds Google Maps marker options placed at a venue's address location, returning null when the
 * context, venue, address or location is missing.
 */
package com.bravelin.tools;

import android.content.Context;

import com.bravelin.api.data.VenueNew;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapHelper {

    public static MarkerOptions getMarker(Context context, VenueNew item) {
        if (context == null) return null;
        if (item == null) return null;
        final LatLng target = item.address == null ? null : item.address.getLocation();
        if (target == null) return null;
        return getMarker(context, target);
    }

    public static MarkerOptions getMarker(Context context, LatLng target) {
        if (context == null) return null;
        if (target == null) return null;
        // Only the position is set on the marker.
        return new MarkerOptions().position(target);
    }

}
