package com.bravelin.api.httpcache;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.api.httpcache.db.HttpCacheController;
import com.bravelin.api.httpcache.db.HttpCacheEntity;

import timber.log.Timber;

public class CacheHelper {    
    
    /**
     * Get the cache data.
     * 
     * @param key The key.
     * 
     * @return The cache data.
     */
    public static String getCache(String key) {
        // A null or empty key never reaches the database, and the caller gets null, the same as a
        // cache miss.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        
        return HttpCacheController.getCacheByUrl(key);
    }
    
    /**
     * Get the cache key.
     * 
     * @param url The URL.
     * 
     * @return The key.
     */
    public static String getKey(String url) {
        return getKey(url, null);
    }
    
    /**
     * Get the cache key.
     * 
     * @param url The URL.
     * @param request The request data.
     * 
     * @return The key.
     */
    public static String getKey(String url, String request) {
        // With no URL there is no key, so setCache and clearCache do nothing with the null result.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        
        if (TextUtils.isEmpty(request)) {
            return url;
        } else {
            // URL and request are joined with no separator, so "v1/event" and "{\"id\":5}" give
            // "v1/event{\"id\":5}". An empty request gives the bare URL, the same key as
            // getKey(url).
            return url += request;
        }
    }
    
    /**
     * Sets the cache.
     * 
     * @param key The key.
     * @param data The data.
     */
    public static void setCache(String key, String data) {
        // Empty data is never stored, so an empty body cannot be cached.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(data)) {
            return;
        }
        
        Timber.i("CACHE: Setting cache: %s", key);
        
        HttpCacheEntity cache = new HttpCacheEntity(key, data);
        
        HttpCacheController.addOrUpdate(cache);
    }
    
    /**
     * Removes the specified resource key from the cache.
     *
     * @param key The key to remove.
     */
    public static void clearCache(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        
        Timber.i("CACHE: Clearing key: %s", key);
        
        HttpCacheEntity cache = new HttpCacheEntity(key, null);
        
        HttpCacheController.delete(cache);
    }
    
    /**
     * Clears all cache data from local storage.
     */
    public static void clearCache(Context context) {
        Timber.i("CACHE: Clearing all cache");
        
        HttpCacheController.clearLocalCache();
        
        // Resetting the flag lets the next seed() call refill the cleared cache for this app
        // version.
        CacheSeeder.setCacheSeeded(context, false);
    }
    
    /**
     * Clear all expired cache data from local storage.
     */
    public static void clearExpired() {
        Timber.i("CACHE: Clearing expired");
        
        HttpCacheController.clearExpired();
    }
}
