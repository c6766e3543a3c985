// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: an HTTP status that made a download fail.
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;

public class HttpException extends IOException {
    private final int statusCode;

    public HttpException(int statusCode) {
        this(statusCode, null);
    }

    public HttpException(int statusCode, Throwable cause) {
        super("HTTP " + statusCode, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
