/*
 * Builds Retrofit services for the TomTom API. They share a static builder with a Gson converter
 * and a base URL read once from preferences. They also share a 10 MiB on-disk response cache. Each
 * createService call builds a new OkHttp client with caching interceptors and a key interceptor,
 * attaches it to the shared builder, and creates the service.
 */
package com.bravelin.api.tomtom.retrofit;

import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.api.retrofit.interceptors.APIRewriteRequestCacheInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;
import com.bravelin.api.tomtom.interceptors.KeyAuthInterceptor;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TomTomServiceGenerator {

    private static String ROOT_API_URL;

    public static String getAbsoluteUrl() {
        if (ROOT_API_URL == null) {
            // Read only on first use and cached in the static field, so later preference changes
            // take effect only after the process restarts.
            ROOT_API_URL = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getString("api-tomtom", "https://api.tomtom.com");
        }
        return ROOT_API_URL;
    }

    /**
     * This builder is created during class initialisation, which calls getAbsoluteUrl before any
     * service is made.
     */
    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(getAbsoluteUrl())
            .addConverterFactory(GsonConverterFactory.create());
    private static final long CACHE_MAX_SIZE = 10 * 1024 * 1024;
    /**
     * One cache instance in the app cache directory under "tomtom" is shared by every client built
     * here.
     */
    private static final Cache RESPONSE_CACHE = new Cache(new File(BaseApplication.getAppContext().getCacheDir(), "tomtom"), CACHE_MAX_SIZE);

    private static OkHttpClient.Builder getHttpClientBuilder() {

        return new OkHttpClient.Builder()
                .cache(RESPONSE_CACHE)
                .addInterceptor(new APIRewriteRequestCacheInterceptor())
                .addNetworkInterceptor(new APIRewriteResponseCacheInterceptor());
    }

    public static <S> S createService(Class<S> serviceClass) {

        OkHttpClient.Builder httpClient = getHttpClientBuilder();

        httpClient.addInterceptor(new KeyAuthInterceptor("YOUR_TOMTOM_API_KEY"));

        // The shared builder is given this call's client, so each created service uses the client
        // built in its own call.
        Retrofit retrofit = builder
                .client(httpClient.build())
                .build();
        return retrofit.create(serviceClass);
    }
}
