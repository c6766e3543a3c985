/*
 * Retrofit interface for the geocoder's city autocomplete: it sends the typed text as the term
 * query parameter and decodes the reply into AutocompleteCityResponse.
 */
package com.bravelin.apigeocoder.retrofit;

import com.bravelin.apigeocoder.contracts.AutocompleteCityResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppicGeocoderClient {

    @GET("/v1.0/autocomplete/city")
    Call<AutocompleteCityResponse> autocompleteCity(@Query("term") String term);
}
