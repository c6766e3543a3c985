/*
 * Logs each call through Timber: a verbose line with the method, URL and request body before
 * sending, then an info block with the request headers, body, status, elapsed time and full
 * response body. The response body is read into memory and the response is rebuilt so the caller
 * can still read it.
 */
package com.bravelin.api.retrofit.interceptors;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import timber.log.Timber;

public class APITimberLoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Taken before the body is serialized, so the elapsed time includes the logging work.
        long t1 = System.nanoTime();

        String requestBody;
        {
            String _requestBody = bodyToString(request);
            if (_requestBody.length() > 10_000) {
                // A body over 10,000 characters is logged as "[Body too large to log (N bytes)]",
                // where N is its character count.
                requestBody = String.format(Locale.US, "[Body too large to log (%d bytes)]", _requestBody.length());
            }
            else {
                requestBody = _requestBody;
            }

            Timber.v("%s %s\n%s", request.method(), request.url(), requestBody);
        }

        Response response = chain.proceed(request);

        // Save response to retrieve later and build it back
        ResponseBody responseBody = response.body();
        byte[] responseBodyBytes = response.body().bytes();
        String responseBodyAsString = ResponseBody.create(responseBody.contentType(), responseBodyBytes).string();

        {
            response = response.newBuilder()
                               .body(ResponseBody.create(responseBody.contentType(), responseBodyBytes))
                               .build();
        }

        long t2 = System.nanoTime();
        {
            // Nanoseconds divided by 1e6 give milliseconds, so 2,500,000 ns prints as "2.5ms".
            double ns = (t2 - t1) / 1e6;
            // The headers come from response.request() rather than from request.
            Timber.i(" " +
                             "\n---------------------" +
                             "\n%s %s" +
                             "\n%s" +
                             "\n%s" +
                             "\nRESPONSE: %d (%.1fms)" +
                             "\n%s" +
                             "\n---------------------",
                     request.method(), request.url(), headersToString(response.request()), requestBody, response.code(), ns, responseBodyAsString);
        }

        return response;
    }

    /**
     * A request without a body gives an empty string through the caught NullPointerException; a
     * write failure gives "IOException".
     */
    private static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            //noinspection ConstantConditions
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        }
        catch (final NullPointerException e) {
            return "";
        }
        catch (final IOException e) {
            return "IOException";
        }
    }

    private static String headersToString(Request request) {
        return request.headers().toString().trim();
    }
}
