/*
 * Builds Retrofit service proxies for the public shop API. Each createService call makes a new
 * OkHttp client that shares one on-disk response cache and the cache-rewriting interceptors. An
 * auth interceptor is added only when a token is given. The client then goes into one shared
 * Retrofit builder, whose base URL is read from preferences once, at class load.
 */
package com.bravelin.apipublic.retrofit;

import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.api.retrofit.interceptors.APIAuthInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteRequestCacheInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppicPublicServiceGenerator
{
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of disk cache.
     */
    private static final long CACHE_MAX_SIZE = 10 * 1024 * 1024;//10MB

    /**
     * Created at class load, so the application context must already exist; every client built
     * here writes to this same directory under the app cache dir.
     */
    private static final Cache RESPONSE_CACHE = new Cache(new File(BaseApplication.getAppContext().getCacheDir(),
                                                                   "responses_shop"),
                                                          CACHE_MAX_SIZE);

    private static String ROOT_API_URL = null;
    /**
     * Must stay declared after ROOT_API_URL: its initializer calls getAbsoluteUrl, which sets
     * ROOT_API_URL, and a null initializer running later would wipe that value.
     */
    private static Retrofit.Builder builder = new Retrofit.Builder().baseUrl(getAbsoluteUrl())
                                                                    .addConverterFactory(GsonConverterFactory.create());

    public static String getAbsoluteUrl()
    {
        if(ROOT_API_URL == null)
        {
            String apiServer = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
                                                .getString("api",
                                                           "https://api.shop.example/");

            ROOT_API_URL = apiServer + "public-api/";
        }

        return ROOT_API_URL;
    }

    private static OkHttpClient.Builder getHttpClientBuilder()
    {
        // Each client gets its own connection pool, keeping up to 128 idle connections for 5
        // minutes.
        return new OkHttpClient.Builder()
                .cache(RESPONSE_CACHE)
                .addInterceptor(new APIRewriteRequestCacheInterceptor())
                .addNetworkInterceptor(new APIRewriteResponseCacheInterceptor())
                .connectionPool(new ConnectionPool(128,
                                                   5,
                                                   TimeUnit.MINUTES));
    }

    public static <S> S createService(Class<S> serviceClass, String accessToken)
    {
        OkHttpClient.Builder httpClient = getHttpClientBuilder();

        if(accessToken != null)
        {
            // Added after the request-cache interceptor, so OkHttp runs it second among the
            // application interceptors.
            httpClient.addInterceptor(new APIAuthInterceptor(accessToken));
        }

        OkHttpClient client = httpClient.build();

        // The shared builder keeps the client from the latest call, and build() hands that client
        // to a new Retrofit instance.
        Retrofit retrofit = builder.client(client).build();

        return retrofit.create(serviceClass);
    }
}
