// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: the loader's log switch.
package com.nostra13.universalimageloader.utils;

import android.util.Log;

public final class L {
    private static volatile boolean writeLogs = true;

    public static void writeLogs(boolean writeLogs) {
        L.writeLogs = writeLogs;
    }

    /**
     * Logs the message unformatted; the library's L.e also takes String.format arguments.
     */
    public static void e(Throwable t, String message) {
        if (writeLogs) {
            Log.e("ImageLoader", message, t);
        }
    }
}
