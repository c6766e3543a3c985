/*
 * Keeps search presets in a preference-backed cache and refreshes them from the API. scheduleGet
 * starts an asynchronous request and at once returns whatever is already cached, so the first call
 * on a fresh install can return null. When the request finishes, a successful non-null body
 * replaces the cache and the cached value is posted on the main-thread bus. On an HTTP error or a
 * network failure the error is logged and the previous cache is posted instead, so subscribers get
 * either fresh or old presets, and nothing while the cache is still empty.
 */
package com.bravelin.tools.search;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.search.SearchPresetsResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.tools.preferences.PreferenceCustom;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchPresetsManager {
    private static SearchPresetsManager instance;
    /**
     * Preference key the presets are stored under; changing it leaves presets saved under the old
     * key unread.
     */
    private static final String KEY = "com.bravelin.search.presets.v1";

    private final MainThreadBus bus;
    private final PreferenceCustom<SearchPresetsResponse> pref;

    private final AppicClient client;

    /**
     * Lazily creates the shared instance on the first call and returns that same instance on every
     * later call.
     */
    public static SearchPresetsManager instance() {
        if (instance == null) {
            instance = new SearchPresetsManager();
        }
        return instance;
    }

    private SearchPresetsManager() {
        bus = BusProvider.instance();
        pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, SearchPresetsResponse.class);

        client = AppicServiceGenerator.createService(AppicClient.class, null);
    }

    /**
     * The returned value is the cache as it stood before this request; callers that want the fresh
     * result must listen on the bus.
     */
    public SearchPresetsResponse scheduleGet() {
        client.searchGetPresets().enqueue(new Callback<SearchPresetsResponse>() {
            @Override
            public void onResponse(Call<SearchPresetsResponse> call, Response<SearchPresetsResponse> response) {

                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    post();
                    return;
                }

                SearchPresetsResponse ret = response.body();
                // A successful response with no body neither updates the cache nor posts anything.
                if (ret != null) {
                    pref.set(ret);
                    post();
                }
            }

            @Override
            public void onFailure(Call<SearchPresetsResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                post();
            }
        });

        return pref.get();
    }

    /**
     * Posts the current cache, or does nothing if no presets have ever been stored.
     */
    private void post() {
        SearchPresetsResponse cache = pref.get();
        if (cache == null) return;

        bus.post(cache);
    }
}
