package com.bravelin.api.retrofit.interceptors;

import com.bravelin.BaseApplication;
import com.bravelin.tools.Connectivity;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class APIRewriteRequestCacheInterceptor implements Interceptor {
    private final boolean offlineOnly;
    private static final String HEADER_KEY_CACHE_CONTROL = "Cache-Control";
    private static final String HEADER_KEY_PRAGMA        = "Pragma";
    private static final long   CACHE_MAX_AGE_ONLINE     = /*1 min*/ (long) 1 * 60;
    /**
     * 4 * 7 * 24 * 60 * 60 = 2,419,200 seconds; the long cast on the first factor makes the whole
     * product long.
     */
    private static final long   CACHE_MAX_STALE_OFFLINE  = /*4 weeks*/ (long) 4 * 7 * 24 * 60 * 60;
    private static final String CACHE_CONTROL_CONNECTED  = String.format(Locale.ENGLISH, "public, max-age=%d", CACHE_MAX_AGE_ONLINE);
    private static final String CACHE_CONTROL_OFFLINE    = String.format(Locale.ENGLISH, "public, only-if-cached, max-stale=%d", CACHE_MAX_STALE_OFFLINE);

    public APIRewriteRequestCacheInterceptor() {
        this(false);
    }

    /**
     * true forces the offline branch even when a connection exists.
     */
    public APIRewriteRequestCacheInterceptor(boolean offlineOnly) {
        this.offlineOnly = offlineOnly;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String cacheControlValue;
        if (offlineOnly || !Connectivity.hasAny(BaseApplication.getAppContext())) {
            cacheControlValue = CACHE_CONTROL_OFFLINE;
            // Turn a POST into a GET so it can be served from the cache.
            APIRewriteResponseCacheInterceptor.forceCacheByFakingGET(request);
        }
        else {
            cacheControlValue = CACHE_CONTROL_CONNECTED;
        }
        // newBuilder reads the request after the in-place change above, so the sent request
        // carries the rewritten method and URL.
        return chain.proceed(request.newBuilder()
                                    .removeHeader(HEADER_KEY_PRAGMA)
                                    .header(HEADER_KEY_CACHE_CONTROL, cacheControlValue)
                                    .build()
        );
    }
}
