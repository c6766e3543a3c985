// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: why a load failed.
package com.nostra13.universalimageloader.core.assist;

import com.nostra13.universalimageloader.core.download.HttpException;

public class FailReason {

    public enum FailType {
        IO_ERROR,
        DECODING_ERROR,
        NETWORK_DENIED,
        OUT_OF_MEMORY,
        UNKNOWN
    }

    private final FailType type;
    private final Throwable cause;

    public FailReason(FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public FailType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }

    /** The HTTP status of the failed download, or 0 when the failure carries none. */
    public int getHttpStatusCode() {
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof HttpException) {
                return ((HttpException) t).getStatusCode();
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return 0;
    }
}
