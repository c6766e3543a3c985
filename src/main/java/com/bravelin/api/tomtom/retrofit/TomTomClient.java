/*
 * Retrofit interface for the TomTom search and reverse-geocode endpoints, each returning a typed
 * Gson response.
 */
package com.bravelin.api.tomtom.retrofit;

import com.bravelin.api.tomtom.contracts.ReverseGeocodingResponse;
import com.bravelin.api.tomtom.contracts.SearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TomTomClient {

    /**
     * The leading slash makes the path resolve from the host root. Null lon or lat values are left
     * out of the query by Retrofit.
     */
    @GET("/search/2/search/{term}.json")
    Call<SearchResponse> search(@Path("term") String term,
                                @Query("limit") int limit,
                                @Query("typeahead") boolean typeahead,
                                @Query("minFuzzyLevel") int minFuzzyLevel,
                                @Query("maxFuzzyLevel") int maxFuzzyLevel,
                                @Query("idxSet") String idxSet,
                                @Query("language") String language,
                                @Query("lon") Double lon,
                                @Query("lat") Double lat);

    /**
     * Both coordinates are placed into the path as "lon,lat" before the .json suffix.
     */
    @GET("/search/2/reverseGeocode/{lon},{lat}.json")
    Call<ReverseGeocodingResponse> reverseGeocode(@Path("lon") Double lon, @Path("lat") Double lat);

}
