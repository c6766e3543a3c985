/*
 * An OkHttp interceptor that rewrites each request URL to carry the key given at construction, and
 * leaves the method, headers and body as they were.
 */
package com.bravelin.api.tomtom.interceptors;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * TomTom takes its API key as the "key" query parameter.
 */
public class KeyAuthInterceptor implements Interceptor {
    private final String key;

    public KeyAuthInterceptor(String key) {
        this.key = key;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // setQueryParameter replaces an existing "key" parameter rather than appending a second
        // one.
        HttpUrl url = original.url().newBuilder()
                              .setQueryParameter("key", key)
                              .build();
        return chain.proceed(original.newBuilder().url(url).build());
    }
}
