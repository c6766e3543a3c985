package com.bravelin.tools.picasso.downloader;

import android.content.Context;

import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A {@link com.squareup.picasso.Downloader} backed by an OkHttp client.
 */
public class PicassoDiskFirstDownloader implements Downloader {

    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes, which still fits in an int; doubling it would
     * overflow.
     */
    private static final int MAX_DISK_CACHE_SIZE = 1024 * 1024 * 1024; // 1GB
    private static final String PICASSO_CACHE = "picasso-cache";
    final Call.Factory client;
    private final Cache cache;
    /**
     * Create a new downloader that uses the specified OkHttp instance. A response cache will not be
     * automatically configured.
     */
    public PicassoDiskFirstDownloader(OkHttpClient client) {
        this.client = client;
        // May be null when the given client has no cache; shutdown checks for this.
        this.cache = client.cache();
    }

    /**
     * Create a new downloader that installs an HTTP response cache to the default
     * cache
     * directory. The cache will be limited to a certain size.
     */
    public PicassoDiskFirstDownloader(Context context) {
        this(createDefaultCacheDir(context));
    }

    /**
     * Create a new downloader that installs an HTTP response cache to the specified
     * cache
     * directory. The cache will be limited to a certain size.
     */
    public PicassoDiskFirstDownloader(File cacheDir) {
        this(cacheDir, MAX_DISK_CACHE_SIZE);
    }

    /**
     * Create a new downloader that installs an HTTP response cache to the default
     * cache
     * directory with a specific cache size.
     */
    public PicassoDiskFirstDownloader(Context context, long maxSize) {
        this(createDefaultCacheDir(context), maxSize);
    }

    /**
     * Create a new downloader that installs an HTTP response cache to the specified
     * cache
     * directory with a specific cache size.
     */
    public PicassoDiskFirstDownloader(File cacheDir, long maxSize) {
        // Keeps up to 128 idle connections, each kept alive for 5 minutes.
        this(new OkHttpClient.Builder().cache(new Cache(cacheDir, maxSize))
                .connectionPool(new ConnectionPool(128, 5, TimeUnit.MINUTES)).build());
        // The field initializer for sharedClient runs inside the OkHttpClient constructor, so this
        // later assignment overrides it. Only a downloader that built its own client closes the
        // cache.
        sharedClient = false;
    }

    /**
     * The result of mkdirs is ignored, so the File is returned even if creating the directory
     * failed.
     */
    static File createDefaultCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), PICASSO_CACHE);
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }

    private boolean sharedClient = true;

    @Override
    public Response load(Request request) throws IOException {
        Call call = client.newCall(request);
        // Blocks the calling thread until the response arrives, and throws IOException on failure.
        return call.execute();
    }

    @Override
    public void shutdown() {
        // A client passed in by the caller keeps its cache open, since the caller owns it.
        if (!sharedClient) {
            if (cache != null) {
                try {
                    // Errors on close are swallowed, so shutdown never throws.
                    cache.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
