// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: disk cache lookups.
package com.nostra13.universalimageloader.utils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

import java.io.File;

public final class DiskCacheUtils {

    /** The cached file of the URI, or null when none is stored. */
    public static File findInCache(String imageUri, DiskCache diskCache) {
        File file = diskCache.get(imageUri);
        return file != null && file.exists() ? file : null;
    }

    public static boolean removeFromCache(String imageUri, DiskCache diskCache) {
        return diskCache.remove(imageUri);
    }
}
