package com.bravelin.api.httpcache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.GetContract;
import com.bravelin.api.contracts.SearchResponse;
import com.bravelin.api.data.Event;
import com.bravelin.tools.Tools;

import timber.log.Timber;

public class CacheSeeder {
    
    /**
     * Seeds the initial cache from pre-defined JSON.
     * 
     * @param context The application context.
     */
    public static void seed(Context context) {
        // Check if the cache was already seeded, if so, stop immediately.
        if (isCacheSeeded(context)) {
            return;
        }
        
        // Seeding runs on an AsyncTask, so seed() returns before any entry is written and early
        // lookups can miss.
        SeedTask task = new SeedTask();
        task.execute(context);
    }
    
    /**
     * Seeds the initial 'event' cache.
     * 
     * @param context The application context.
     */
    public static void seedEvents(Context context) {
        // With a null response nothing is cached, but the seeded flag is already true, so this
        // version does not try again.
        SearchResponse response = SearchResponse.fromJsonAssetSafe(context, "cache-seed-events.json", SearchResponse.class);
        if (response == null) {
            return;
        }
        
        Timber.i("CACHE: Seeding events");
        
        // Cache all them.
        for (Event event : response.events) {
            // Events without an id get a null key, and setCache skips them. A seeded entry is
            // found only by a lookup that builds the same absolute URL and contract JSON.
            CacheHelper.setCache(getEventKey(event), event.toJson());
        }
    }

    /**
     * Mark the cache as seeded for this version.
     * 
     * @param context The application context.
     * @param seeded TRUE for seeded, FALSE to mark as unseeded.
     */
    public static void setCacheSeeded(Context context, boolean seeded) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        // The preference key includes the version name, so each new app version seeds again.
        // commit() writes synchronously, so the flag is stored before seeding starts.
        e.putBoolean("preferences_cache_seeded" + Tools.getVersionName(context), seeded);
        e.commit();
    }
    
    /**
     * Determines whether the cache is seeded.
     * 
     * @param context The application context.
     * @return TRUE if the cache was already seeded, FALSE if not.
     */
    private static boolean isCacheSeeded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when no flag exists, as on the first run of a version.
        return prefs.getBoolean("preferences_cache_seeded" + Tools.getVersionName(context), false);
    }

    /**
     * Gets the key for the given event. 
     * 
     * @param event The event to get the key for.
     * @return The key.
     */
    private static String getEventKey(Event event) {
        if (event == null || event.id == null) {
            return null;
        }

        GetContract contract = new GetContract();
        contract.id = event.id;

        return CacheHelper.getKey(APIClient.getAbsoluteUrl("v1/event"), contract.toJson());
    }
    
    /**
     * Task for seeding the initial cache.
     */
    private static class SeedTask extends AsyncTask<Context, Void, Boolean> {
        /**
         * Executes cache seed task.
         */
        @Override
        protected Boolean doInBackground(Context... params) {
            // Guards against execute() being called without a context.
            if (params.length == 0) {
                return false;
            }
            
            Context context = params[0];
            
            // Mark the cache as seeded before starting the process.
            // If an exception occurs, we don't want this to keep getting run.
            CacheSeeder.setCacheSeeded(context, true);
            
            try {                
                // Seed events.
                CacheSeeder.seedEvents(context);
            }
            catch (Throwable ex) {
                // Throwable also catches errors. The flag is already set, so a failed seed is
                // retried only after clearCache(Context) or a version change.
                Timber.e(ex, null);
                return false;
            }
            
            return true;
        }
    }
}
