// Replaces com.google.android.libraries.places.api.net.PlacesClient of Google's Places SDK (see
// Places.java). Predictions come from the app's geocoder server (GET /v1.0/autocomplete/city at the
// base URL of pref "api-geocoder", through the app's AppicGeocoderClient), fetched on a background
// thread; each carries its city's coordinates in the place id, from which fetchPlace builds the
// Place.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.apigeocoder.contracts.AutocompleteCityResponse;
import com.bravelin.apigeocoder.retrofit.AppicGeocoderClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A class here; in the SDK PlacesClient is an interface that is obtained through
 * Places.createClient.
 */
public final class PlacesClient {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final AppicGeocoderClient geocoder;

    public PlacesClient(Context context) {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("api-geocoder", "https://geo-api.example/");
        geocoder = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
                .build().create(AppicGeocoderClient.class);
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        final String query = request.getQuery();
        return Tasks.call(EXECUTOR, () -> {
            Response<AutocompleteCityResponse> response = geocoder.autocompleteCity(query).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Geocoder answered HTTP " + response.code());
            }
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (AutocompleteCityEntry entry : response.body().data) {
                if (entry == null || entry.lat == null || entry.lon == null) {
                    continue;
                }
                String region = entry.province == null ? entry.getCountryTranslation()
                        : entry.country == null ? entry.province
                        : entry.province + ", " + entry.getCountryTranslation();
                predictions.add(new AutocompletePrediction(entry.lat + "," + entry.lon, entry.city, region, query));
            }
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }

    /**
     * Parses the place id locally, with no network call: "52.5,13.4" gives LatLng(52.5, 13.4), and
     * anything but two comma-separated numbers fails the task. The SDK fetches the place from
     * Google's service.
     */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        String[] parts = request.getPlaceId() == null ? new String[0] : request.getPlaceId().split(",");
        if (parts.length != 2) {
            return Tasks.forException(new IllegalArgumentException("Unknown place id: " + request.getPlaceId()));
        }
        try {
            LatLng latLng = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            return Tasks.forResult(new FetchPlaceResponse(new Place(latLng)));
        } catch (NumberFormatException e) {
            return Tasks.forException(e);
        }
    }
}
