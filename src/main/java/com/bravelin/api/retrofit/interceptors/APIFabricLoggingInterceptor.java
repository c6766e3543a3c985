/*
 * Reports failed HTTP calls to Firebase Crashlytics as custom keys plus a recorded marker
 * exception. The interceptor passes successful responses through. For any other response with a
 * body, it reads the body, sets the URL, headers, request payload and response text, records
 * APIResponseException and returns a response rebuilt from that text. Static logAPIException
 * overloads let other code report a Request with a Throwable, a Retrofit response or a response
 * string; the Retrofit-response and string forms end in the three-argument one.
 */
package com.bravelin.api.retrofit.interceptors;

import android.text.TextUtils;

import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import timber.log.Timber;

public class APIFabricLoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // isSuccessful() means a 2xx code.
        if (response.isSuccessful()) return response;

        ResponseBody body = response.body();
        // A non-successful response without a body is returned without any logging.
        if (body == null) {
            // No body
            return response.newBuilder().body(null).build();
        }

        String responseBodyString = bodyToString(response);
        // The body has been consumed by now, so a failed read leaves the rebuilt response with an
        // empty body.
        if (responseBodyString == null) responseBodyString = "";
        String url = request.url().toString();
        String headers = request.headers().toString();
        String requestBodyString = bodyToString(request);
        logAPIException(url, headers, requestBodyString, responseBodyString);

        // The text is re-encoded with String.getBytes() under the original content type.
        return response.newBuilder()
                       .body(ResponseBody.create(body.contentType(), responseBodyString.getBytes()))
                       .build();
    }

    /**
     * A request without a body gives "(null)" through the caught NullPointerException; a write
     * failure gives "did not work".
     */
    public static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        }
        catch (final NullPointerException e) {
            return "(null)";
        }
        catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Any Throwable while reading the raw body falls back to errorBody(); if that also fails, null
     * is returned.
     */
    public static <T> String bodyToString(final retrofit2.Response<T> response) {
        String detail;
        try {
            detail = response.raw().body().string();
        }
        catch (Throwable e) {
            try {
                detail = response.errorBody().string();
            }
            catch (Throwable e2) {
                return null;
            }
        }
        return detail;
    }

    public static String bodyToString(final okhttp3.Response response) {
        String detail;
        try {
            detail = response.body().string();
        }
        catch (Throwable e) {
            Timber.e(e);
            return null;
        }
        return detail;
    }

    public static void logAPIException(String url, String headers, String requestBodyString, String responseBodyString) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("api_url", url);
        // Null or empty headers are stored as "empty", so the key gets text either way.
        if (TextUtils.isEmpty(headers)) headers = "empty";
        crashlytics.setCustomKey("api_headers", headers);
        crashlytics.setCustomKey("api_payload", requestBodyString);
        FirebaseCrashlyticsHelper.setLongString("api_response", responseBodyString);
        FirebaseCrashlyticsHelper.recordException(new APIResponseException());
    }

    /**
     * Records the given throwable itself; no response key is set.
     */
    public static void logAPIException(Request request, Throwable throwable) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String url = request.url().toString();
        String headers = request.headers().toString();
        String requestBodyString = bodyToString(request);
        crashlytics.setCustomKey("api_url", url);
        crashlytics.setCustomKey("api_headers", headers);
        crashlytics.setCustomKey("api_payload", requestBodyString);
        FirebaseCrashlyticsHelper.recordException(throwable);
    }

    public static <T> void logAPIException(Request request, retrofit2.Response<T> response) {
        logAPIException(request, bodyToString(response));
    }

    public static <T> void logAPIException(Request request, String responseBody) {
        logAPIException(request, responseBody, null);
    }

    public static void logAPIException(Request request, String responseBody, String requestId) {
        // Ignore non-existing pages:
        if (TextUtils.equals(responseBody, "{\"detail\":\"Invalid page.\"}")) return;

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("api_url", request.url().toString());
        crashlytics.setCustomKey("api_headers", request.headers().toString());
        crashlytics.setCustomKey("api_requestId", requestId);
        crashlytics.setCustomKey("api_payload", bodyToString(request));
        // A null or empty body is reported as "(null)"; requestId is null when this is reached
        // through the two-argument overload.
        if (TextUtils.isEmpty(responseBody)) responseBody = "(null)";
        FirebaseCrashlyticsHelper.setLongString("api_response", responseBody);
        FirebaseCrashlyticsHelper.recordException(new APIResponseException());
    }

    /**
     * Marker type recorded so that the custom keys set just before are reported along with it.
     */
    private static class APIResponseException extends Throwable {
    }
}
