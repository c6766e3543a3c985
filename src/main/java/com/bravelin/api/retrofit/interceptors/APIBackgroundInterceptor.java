/*
 * An OkHttp interceptor that copies every request with APIClient's background header set to its on
 * value and passes the copy down the chain.
 */
package com.bravelin.api.retrofit.interceptors;

import com.bravelin.api.APIClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Marks a request as made in the background, with the header APIClient adds for background calls.
 */
public class APIBackgroundInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces an existing value under the same name, so the mark goes out once.
        Request request = chain.request().newBuilder()
                                         .header(APIClient.API_HEADER_BACKGROUND, APIClient.API_HEADER_BACKGROUND_ON)
                                         .build();
        return chain.proceed(request);
    }
}
