/*
 * Chooses providers by granted permission: fine location uses GPS and then the network, coarse
 * uses only the network. For each enabled provider it subscribes for updates and keeps the newest
 * last known fix, so canGetLocation() is true at once when any provider had a cached fix. Later
 * fixes from onLocationChanged replace the position. Callers must call stopUsingGPS() when done,
 * or the manager keeps delivering updates to this object.
 */
package com.bravelin.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Reads the last known position from the GPS or network provider on construction and listens
 * for updates until stopUsingGPS.
 */
public class GPSTracker implements LocationListener {
    /**
     * Updates are asked for no more often than once a minute and no closer than 10 m apart.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private Location location;
    private boolean canGetLocation;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Fine permission implies coarse, so the second check is skipped when fine is granted.
        boolean coarse = fine || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without a location service or either permission, nothing is requested and
        // canGetLocation() stays false.
        if (locationManager == null || !coarse) return;
        try {
            String[] providers = fine
                    ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[]{LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                if (!locationManager.isProviderEnabled(provider)) continue;
                // Updates arrive on the main looper, so this constructor can run on a thread that
                // has no Looper.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                // Compares fix times so the newer fix wins; a network fix at 2000 ms replaces a
                // GPS fix at 1000 ms.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // permission withdrawn or provider missing: no position
        }
        canGetLocation = location != null;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Returns 0 before any fix, and 0, 0 is a real place, so check canGetLocation() first.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Runs on the main thread and replaces the position whichever provider sent it.
        this.location = location;
        canGetLocation = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
