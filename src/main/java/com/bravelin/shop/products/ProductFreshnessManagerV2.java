/*
 * Keeps one process-wide freshness cache, loaded from a preference whose key embeds the bar
 * number. A listener writes the whole cache back after every add or clear. addAll suspends those
 * writes for the batch, and enableSave then writes once. An id counts as new when it was recorded
 * within the cache's one-day window or was never recorded at all.
 */
package com.bravelin.shop.products;

import com.bravelin.BaseApplication;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.preferences.PreferenceCustom;

import java.util.Locale;
import java.util.Set;

public class ProductFreshnessManagerV2 {

    private static final String KEY_PREFERENCE_FORMAT = "product_freshness_manager_v2_key_%d";

    private static ProductFreshnessManagerV2 THIS = null;
    private boolean saveDisabled;

    /**
     * Only the first call's bar picks the preference key. Later calls with another bar still
     * return that first instance.
     */
    public static ProductFreshnessManagerV2 getInstance(int bar) {
        if (THIS == null) {
            THIS = new ProductFreshnessManagerV2(bar);
        }
        return THIS;
    }

    private final PreferenceCustom<ProductFreshnessCacheV2> preference;
    private ProductFreshnessCacheV2 cache;

    private ProductFreshnessManagerV2(int bar) {

        preference = new PreferenceCustom<>(BaseApplication.getAppContext(),
                String.format(Locale.ENGLISH, KEY_PREFERENCE_FORMAT, bar),
                ProductFreshnessCacheV2.class);
        // Falls back to an empty cache when nothing is stored yet.
        this.cache = preference.get();
        if (this.cache == null) {
            this.cache = new ProductFreshnessCacheV2();
        }
        // The cache's listener field is transient, so it must be attached again after every load.
        cache.setOnChangeListener(handler);
    }

    /**
     * Field initializers run before the constructor body, so handler is already set when the
     * constructor attaches it.
     */
    private DoneHandler<String> handler = new DoneHandler<String>() {
        @Override
        public void onDone(String s) {
            if (!saveDisabled) {
                preference.set(cache);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {

        }
    };

    public void disableSave() {
        saveDisabled = true;
    }

    public void enableSave() {
        saveDisabled = false;
        // Writes the cache once, even if the batch added nothing.
        handler.onDone(null);
    }

    /**
     * Returns false only for an id recorded more than a day ago. An id added just now, or one
     * never added, returns true.
     */
    public boolean isNew(String id) {
        if (cache.isValid(id)) {
            return true;
        }
        if (!cache.containsKey(id)) {
            return true;
        }
        return false;
    }

    public void addAll(Set<String> keys) {

        disableSave();
        for (String key: keys) {
            add(key);
        }
        enableSave();
    }

    public void add(String id) {
        if (id == null) {
            return;
        }
        // Existing ids keep their first add time, so calling add again does not extend their
        // window.
        if (cache.containsKey(id)) {
            return;
        }
        cache.add(id);
    }

    public void clear() {
        if (cache == null) {
            return;
        }
        cache.clear();
    }
}
