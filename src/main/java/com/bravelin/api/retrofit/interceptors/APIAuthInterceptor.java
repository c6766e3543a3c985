/*
 * An OkHttp interceptor that copies each request with the token given at construction. The token
 * stays fixed for the life of the instance, so a different token needs a new interceptor.
 */
package com.bravelin.api.retrofit.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the session token the way APIClient's loopj calls do: "Authorization: Token <token>".
 */
public class APIAuthInterceptor implements Interceptor {
    private final String authToken;

    public APIAuthInterceptor(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // header replaces any Authorization value already on the request rather than adding a
        // second one.
        Request request = original.newBuilder()
                                  .header("Authorization", "Token " + authToken)
                                  .build();
        return chain.proceed(request);
    }
}
