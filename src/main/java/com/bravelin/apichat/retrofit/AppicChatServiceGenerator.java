/*
 * Builds Retrofit clients for the chat API. The base URL comes from default shared preferences
 * under the key api-chat, with a built-in fallback, and is read when the class is first
 * initialized. Every client shares one disk cache and the cache interceptors, and gets an auth
 * interceptor only when a token is passed.
 */
package com.bravelin.apichat.retrofit;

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

public class AppicChatServiceGenerator {
    private static String ROOT_API_URL;
    private static final long CACHE_MAX_SIZE = 10 * 1024 * 1024;
    /**
     * Ten megabytes under the app cache directory, created during class initialization, so the
     * application context must already exist by then.
     */
    private static final Cache RESPONSE_CACHE = new Cache(new File(BaseApplication.getAppContext().getCacheDir(), "responses_chat"), CACHE_MAX_SIZE);

    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(getAbsoluteUrl())
            .addConverterFactory(GsonConverterFactory.create());

    public static String getAbsoluteUrl() {
        if (ROOT_API_URL == null) {
            // Read lazily and kept in the static field; later calls return the field without
            // touching preferences.
            ROOT_API_URL = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
                    .getString("api-chat", "https://chat.messenger.example/");
        }
        return ROOT_API_URL;
    }

    public static void setAbsoluteUrl(String url) {
        // commit writes synchronously, so the new value is stored before the field is updated.
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
                .edit()
                .putString("api-chat", url)
                .commit();
        ROOT_API_URL = url;
    }

    private static OkHttpClient.Builder getHttpClientBuilder() {
        // The request interceptor is an application interceptor and runs before the cache is
        // consulted. The response interceptor is a network interceptor, so it runs only on
        // responses fetched from the server, before the cache stores them. The pool keeps up to
        // 128 idle connections for five minutes.
        return new OkHttpClient.Builder()
                .cache(RESPONSE_CACHE)
                .addInterceptor(new APIRewriteRequestCacheInterceptor())
                .addNetworkInterceptor(new APIRewriteResponseCacheInterceptor())
                .connectionPool(new ConnectionPool(128, 5, TimeUnit.MINUTES));
    }

    public static AppicChatClient createService(String token) {
        OkHttpClient.Builder httpClientBuilder = getHttpClientBuilder();

        if (token != null) {
            httpClientBuilder.addInterceptor(new APIAuthInterceptor(token));
        }

        // The shared builder gets a fresh OkHttpClient on every call. Each service therefore has
        // its own connection pool; all share one cache.
        return builder.client(httpClientBuilder.build()).build().create(AppicChatClient.class);
    }
}
