/*
 * Finds the device's coordinates and turns them into country and city fields, keeping one shared
 * cached copy in preferences. Coordinates come from the fused location provider, a GPSTracker or
 * the stored value. getLatLon and fillLocation fall back between these sources and write good
 * results back through setCachedValue, which stores only values that pass isValidLonLat. Geocoding
 * tries the platform Geocoder first, then a TomTom reverse lookup or a Google Maps address lookup.
 * Several paths block on Tasks.await, which must not run on the main thread. The class also
 * launches map and location-settings intents and measures distances.
 */
package com.bravelin.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.APIGoogleMapsClient;
import com.bravelin.api.tomtom.contracts.ReverseGeocodingResponse;
import com.bravelin.api.tomtom.data.ReverseGeocoding;
import com.bravelin.api.tomtom.retrofit.TomTomClient;
import com.bravelin.api.tomtom.retrofit.TomTomServiceGenerator;
import com.bravelin.tools.preferences.PreferenceCached;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import retrofit2.Response;

import timber.log.Timber;

public class LocationHelper {

    private static final String PREF_KEY = "cached_location";
    private static final long CACHE = 3600000;

    /**
     * A new PreferenceCached is built on every read and write; all of them use the same key, so
     * they share one stored value.
     */
    private static PreferenceCached<LocationBase> buildPreference(Context context) {
        return new PreferenceCached<>(context, PREF_KEY, CACHE);
    }

    private static LocationBase getCachedValue(Context context) {
        // A null context falls back to the application context here, though the setters pass
        // theirs straight through.
        return buildPreference(context == null ? BaseApplication.getAppContext() : context).getValue(LocationBase.class);
    }

    private static void setCachedValue(Context context, LocationBase value) {
        if (value != null) {
            // An invalid pair of coordinates is turned into null before storing, so setValue
            // receives null instead of the bad value.
            if (!value.isValidLonLat()) {
                value = null;
            }
        }
        buildPreference(context).setValue(value);
    }

    /**
     * Same rule for a platform Location: a null location, or one whose coordinates fail
     * isValidLonLat, is passed on as null.
     */
    private static void setCachedValue(Context context, Location location) {
        LocationBase valueToCache = null;
        if (location != null) {
            final LocationBase value = new LocationBase();
            value.setLon(location.getLongitude());
            value.setLat(location.getLatitude());
            if (value.isValidLonLat()) {
                valueToCache = value;
            }
        }
        buildPreference(context).setValue(valueToCache);
    }

    /**
     * Returns the cached value after trying to refresh it. With no context, or without both fine
     * and coarse permission, it returns the cache untouched. Otherwise it starts a high-accuracy
     * current-location request that updates the cache later, when it completes. Meanwhile it
     * blocks on the last known location and stores that if present. So the returned value may not
     * yet include the fresh fix.
     */
    public static LocationBase getLatLonWithRefresh(Context context) {
        if (context == null) {
            return getCachedValue(context);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return getCachedValue(context);
        }
        FusedLocationProviderClient fusedLocationProviderClient = null;
        // Errors creating the client are logged and leave it null, which skips straight to
        // returning the cache.
        try {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        } catch (Throwable err) {
            Timber.e(err);
        }
        if (fusedLocationProviderClient != null) {
            // The request gives up after 15 seconds. The listener runs asynchronously, and its
            // result is only written to the cache, never returned by this call.
            fusedLocationProviderClient.getCurrentLocation(new CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setDurationMillis(15 * DateUtils.SECOND_IN_MILLIS)
                    .build(), null).addOnCompleteListener(locationTask -> {
                // Failed tasks are ignored, but a successful task with a null location still
                // reaches setCachedValue, which then passes null to the preference.
                if (!locationTask.isSuccessful()) {
                    return;
                }
                Location location = locationTask.getResult();
                setCachedValue(context, location);
            });
            Location location = null;
            try {
                final Task<Location> awaitedTask = fusedLocationProviderClient.getLastLocation();
                // Blocks the calling thread until the last known location arrives; interruption or
                // task failure leaves location null.
                location = Tasks.await(awaitedTask);
            } catch (ExecutionException | InterruptedException ignored) {
            }
            // Unlike the listener above, a null here leaves the cache as it was.
            if (location != null) {
                setCachedValue(context, location);
            }
        }
        return getCachedValue(context);
    }

    /**
     * Uses the cache when allowCache is true and the cached value is valid, otherwise a fresh
     * GPSTracker. A newly read value is written back only when allowCache and cacheIfNotCache are
     * both true. With allowCache false the cache is neither read nor written.
     */
    public static LocationBase getLatLon(Context context, boolean allowCache, boolean cacheIfNotCache) {
        LocationBase value = null;
        if (allowCache) {
            value = getCachedValue(context);
        }
        boolean cached = false;
        if (value == null || !value.isValidLonLat()) {
            final GPSTracker gps = new GPSTracker(context);
            // If the tracker cannot get a location, value keeps what the cache gave, which may be
            // null or an invalid entry.
            if (gps.canGetLocation()) {
                value = new LocationBase();
                value.setLat(gps.getLatitude());
                value.setLon(gps.getLongitude());
            }
            // The tracker is stopped whether or not it produced a location.
            gps.stopUsingGPS();
        } else {
            cached = true;
        }
        // cached is true only when the value came from the store, so a store hit is never
        // rewritten.
        if (value != null && allowCache && cacheIfNotCache && !cached) {
            setCachedValue(context, value);
        }
        Timber.i("Location: %s", value);
        return value;
    }

    /**
     * With allowCache true, first reverse geocodes the fused provider's last location; success
     * fills the address fields and returns early. Any other outcome falls back to
     * fillLocation(Context, T), which may overwrite the coordinates set here. With allowCache
     * false the fused provider is not consulted.
     */
    public static <T extends ILocation> boolean fillLocation(Context c, boolean allowCache, T location) {
        if (allowCache) {
            Location loc = null;
            try {
                // Blocks until the task finishes. Any error, including one from
                // getFusedLocationProviderClient, is logged and leaves loc null.
                loc = Tasks.await(LocationServices.getFusedLocationProviderClient(c).getLastLocation());
            } catch (Throwable err) {
                Timber.e(err);
            }
            if (loc != null) {
                location.setLat(loc.getLatitude());
                location.setLon(loc.getLongitude());
                final Address address = getAddress(c, location.getLat(), location.getLon());
                if (address != null) {
                    return fillAddress(address, location);
                }
            }
        }
        return fillLocation(c, location);
    }

    /**
     * Same flow as the boolean overload, but gated on the given client being non-null and
     * connected. The client is only checked; the last location still comes from the fused provider
     * client.
     */
    public static <T extends ILocation> boolean fillLocation(Context c, GoogleApiClient mGoogleApiClient, T location) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Location loc = null;
            try {
                loc = Tasks.await(LocationServices.getFusedLocationProviderClient(c).getLastLocation());
            } catch (Throwable err) {
                Timber.e(err);
            }
            if (loc != null) {
                location.setLat(loc.getLatitude());
                location.setLon(loc.getLongitude());
                final Address address = getAddress(c, location.getLat(), location.getLon());
                if (address != null) {
                    return fillAddress(address, location);
                }
            }
        }
        return fillLocation(c, location);
    }

    /**
     * Returns false only when neither the store nor the tracker has coordinates. Country and
     * country name are always overwritten from the result, while city is copied only into an empty
     * city.
     */
    public static <T extends ILocation> boolean fillLocation(Context context, T location) {
        boolean cached = false;
        LocationBase result = getCachedValue(context);
        // Here cached is set true when the value had to come from the tracker, meaning the result
        // is new and must be stored.
        if (result == null || !result.isValidLonLat()) {
            result = getLatLon(context, false, false);
            cached = true;
        } else {
            cached = false;
        }
        if (result == null) {
            return false;
        }
        // fillAddress returns false when the result already has a country or geocoding finds
        // nothing. So a store hit is saved again only when geocoding added fields, while a tracker
        // result is always saved.
        boolean filled = fillAddress(context, result);
        if (filled || cached) {
            setCachedValue(context, result);
        }
        location.setLat(result.getLat());
        location.setLon(result.getLon());
        location.setCountry(result.getCountry());
        location.setCountry_name(result.getCountry_name());
        if (TextUtils.isEmpty(location.getCity())) {
            location.setCity(result.getCity());
        }
        return true;
    }

    /**
     * Returns one Address for the coordinates, or null. The platform Geocoder is tried first when
     * present, and any error from it is logged. If it gives nothing, the TomTom lookup is used.
     */
    private static Address getAddress(Context context, Double localLat, Double localLon) {
        Address a = null;
        if (Geocoder.isPresent()) {
            final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                final List<Address> addresses = geocoder.getFromLocation(localLat, localLon, 1);
                if (addresses.size() > 0) {
                    a = addresses.get(0);
                }
            } catch (Throwable e) {
                Timber.e(e, (String) null);
            }
        }
        if (a == null) {
            // Sets a permitAll thread policy on the calling thread so StrictMode does not flag the
            // synchronous network call in getLocationInfo. The change is left in place afterwards.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            final ArrayList<Address> addresses = getLocationInfo(context, localLat, localLon, 1);
            if (addresses.size() > 0) {
                a = addresses.get(0);
            }
        }
        return a;
    }

    /**
     * Returns false on a null location, missing coordinates, an already set country, or no
     * geocoding result.
     */
    public static <T extends ILocation> boolean fillAddress(Context context, T location) {
        if (location == null) {
            return false;
        }
        if ((location.getLat() == null) || (location.getLon() == null)) {
            return false;
        }
        if (!TextUtils.isEmpty(location.getCountry())) {
            return false;
        }
        final Address a = getAddress(context, location.getLat(), location.getLon());
        return fillAddress(a, location);
    }

    /**
     * Country code, country name and city are overwritten from the address, even with nulls. City
     * falls back to the sub-admin area when the locality is empty.
     */
    private static <T extends ILocation> boolean fillAddress(Address a, T location) {
        if (a == null) {
            return false;
        }
        location.setCountry(a.getCountryCode());
        location.setCountry_name(a.getCountryName());
        location.setCity(a.getLocality());
        if (TextUtils.isEmpty(location.getCity())) {
            location.setCity(a.getSubAdminArea());
        }
        return true;
    }

    /**
     * Forward geocodes the city and country name joined with a space. On a match the coordinates
     * are always replaced, while country code and name are set only if still empty.
     */
    public static <T extends ILocation> boolean fillLatLonFromCity(Context context, T location) {
        final String filter = Tools.join(" ", new String[]{location.getCity(), location.getCountry_name()});
        if (TextUtils.isEmpty(filter)) {
            return false;
        }
        Address a = getAddress(context, filter);
        if (a == null) {
            return false;
        }
        location.setLat(a.getLatitude());
        location.setLon(a.getLongitude());
        if (TextUtils.isEmpty(location.getCountry())) {
            location.setCountry(a.getCountryCode());
        }
        if (TextUtils.isEmpty(location.getCountry_name())) {
            location.setCountry_name(a.getCountryName());
        }
        return true;
    }

    /**
     * Same two-step lookup as the coordinate version: the platform Geocoder by name, then the
     * Google Maps client.
     */
    private static Address getAddress(Context context, String city) {
        if (TextUtils.isEmpty(city)) {
            return null;
        }
        Address a = null;
        if (Geocoder.isPresent()) {
            try {
                final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                final List<Address> addresses = geocoder.getFromLocationName(city, 1);
                if (addresses.size() > 0) {
                    a = addresses.get(0);
                }
            } catch (Throwable e) {
                Timber.e(e, (String) null);
            }
        }
        if (a == null) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            final ArrayList<Address> addresses = getLocationInfo(context, city, 1);
            if (addresses.size() > 0) {
                a = addresses.get(0);
            }
        }
        return a;
    }

    /**
     * Reverse geocodes through TomTom with a blocking Retrofit call. An entry is kept only when it
     * has latitude, longitude, a locality, a country code and a country name. The locality is the
     * municipality, or the municipality subdivision when that is empty. Null coordinates, an
     * unsuccessful response, an empty body or any thrown error give an empty or partial list.
     */
    private static ArrayList<Address> getLocationInfo(Context c, Double localLat, Double localLon, int maxResults) {
        final ArrayList<Address> addresses = new ArrayList<>();
        if (localLat == null || localLon == null) {
            return addresses;
        }
        try {
            final TomTomClient client = TomTomServiceGenerator.createService(TomTomClient.class);
            // The client takes longitude first, then latitude.
            final Response<ReverseGeocodingResponse> response = client.reverseGeocode(localLon, localLat).execute();
            if (response.isSuccessful()) {
                final ReverseGeocodingResponse data = response.body();
                if (data == null || data.isEmpty()) {
                    return addresses;
                }
                for (ReverseGeocoding revGeocoding : data.results) {
                    if (revGeocoding == null) continue;
                    // The Address is built before the checks, so an entry that fails any check is
                    // simply dropped.
                    final android.location.Address a = new android.location.Address(Locale.getDefault());
                    final Double lat = revGeocoding.getLat();
                    if (lat == null) continue;
                    a.setLatitude(lat);
                    final Double lon = revGeocoding.getLon();
                    if (lon == null) continue;
                    a.setLongitude(lon);
                    String localLocality = revGeocoding.address == null ? null : revGeocoding.address.municipality;
                    if (TextUtils.isEmpty(localLocality)) {
                        localLocality = revGeocoding.address == null ? null : revGeocoding.address.municipalitySubdivision;
                    }
                    if (TextUtils.isEmpty(localLocality)) continue;
                    a.setLocality(localLocality);
                    final String localCountryCode = (revGeocoding.address == null ? null : revGeocoding.address.countryCode);
                    if (TextUtils.isEmpty(localCountryCode)) continue;
                    a.setCountryCode(localCountryCode);
                    final String localCountryName = (revGeocoding.address == null ? null : revGeocoding.address.country);
                    if (TextUtils.isEmpty(localCountryName)) continue;
                    a.setCountryName(localCountryName);
                    addresses.add(a);
                    // Stops once maxResults entries are kept; with 1, the first complete entry
                    // wins.
                    if (addresses.size() == maxResults) {
                        break;
                    }
                }
            }
        } catch (Throwable err) {
            Timber.e(err);
        }
        return addresses;
    }

    /**
     * The response handler parses the JSON and appends one Address per entry that has both
     * coordinates, up to maxResults. Each Address uses the query as its first address line.
     * Malformed JSON and HTTP failures add nothing.
     */
    private static ArrayList<Address> getLocationInfo(Context context, String address, int maxResults) {
        final ArrayList<Address> addresses = new ArrayList<>();
        if (TextUtils.isEmpty(address)) {
            return addresses;
        }
        APIGoogleMapsClient.getAddress(context, address, new APIClientResponseHandler(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                APIGoogleMapsClient.Result outputO;
                try {
                    outputO = APIGoogleMapsClient.Result.fromJson(response);
                } catch (JsonSyntaxException e) {
                    return;
                }
                for (APIGoogleMapsClient.Result.ResultEntry obj : outputO.results) {
                    if (obj == null) continue;
                    final android.location.Address a = new android.location.Address(Locale.getDefault());
                    a.setAddressLine(0, address);
                    final Double lat = obj.getLat();
                    if (lat == null) continue;
                    a.setLatitude(lat);
                    final Double lon = obj.getLon();
                    if (lon == null) continue;
                    a.setLongitude(lon);
                    addresses.add(a);
                    if (addresses.size() == maxResults) {
                        break;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        }));
        return addresses;
    }

    /**
     * Opens a geo: URI that centres on the point and searches for it. Locale.ENGLISH keeps a dot
     * as the decimal separator, and %f writes six decimals. So 48.8566, 2.3522 becomes
     * geo:48.856600,2.352200?q=48.856600,2.352200. Returns false for a null context or when no app
     * handles the intent.
     */
    public static boolean startNavigation(Context context, double lat, double lon, String orig) {
        if (context == null) {
            return false;
        }
        try {
            final String urlAddress = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f", lat, lon, lat, lon);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress)));
            return true;
        } catch (ActivityNotFoundException err) {
            return false;
        }
    }

    /**
     * Returns false when no activity handles the location-source settings screen.
     */
    public static boolean startGPSSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return true;
        } catch (ActivityNotFoundException err) {
            return false;
        }
    }

    /**
     * Returns the distance in metres, or null when any coordinate is null or either point is
     * exactly 0,0. For example, a start of 0.0, 0.0 gives null even if the end is valid, while a
     * start of 0.0, 10.0 is measured.
     */
    public static Float distanceBetween(Double startLat, Double startLong, Double endLat, Double endLong) {
        if (startLat == null || endLat == null || startLong == null || endLong == null) {
            return null;
        }
        if ((startLat == 0 && startLong == 0) || (endLat == 0 && endLong == 0)) {
            return null;
        }
        float[] distance = new float[1];
        Location.distanceBetween(
                startLat,
                startLong,
                endLat,
                endLong,
                distance);
        return distance[0];
    }

}
