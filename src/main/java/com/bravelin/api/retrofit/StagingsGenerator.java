/*
 * Creates Retrofit services for a fixed host, each over a new OkHttpClient that shares one lazily
 * opened cache. Each client gets request cache rewriting with offlineOnly false, response cache
 * rewriting as a network interceptor and, by default, global error handling. It adds no auth,
 * platform or language interceptors, and responses are converted only by Gson.
 */
package com.bravelin.api.retrofit;

import com.bravelin.BaseApplication;
import com.bravelin.api.retrofit.interceptors.APIGlobalErrorInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteRequestCacheInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class StagingsGenerator {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. It uses its own "stagings-responses" directory, apart
     * from the "responses" directory that AppicServiceGenerator opens with a 100 MB limit.
     */
    private static final long CACHE_MAX_SIZE = /*10MB*/ 10 * 1024 * 1024;
    private static Cache cache;

    /**
     * Synchronized so that calls racing on first use open only one Cache over the
     * "stagings-responses" directory.
     */
    private static synchronized Cache getCache() {
        if (cache == null) {
            cache = new Cache(new File(BaseApplication.getAppContext().getCacheDir(), "stagings-responses"), CACHE_MAX_SIZE);
        }
        return cache;
    }
    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl("https://stagings.dev.example/")
            .addConverterFactory(GsonConverterFactory.create());

    private static OkHttpClient.Builder getHttpClientBuilder(boolean globalErrorHandling) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .cache(getCache())
                .addInterceptor(new APIRewriteRequestCacheInterceptor())
                .addNetworkInterceptor(new APIRewriteResponseCacheInterceptor());
        if (globalErrorHandling) {
            httpClientBuilder.addInterceptor(new APIGlobalErrorInterceptor());
        }
        return httpClientBuilder;
    }

    /**
     * Defaults to global error handling on.
     */
    public static <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, true);
    }

    public static <S> S createService(Class<S> serviceClass, boolean globalErrorHandling) {
        OkHttpClient.Builder httpClientBuilder = getHttpClientBuilder(globalErrorHandling);
        // Sets this call's client on the shared static builder just before build(), so the
        // returned service uses it.
        Retrofit retrofit = builder.client(httpClientBuilder.build())
                                   .build();
        return retrofit.create(serviceClass);
    }
}
