// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: the bitmap memory cache; NONE keeps nothing.
package com.nostra13.universalimageloader.cache.memory;

import android.graphics.Bitmap;

/**
 * Lacks the library's remove and keys methods.
 */
public interface MemoryCache {

    MemoryCache NONE = new MemoryCache() {
        @Override
        public boolean put(String key, Bitmap value) {
            return false;
        }

        @Override
        public Bitmap get(String key) {
            return null;
        }

        @Override
        public void clear() {
        }
    };

    boolean put(String key, Bitmap value);

    Bitmap get(String key);

    void clear();
}
