package com.bravelin.api.retrofit.interceptors;

import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.tools.Connectivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import timber.log.Timber;

/**
 * Installed as a network interceptor, so the cache stores the headers written here, not the
 * server's.
 */
public class APIRewriteResponseCacheInterceptor implements Interceptor {
    private static final String HEADER_KEY_PRAGMA        = "Pragma";
    private static final String HEADER_KEY_CACHE_CONTROL = "Cache-Control";
    private static final String HEADER_KEY_VARY          = "Vary";
    private static final long   CACHE_MAX_STALE_OFFLINE  = /*4 weeks*/ (long) 4 * 7 * 24 * 60 * 60;
    private static final String CACHE_CONTROL            = String.format(Locale.ENGLISH, "public, only-if-cached, max-stale=%d", CACHE_MAX_STALE_OFFLINE);

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Every response is stored with "public, only-if-cached, max-stale=2419200" whatever the
        // server sent. Vary is dropped, so stored entries are not split by request headers.
        Response originalResponse = chain.proceed(chain.request());
        // Turn a POST into a GET so the response gets cached.
        forceCacheByFakingGET(originalResponse.request());
        return originalResponse.newBuilder()
                               .removeHeader(HEADER_KEY_PRAGMA)
                               .removeHeader(HEADER_KEY_CACHE_CONTROL)
                               .removeHeader(HEADER_KEY_VARY)
                               .header(HEADER_KEY_CACHE_CONTROL, CACHE_CONTROL)
                               .build();
    }

    /**
     * Faking the request being a GET because apparently a POST does not get cached.
     */
    public static void forceCacheByFakingGET(Request request) {
        // Changes the passed request in place through reflection, and only for POST: the body's
        // digest is added to the URL, which is the cache key, method becomes GET and body null. A
        // multipart POST is left as it is. Any failure is only logged. If the method is set but the
        // body field fails, the request keeps GET with its body.
        try {
            if (request == null || !TextUtils.equals(request.method(), "POST") || request.body() instanceof MultipartBody) return;

            if (request.body() != null) {
                Buffer body = new Buffer();
                request.body().writeTo(body);
                Field urlField = request.getClass().getDeclaredField("url");
                urlField.setAccessible(true);
                urlField.set(request, request.url().newBuilder().addQueryParameter("body", body.md5().hex()).build());
            }

            Field methodField = request.getClass().getDeclaredField("method");
            methodField.setAccessible(true);
            methodField.set(request, "GET");

            Field bodyField = request.getClass().getDeclaredField("body");
            bodyField.setAccessible(true);
            bodyField.set(request, null);
        }
        catch (Throwable e) {
            Timber.e(e);
        }
    }

    /**
     * True for the 504 an only-if-cached request gets on a cache miss, but only while the device
     * is online. This tells a cache miss apart from being offline.
     */
    public static <T> boolean isOnlineCacheMiss(retrofit2.Response<T> response) {
        return response != null
                && (response.code() == 504 || response.raw() != null && response.raw().code() == 504) // Code "504": "only-if-cached" error from cache.
                && Connectivity.hasAny(BaseApplication.getAppContext());
    }

    /**
     * A 304 counts as cached. Otherwise the response is cached when no network response was
     * involved.
     */
    public static <T> boolean isFromCache(retrofit2.Response<T> retrofitResponse) {
        if (retrofitResponse == null) return false;
        if (retrofitResponse.code() == 304) return true; //this might be redundant (for unmodified etags)
        okhttp3.Response response = retrofitResponse.raw();
        if (response == null) return false;
        return response.networkResponse() == null; //if network call was NOT made then return from cache
    }
}
