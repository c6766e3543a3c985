/*
 * Wraps a TextHttpResponseHandler to add response caching, cancellation checks, main-thread
 * delivery and error logging. On success it stores the body under the cache key. It then drops the
 * callback if APIClient reports the context as cancelled, and otherwise calls the wrapped handler
 * directly when the handler is in synchronous mode or already on the UI thread, or posts the call
 * to the main looper if a context is set. On a failure with status 0, a cached body is replayed as
 * a 200 success; other failures go to the wrapped handler, and the cache entry is then cleared.
 * After each delivered callback, a wrapped TextCachedHttpResponseHandler can ask for the cache
 * entry to be cleared or have its throwable reported with the method, token and post data stored
 * here.
 */
package com.bravelin.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.tools.Tools;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import timber.log.Timber;

public class APIClientResponseHandler extends TextHttpResponseHandler {

    /**
     * Receives every callback that survives the cancellation check.
     */
    private final TextHttpResponseHandler externalHandler;
    /**
     * Stays 0 until setContext receives a non-null context; it is the key passed to
     * APIClient.isCancelled.
     */
    private int contextHashCode;

    /**
     * A null or empty key turns off caching in both success and failure paths.
     */
    private String cacheKey;
    private String method;
    private String token;
    private String postData;
    private final boolean log;
    /**
     * Needed only for off-thread delivery; without it, callbacks from a background thread are
     * dropped.
     */
    private Context context;

    /**
     * Logging is on by default.
     */
    public APIClientResponseHandler(TextHttpResponseHandler handler) {
        this(handler, true);
    }

    public APIClientResponseHandler(TextHttpResponseHandler handler, boolean log) {
        super();
        externalHandler = handler;
        this.log = log;
    }

    /**
     * The hash code is the key APIClient.isCancelled checks; the context lets a callback from a
     * background thread be posted to the main thread. A null context leaves both unchanged.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.context = context;
            contextHashCode = context.hashCode();
        }
    }

    public void setCacheKey(String key) {
        cacheKey = key;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public boolean useCache() {
        return !TextUtils.isEmpty(cacheKey);
    }

    public void clearCached() {
        CacheHelper.clearCache(cacheKey);
    }

    public String getCached() {
        return CacheHelper.getCache(cacheKey);
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getPostData() {
        return postData;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final String responseString,
                          final Throwable throwable) {
        if (log) {
            Timber.d("RESPONSE: %s", Tools.join(": ", new String[]{getMethod(), String.valueOf(statusCode), responseString}));
            Timber.e(throwable, null);
        }

        if (APIClient.isCancelled(contextHashCode)) {
            return;
        }
        // Status 0 carries no HTTP reply. Only then is a cached body tried, and only if caching is
        // on and the stored text is not empty.
        if (statusCode == 0 && useCache()) {
            // maybe we have cached version?
            final String cache = getCached();
            if (!TextUtils.isEmpty(cache)) {
                if (log) {
                    Timber.d("CACHED[%s]", cacheKey);
                }
                // Goes through this class's own onSuccess, so the cached text is stored again,
                // checked for cancellation again, and logged as a response.
                onSuccess(200, null, cache);
                return;
            }
        }

        // A callback made here runs before the cache is cleared and before the throwable is
        // logged, in that order.
        if (getUseSynchronousMode() || Tools.isUIThread()) {
            externalHandler.onFailure(statusCode, headers, responseString, throwable);
            // After a failed call with no usable fallback, the stored entry is removed so that a
            // later status-0 failure does not replay it.
            CacheHelper.clearCache(cacheKey);
            logThrowableIfNeeded(responseString);
        } else {
            // Off the UI thread with no context, the wrapped handler is never told of the failure.
            if (context != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        externalHandler.onFailure(statusCode, headers, responseString, throwable);
                        // remove cache
                        CacheHelper.clearCache(cacheKey);
                        logThrowableIfNeeded(responseString);
                    }
                });
            }
        }
    }

    @Override
    public void onProgress(final long bytesWritten, final long totalSize) {
        // Progress is also dropped for a cancelled context, and is always delivered on the main
        // thread; unlike success and failure, it does not need a context to be set.
        if (APIClient.isCancelled(contextHashCode)) {
            return;
        }
        if (!Tools.isUIThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    externalHandler.onProgress(bytesWritten, totalSize);
                }
            });
        } else {
            externalHandler.onProgress(bytesWritten, totalSize);
        }
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
        if (log) {
            Timber.d("RESPONSE: %s", Tools.join(": ", new String[]{getMethod(), String.valueOf(statusCode), responseString}));
        }

        // save to cache if we use cache
        if (useCache()) {
            // Stored before the cancellation check, so the cache is refreshed even when no one
            // receives the callback.
            CacheHelper.setCache(cacheKey, responseString);
        }

        // don't run any callback if context was cancelled
        if (APIClient.isCancelled(contextHashCode)) {
            return;
        }

        if (getUseSynchronousMode() || Tools.isUIThread()) {
            externalHandler.onSuccess(statusCode, headers, responseString);
            // Runs after the wrapped handler, because that handler sets the clear-cache flag while
            // it handles the body.
            clearCacheIfNeeded();
            logThrowableIfNeeded(responseString);
        } else {
            if (context != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        externalHandler.onSuccess(statusCode, headers, responseString);
                        clearCacheIfNeeded();
                        logThrowableIfNeeded(responseString);
                    }
                });
            }
        }
    }

    /**
     * Removes the entry that onSuccess just stored when the wrapped handler flagged an error in
     * it; other handler types keep the entry.
     */
    private void clearCacheIfNeeded() {
        if (externalHandler != null && externalHandler instanceof TextCachedHttpResponseHandler &&
                ((TextCachedHttpResponseHandler) externalHandler).isShouldClearCacheDueToError()) {
            CacheHelper.clearCache(cacheKey);
        }
    }

    /**
     * Reports the wrapped handler's stored throwable together with the request's method, token and
     * post data, so those setters must be called before the response arrives for the report to
     * carry them.
     */
    private void logThrowableIfNeeded(String response) {
        if (externalHandler != null && externalHandler instanceof TextCachedHttpResponseHandler) {
            TextCachedHttpResponseHandler cachedHandler = ((TextCachedHttpResponseHandler) externalHandler);
            if (cachedHandler.hasThrowable()) {
                APIClient.logAPIException(getMethod(), getToken(), getPostData(), response, cachedHandler.getThrowable());
            }
        }
    }

}
