/*
 * Configures the app-wide Picasso singleton. initializeSafe builds a Picasso with either an LRU
 * memory cache or no cache, plus a disk-first downloader, and installs it as the global instance.
 * It must run before any Picasso.get() call, because Picasso rejects a singleton once one exists.
 * The Throwable catch logs that failure, or any other setup error, instead of crashing.
 */
package com.bravelin.tools.picasso;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.tools.picasso.downloader.PicassoDiskFirstDownloader;
import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

public class PicassoProvider {

    /**
     * Kept so clearMemoryCache can reach it; null until initialize has run.
     */
    private Cache cache;

    private static PicassoProvider THIS;

    public static PicassoProvider getInstance() {
        if (THIS == null) {
            THIS = new PicassoProvider();
        }

        return THIS;
    }

    public static void ensureTls12(BaseApplication baseApplication) {
    }

    public void initializeSafe(Context context, boolean memoryCache) {
        try {
            initialize(context, memoryCache);
        } catch (Throwable throwable) {
            Timber.e(throwable);
        }
    }

    private void initialize(Context context, boolean memoryCache) {
        Picasso.Builder builder = new Picasso.Builder(context);

        // Cache.NONE stores nothing, so with memoryCache false every image is read again through
        // the downloader.
        cache = memoryCache ? new LruCache(context) : Cache.NONE;

        Picasso picasso = builder
                .memoryCache(cache)
                .downloader(new PicassoDiskFirstDownloader(context))
                .build();
        Picasso.setSingletonInstance(picasso);
    }

    /**
     * Does nothing before initialization, and has no effect when the cache is Cache.NONE.
     */
    public void clearMemoryCache() {
        if (cache != null) {
            cache.clear();
        }
    }

}
