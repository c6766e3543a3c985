/*
 * Builds Retrofit services for the geocoder API. Each created service gets its own OkHttp client.
 * All of these clients share one 10 MB disk cache under the app cache directory, rewrite caching
 * on requests and network responses, and add APIAuthInterceptor. The base URL is read once from
 * the default shared preferences, with a fixed fallback.
 */
package com.bravelin.apigeocoder.retrofit;

import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.api.retrofit.interceptors.APIRewriteRequestCacheInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppicGeocoderServiceGenerator {
    private static final long CACHE_MAX_SIZE = 10 * 1024 * 1024;    //10 MB
    /**
     * Created when the class loads, so BaseApplication's context must already be available before
     * any geocoder service is made.
     */
    private static final Cache RESPONSE_CACHE = new Cache(new File(BaseApplication.getAppContext().getCacheDir(), "responses_geocoder"), CACHE_MAX_SIZE);
    private static String GEOCODER_URL;

    public static String getAbsoluteUrl() {
        // The value read first is kept for the life of the process, so a later change to the
        // preference is not seen.
        if (GEOCODER_URL == null) {
            GEOCODER_URL = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getString("api-geocoder", "https://geo-api.example/");
        }
        return GEOCODER_URL;
    }

    /**
     * The base URL is fixed when the class initializes. This one builder is shared, and each
     * createService call gives it a new client before building.
     */
    private static Retrofit.Builder builder = new Retrofit.Builder().baseUrl(getAbsoluteUrl()).addConverterFactory(GsonConverterFactory.create());

    private static OkHttpClient.Builder getHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .cache(RESPONSE_CACHE)
                .addInterceptor(new APIRewriteRequestCacheInterceptor())
                .addNetworkInterceptor(new APIRewriteResponseCacheInterceptor());
    }

    public static <S> S createService(Class<S> serviceClass) {
        OkHttpClient.Builder httpClient = getHttpClientBuilder().addInterceptor(new APIAuthInterceptor());
        Retrofit retrofit = builder.client(httpClient.build()).build();
        return retrofit.create(serviceClass);
    }

}
