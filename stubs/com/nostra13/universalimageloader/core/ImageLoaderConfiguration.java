// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: the loader's downloader, caches and maximum image size (the screen size). The
// default memory cache keeps bitmaps up to an eighth of the heap, least recently used out first;
// the disk cache lives in the app's cache directory.
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

public final class ImageLoaderConfiguration {
    final Resources resources;
    final ImageDownloader downloader;
    final MemoryCache memoryCache;
    final DiskCache diskCache;
    private final ImageSize maxImageSize;

    private ImageLoaderConfiguration(Builder builder) {
        resources = builder.context.getResources();
        downloader = builder.downloader != null ? builder.downloader
                : DefaultConfigurationFactory.createImageDownloader(builder.context);
        memoryCache = builder.memoryCache != null ? builder.memoryCache : new LruMemoryCache();
        // The disk cache is always this folder in the app's cache directory, because this stub's
        // Builder has no diskCache option; Universal Image Loader's Builder lets the caller set
        // the disk cache and its limits.
        diskCache = new DiskCache(new File(builder.context.getCacheDir(), "uil-images"));
        DisplayMetrics metrics = resources.getDisplayMetrics();
        maxImageSize = new ImageSize(metrics.widthPixels, metrics.heightPixels);
    }

    public ImageSize getMaxImageSize() {
        return maxImageSize;
    }

    public static class Builder {
        private final Context context;
        private ImageDownloader downloader;
        private MemoryCache memoryCache;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder imageDownloader(ImageDownloader imageDownloader) {
            downloader = imageDownloader;
            return this;
        }

        public Builder memoryCache(MemoryCache cache) {
            memoryCache = cache;
            return this;
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }

    private static final class LruMemoryCache implements MemoryCache {
        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        @Override
        public boolean put(String key, Bitmap value) {
            cache.put(key, value);
            return true;
        }

        @Override
        public Bitmap get(String key) {
            return cache.get(key);
        }

        @Override
        public void clear() {
            cache.evictAll();
        }
    }
}
