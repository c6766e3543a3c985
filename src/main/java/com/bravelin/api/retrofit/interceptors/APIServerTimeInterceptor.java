/*
 * Static helpers, not an OkHttp interceptor, that read the X-Server-Time header from a Retrofit
 * response and compare it with a local time.
 */
package com.bravelin.api.retrofit.interceptors;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.tools.DateHelper;

import java.util.Calendar;

import okhttp3.Headers;

import retrofit2.Response;

public class APIServerTimeInterceptor {
    private static final String Header = "X-Server-Time";

    public static <T> String getServerTime(Response<T> response) {
        // A null response, null headers or a missing header gives null.
        if (response == null) return null;
        Headers headers = response.headers();
        if (headers == null) return null;
        return headers.get(Header);
    }

    /**
     * The header value, which may be null, is passed on to BaseResponse.getServerTimeISO
     * unchanged.
     */
    public static <T> int getServerTimeDifference(Response<T> response, Calendar localTime) {
        String headerServerTime = getServerTime(response);
        Calendar serverTime = BaseResponse.getServerTimeISO(headerServerTime, null);
        int difference = DateHelper.getServerDifference(serverTime, localTime);
        return difference;
    }
}
