/*
 * Logs each OkHttp request's method and URL before sending it, then its status code and elapsed
 * time.
 */
package com.bravelin.tools.exo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class ExoTimberLoggingInterceptor implements Interceptor  {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();

        long t1 = System.nanoTime();
        Timber.v("%s %s",
                request.method(), request.url());

        Response response = chain.proceed(request);
        // Elapsed time covers the rest of the chain; nanoseconds divided by 1e6 give milliseconds.
        long t2 = System.nanoTime();
        Timber.i("\n%s %s\nRESPONSE: %d (%.1fms)",
                request.method(), request.url(), response.code(), (t2 - t1) / 1e6d);

        return response;
    }
}
