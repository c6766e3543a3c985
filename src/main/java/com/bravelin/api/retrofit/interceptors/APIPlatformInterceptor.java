/*
 * An OkHttp interceptor that sets the client-version and user-agent headers from APIClient's
 * constants on each outgoing request.
 */
package com.bravelin.api.retrofit.interceptors;

import com.bravelin.api.APIClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The client and user-agent headers APIClient sends on every call.
 */
public class APIPlatformInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any value already set under these names, so each header goes out exactly
        // once.
        Request request = chain.request().newBuilder()
                                         .header(APIClient.API_HEADER_CLIENT, APIClient.CLIENT_VERSION_STRING)
                                         .header(APIClient.API_HEADER_USER_AGENT, APIClient.CLIENT_USER_AGENT)
                                         .build();
        return chain.proceed(request);
    }
}
