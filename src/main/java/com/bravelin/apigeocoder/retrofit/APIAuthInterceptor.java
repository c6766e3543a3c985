/*
 * An OkHttp interceptor that asks Session for the token on every request, so a login or logout
 * applies without rebuilding the client.
 */
package com.bravelin.apigeocoder.retrofit;

import android.text.TextUtils;

import com.bravelin.session.Session;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The geocoder is given no token by its generator, so the current session token is read per
 * request and sent as "Authorization: Token <token>". Without a session the request goes out
 * unchanged.
 */
public class APIAuthInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String token = Session.instance().getToken();
        // isEmpty treats a null token and an empty token alike, and in both cases the request is
        // sent without an Authorization header.
        if (TextUtils.isEmpty(token)) return chain.proceed(original);
        Request request = original.newBuilder()
                                  .header("Authorization", "Token " + token)
                                  .build();
        return chain.proceed(request);
    }
}
