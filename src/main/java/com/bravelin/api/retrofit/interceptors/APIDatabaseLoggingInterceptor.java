/*
 * When a stored preference is on, records each call into RequestsDatabase under a random id and
 * the tag given to the constructor. Two rows share that id: one added before the call with its
 * response fields null, and one added after with the response code, headers, body and time. The
 * flag is read lazily from default shared preferences and cached in a static field; toggle writes
 * the preference and the cached value together.
 */
package com.bravelin.api.retrofit.interceptors;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.db.realm.requests.RequestsDatabase;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class APIDatabaseLoggingInterceptor implements Interceptor {
    private final String tag;
    private static final String KEY = "bravelin.requests_log";
    /**
     * null means the preference has not been read yet.
     */
    private static Boolean _on = null;

    public APIDatabaseLoggingInterceptor(String tag) {
        this.tag = tag;
    }

    public static boolean isOn() {
        if (_on == null) {
            Context context = BaseApplication.getAppContext();
            // Returns false without caching it, so a later call reads the preference once a
            // context exists.
            if (context == null) return false;
            _on = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
        }
        return _on;
    }

    public static void toggle(Context context, boolean on) {
        // commit() writes synchronously, and updating _on as well lets isOn() reflect the change
        // without rereading.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, on).commit();
        _on = on;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (!isOn()) return chain.proceed(request);

        String id = UUID.randomUUID().toString();
        String method = request.method();
        String url = request.url().toString();
        String headers = headersToString(request);
        String requestBody;

        {
            String _requestBody = bodyToString(request);
            // A body over 10,000 characters is replaced by a quoted note, so a 12,345-character
            // body is stored as "Body too large to log (12345 bytes)" in quotes.
            if (_requestBody.length() > 10_000) {
                requestBody = String.format(Locale.US, "\"Body too large to log (%d bytes)\"", _requestBody.length());
            }
            else {
                requestBody = _requestBody;
            }
        }

        Calendar requestDate = Calendar.getInstance();

        RequestsDatabase db = RequestsDatabase.instance();
        db.add(RequestsDatabase.convertItem(id, tag, requestDate, method, url, headers, requestBody, null, null, null, null));

        Response response;
        // If proceed throws, only the first row exists for this id.
        response = chain.proceed(request);

        // Save response to retrieve later and build it back
        ResponseBody responseBody = response.body();

        // bytes() consumes the body, so the response is rebuilt below from these bytes for the
        // caller to read again.
        byte[] responseBodyBytes = response.body().bytes();
        // The whole body is held in memory as bytes and decoded with the body's content type.
        String responseBodyAsString = ResponseBody.create(responseBody.contentType(), responseBodyBytes).string();

        //build new response so can read it later
        response = response.newBuilder()
                           .body(ResponseBody.create(responseBody.contentType(), responseBodyBytes))
                           .build();


        int responseCode;
        Calendar responseDate;
        String responseHeaders;
        responseCode = response.code();
        responseDate = Calendar.getInstance();
        responseHeaders = response.headers().toString();

        db.add(RequestsDatabase.convertItem(id, tag, requestDate, method, url, headers, requestBody, responseDate, responseCode, responseHeaders, responseBodyAsString));

        return response;
    }

    private static String headersToString(Request request) {
        return request.headers().toString().trim();
    }

    /**
     * A request with no body throws NullPointerException here and is logged as an empty string; a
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
}
