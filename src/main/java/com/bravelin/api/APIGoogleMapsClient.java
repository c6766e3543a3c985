/*
 * Geocodes addresses through the Google Maps geocode JSON endpoint. Each getAddress builds a query
 * from free text or from a latitude and longitude, and get attaches the context to the handler and
 * sends a GET with a JSON content type through one shared synchronous client. The root URL is read
 * once from the default shared preferences under "api-googlemaps", with the constant as the
 * fallback. Result and its nested classes mirror the geocode JSON for Gson, and ResultEntry
 * exposes an entry through the ILocation getters.
 */
package com.bravelin.api;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.tools.ILocation;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class APIGoogleMapsClient {

    /**
     * Used when the preference is not set; the relative part appended to it is only a query
     * string.
     */
    private static final String API_GOOGLEMAPS = "https://maps.google.com/maps/api/geocode/json";
    private static final String CONTENT_TYPE = "application/json";
    /**
     * Filled on first use and then kept for the life of the process.
     */
    private static String ROOT_API_URL;

    /**
     * SyncHttpClient runs each request on the calling thread and puts the handler in synchronous
     * mode, so APIClientResponseHandler calls the wrapped handler directly, before get returns.
     */
    private static final SyncHttpClient client = new SyncHttpClient(false, 80, 443);

    /**
     * Uri.encode escapes the free text; for example, "Main St 5" is sent as Main%20St%205.
     */
    public static void getAddress(final Context context, final String location, APIClientResponseHandler handler) {
        get(context,"?sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY&address=" + Uri.encode(location), handler);
    }

    /**
     * The Doubles are joined by string concatenation; for example, 52.37 and 4.89 give
     * latlng=52.37,4.89, and a null value is sent as the text "null".
     */
    public static void getAddress(final Context context, final Double lat, final Double lon, APIClientResponseHandler handler) {
        get(context,"?sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY&latlng=" + lat + "," + lon, handler);
    }

    /**
     * The context is set on the handler before sending, so the cancellation key is in place when
     * the reply is handled.
     */
    private static void get(final Context context, String url, APIClientResponseHandler handler) {
        // -1 stands for a null context in the log line.
        Timber.i("GET GoogleMaps: %s (Context: %d)", url, context == null ? -1 : context.hashCode());
        if (handler != null) {
            handler.setContext(context);
        }

        final List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));

        client.get(context, getAbsoluteUrl(url), headers.toArray(new Header[headers.size()]), null, handler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // Read only once, so later changes to the preference are not seen while the process lives.
        if (ROOT_API_URL == null) {
            ROOT_API_URL = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getString("api-googlemaps", API_GOOGLEMAPS);
        }
        // The relative part begins with "?", so the stored root must be the full endpoint path.
        return ROOT_API_URL + relativeUrl;
    }

    /* -------------------------------------------------------------------------------------------------------------------- */
    /* JSON */
    /* -------------------------------------------------------------------------------------------------------------------- */

    public static class Result {

        public ArrayList<ResultEntry> results = new ArrayList<>();

        /**
         * Gson maps JSON names straight onto the public field names, which is why those fields use
         * the API's snake_case spelling; malformed JSON throws JsonSyntaxException.
         */
        public static Result fromJson(String json) throws JsonSyntaxException {
            return new Gson().fromJson(json, Result.class);
        }

        public static class ResultEntry implements ILocation {

            public Geometry geometry;
            public ArrayList<AddressComponent> address_components = new ArrayList<>();

            /**
             * Returns null when the geometry or the location is missing.
             */
            @Override
            public Double getLat() {
                if (geometry != null && geometry.location != null) {
                    return geometry.location.lat;
                }
                return null;
            }

            @Override
            public Double getLon() {
                if (geometry != null && geometry.location != null) {
                    return geometry.location.lng;
                }
                return null;
            }

            /**
             * Takes the long name of the locality component and falls back to
             * administrative_area_level_2 when that is null or empty.
             */
            @Override
            public String getCity() {
                String value = get("locality");
                if (TextUtils.isEmpty(value)) {
                    value = get("administrative_area_level_2");
                }
                return value;
            }

            @Override
            public String getCountry() {
                // The short country code is lowercased, for example "NL" becomes "nl"; a null or
                // empty value is returned unchanged.
                String value = getShort("country");
                if (!TextUtils.isEmpty(value)) {
                    return value.toLowerCase();
                }
                return value;
            }

            @Override
            public String getCountry_name() {
                return get("country");
            }

            /**
             * The first component whose types contain the key wins, and its long name is returned;
             * the result is null when none matches.
             */
            private String get(String key) {
                if (address_components == null || address_components.isEmpty()) {
                    return null;
                }
                for (AddressComponent component : address_components) {
                    if (component.is(key)) {
                        return component.getLong();
                    }
                }
                return null;
            }

            /**
             * Works like get but returns the short name.
             */
            private String getShort(String key) {
                if (address_components == null || address_components.isEmpty()) {
                    return null;
                }
                for (AddressComponent component : address_components) {
                    if (component.is(key)) {
                        return component.getShort();
                    }
                }
                return null;
            }

            @Override
            public void setLat(Double value) { }

            @Override
            public void setLon(Double value) { }

            @Override
            public void setCity(String value) { }

            @Override
            public void setCountry(String value) { }

            @Override
            public void setCountry_name(String value) { }

            public static class AddressComponent {

                public String long_name;
                public String short_name;
                public ArrayList<String> types = new ArrayList<>();

                /**
                 * Matches a type exactly, with TextUtils.equals; a null or empty type list never
                 * matches.
                 */
                public boolean is(String key) {
                    if (types == null || types.isEmpty()) {
                        return false;
                    }
                    for (String type : types) {
                        if (TextUtils.equals(key, type)) {
                            return true;
                        }
                    }
                    return false;
                }

                public String getLong() {
                    return long_name;
                }

                public String getShort() {
                    return short_name;
                }

            }

            public static class Geometry {

                public Location location;

                public static class Location {

                    /**
                     * Boxed, so a coordinate missing from the JSON stays null and the getters
                     * above pass that null on.
                     */
                    public Double lat;
                    public Double lng;
                }
            }
        }

    }
}
