/*
 * Creates Retrofit service proxies for the app API over OkHttp clients that share one lazily
 * opened 100 MB disk cache. getHttpClientBuilder assembles the common client: the cache, the
 * cache-rewriting interceptors, the platform and language interceptors, a connection pool and
 * optional global error handling. createService adds background and location interceptors by flag
 * and binds the client to the static Retrofit builder for the app base URL.
 * createLocationFallbackService binds the same common setup to a separate Retrofit instance for a
 * fixed fallback host.
 */
package com.bravelin.api.retrofit;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.retrofit.converters.NullOrEmptyConverterFactory;
import com.bravelin.api.retrofit.interceptors.APIAuthInterceptor;
import com.bravelin.api.retrofit.interceptors.APIBackgroundInterceptor;
import com.bravelin.api.retrofit.interceptors.APIGlobalErrorInterceptor;
import com.bravelin.api.retrofit.interceptors.APILanguageInterceptor;
import com.bravelin.api.retrofit.interceptors.APILocationInterceptor;
import com.bravelin.api.retrofit.interceptors.APIPlatformInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteRequestCacheInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppicServiceGenerator {
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; the product fits in an int before it is widened to
     * long.
     */
    private static final long CACHE_MAX_SIZE = /*100MB*/ 100 * 1024 * 1024;
    private static Cache cache;

    /**
     * Synchronized so that calls racing on first use open only one Cache; the app context must
     * already exist by then.
     */
    private static synchronized Cache getCache() {
        if (cache == null) {
            cache = new Cache(new File(BaseApplication.getAppContext().getCacheDir(), "responses"), CACHE_MAX_SIZE);
        }
        return cache;
    }
    /**
     * NullOrEmptyConverterFactory is registered before Gson, so it sees each response body first
     * and turns an empty one into null.
     */
    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(APIClient.getAbsoluteUrl())
            .addConverterFactory(NullOrEmptyConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create());

    private static OkHttpClient.Builder getHttpClientBuilder(boolean globalErrorHandling, boolean offlineOnly) {
        // Application interceptors run in the order they are added. The response cache rewrite is
        // a network interceptor, so it runs only when a call reaches the network. Each builder
        // gets its own pool, which keeps up to 128 idle connections for 5 minutes.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .cache(getCache())
                .addInterceptor(new APIRewriteRequestCacheInterceptor(offlineOnly))
                .addNetworkInterceptor(new APIRewriteResponseCacheInterceptor())
                .addInterceptor(new APIPlatformInterceptor())
                .addInterceptor(new APILanguageInterceptor())
                .connectionPool(new ConnectionPool(128, 5, TimeUnit.MINUTES));
        if (globalErrorHandling) {
            httpClientBuilder.addInterceptor(new APIGlobalErrorInterceptor());
        }
        return httpClientBuilder;
    }

    public static <S> S createServiceForBackground(Class<S> serviceClass, String authToken) {
        return createService(serviceClass, authToken, true, false, true, false);
    }

    public static <S> S createService(Class<S> serviceClass, String authToken) {
        return createService(serviceClass, authToken, true, false, false, false);
    }

    /**
     * @param authToken Can be null.
     */
    public static <S> S createService(Class<S> serviceClass, String authToken, boolean globalErrorHandling, boolean offlineOnly, boolean background, boolean location) {
        // Each call builds a new OkHttpClient that uses the one shared Cache over the "responses"
        // directory. The auth interceptor is added only for a non-null token.
        OkHttpClient.Builder httpClientBuilder = getHttpClientBuilder(globalErrorHandling, offlineOnly);
        if (authToken != null) {
            httpClientBuilder.addInterceptor(new APIAuthInterceptor(authToken));
        }
        if (background) {
            httpClientBuilder.addInterceptor(new APIBackgroundInterceptor());
        }
        if (location) {
            httpClientBuilder.addInterceptor(new APILocationInterceptor());
        }
        // client() sets this call's client on the shared static builder just before build(), so
        // the returned service uses the client assembled above.
        Retrofit retrofit = builder.client(httpClientBuilder.build())
                                   .build();
        return retrofit.create(serviceClass);
    }

    /**
     * @param authToken Can be null.
     */
    public static <S> S createLocationFallbackService(Class<S> serviceClass, String authToken) {
        OkHttpClient.Builder httpClientBuilder = getHttpClientBuilder(true, false);
        if (authToken != null) httpClientBuilder.addInterceptor(new APIAuthInterceptor(authToken));
        // A fresh builder without NullOrEmptyConverterFactory, so an empty response body goes
        // straight to Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://location-fallback.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClientBuilder.build())
                .build();
        return retrofit.create(serviceClass);
    }
}
