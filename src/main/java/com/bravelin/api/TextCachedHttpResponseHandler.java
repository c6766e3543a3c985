/*
 * Extends loopj's TextHttpResponseHandler with a stored throwable and a clear-cache flag that
 * callers set and read around a request.
 */
package com.bravelin.api;

import com.loopj.android.http.TextHttpResponseHandler;

public abstract class TextCachedHttpResponseHandler extends TextHttpResponseHandler {

    private Throwable throwable = null;
    private boolean shouldClearCacheDueToError = false;

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean isShouldClearCacheDueToError() {
        return shouldClearCacheDueToError;
    }

    public void setShouldClearCacheDueToError(boolean shouldClearCacheDueToError) {
        this.shouldClearCacheDueToError = shouldClearCacheDueToError;
    }

    public boolean hasThrowable() { return throwable != null; }

    /**
     * Only status 304 counts as served from cache; the handler keeps no other cache state.
     */
    public boolean isFromCache(int statusCode) {
        return statusCode == 304;
    }
}
