/*
 * Posts an event on the app bus for responses with code 429, 401 or 417, and returns every
 * response unchanged; other codes post nothing. The 417 event carries an AppUpdate taken from the
 * body's app_update field when that field is present.
 */
package com.bravelin.api.retrofit.interceptors;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseStatusResponse;
import com.bravelin.api.data.AppUpdate;
import com.bravelin.bus.BusProvider;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class APIGlobalErrorInterceptor implements Interceptor {
    /**
     * HttpURLConnection defines no constant for 429, so it is declared here.
     */
    public static final int SC_TOO_MANY_REQUESTS = 429;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        switch (response.code()) {
            case SC_TOO_MANY_REQUESTS:
                BusProvider.instance().post(new TooManyRequests());
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                BusProvider.instance().post(new Unauthorized());
                break;
            case 417:
                BusProvider.instance().post(UpdateRequired.build(request, response));
                break;
        }
        return response;
    }

    public static class TooManyRequests {

    }

    public static class Unauthorized {

    }

    public static class UpdateRequired {

        public AppUpdate data;

        /**
         * data starts as an empty AppUpdate, so it is not null even when the body is missing,
         * unreadable or lacks app_update.
         */
        public static UpdateRequired build(Request request, Response response) {
            UpdateRequired result = new UpdateRequired();
            result.data = new AppUpdate();
            if (response.body() == null) return result; // Just in case...
            // Peek so the body stays readable for the caller.
            String body;
            try {
                // Long.MAX_VALUE puts no limit on how many bytes are copied; an IOException is
                // treated as no body.
                body = response.peekBody(Long.MAX_VALUE).string();
            }
            catch (IOException e) {
                body = null;
            }
            if (!TextUtils.isEmpty(body)) {
                BaseStatusResponse response2 = BaseStatusResponse.fromJsonSafe(body, BaseStatusResponse.class);
                if (response2.app_update != null) result.data = response2.app_update;
            }
            return result;
        }
    }
}
