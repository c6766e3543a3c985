/*
 * Singleton that ties the follow-status parts together: building it creates the state, repository
 * and scheduler on the shared bus and starts the periodic check at once. register must be called
 * before the repository handles RequestGet events from getFromAPI or the scheduler. It also caches
 * followed uuids in memory, dropping the cache on RequestViewUpdate or clear and reloading it from
 * the database on next use.
 */
package com.bravelin.community;

import android.text.TextUtils;

import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.community.Page;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.squareup.otto.Subscribe;

import java.util.HashSet;

public class CommunityStatusManager {
    private static CommunityStatusManager THIS;

    public static CommunityStatusManager instance() {
        if (THIS == null) {
            THIS = new CommunityStatusManager();
        }
        return THIS;
    }

    private final MainThreadBus bus;
    private final CommunityStatusState state;
    private final CommunityStatusRepository repository;
    private final CommunityStatusScheduler scheduler;
    /**
     * Null means not loaded; isPageFollowed and setPageFollowed reload it from
     * CommunityStatusDatabase.getUuids.
     */
    private HashSet<String> uuids;

    private CommunityStatusManager() {
        bus = BusProvider.instance();
        state = new CommunityStatusState();
        repository = new CommunityStatusRepository(bus);
        scheduler = new CommunityStatusScheduler(bus);
        scheduler.scheduleChecker();
    }

    public void register() {
        if (repository != null) {
            bus.register(repository);
        }
        bus.register(this);
    }

    public void unregister() {
        bus.unregister(this);
        if (repository != null) {
            bus.unregister(repository);
        }
    }

    public CommunityStatusState getState() {
        return state;
    }

    public void getFromAPI() {
        bus.post(new CommunityStatusRepository.RequestGet());
    }

    /**
     * Removing the stored time makes the next fetch send a null timestamp, and the database wipe
     * is posted when not on the main thread.
     */
    public void clear() {
        state.clear();
        uuids = null;
        CommunityStatusDatabase.instance().clear();
    }

    public void onSessionChanged(LoginResponse r) {
        clear();
        state.onSessionChanged(r);
    }

    @Subscribe
    public void onUpdated(CommunityStatusRepository.RequestViewUpdate e) {
        // A sync changed stored pages, so the cache is dropped and rebuilt on the next lookup.
        uuids = null;
    }

    public boolean isPageFollowed(String pageUuid) {
        if (uuids == null) {
            uuids = CommunityStatusDatabase.instance().getUuids();
        }
        final boolean isFollowed = uuids.contains(pageUuid);
        return isFollowed;
    }

    /**
     * Returns the follow state after the change. A missing uuid returns !followed, telling the
     * caller nothing changed; setPageFollowed(p, true) with uuid "x" stores the page, adds "x" to
     * the cache and returns true.
     */
    public boolean setPageFollowed(Page p, boolean followed) {
        String uuid = p == null ? null : p.getUuid();
        if (TextUtils.isEmpty(uuid)) {
            return !followed;
        }

        // The cache is updated directly because the database write may be posted and land later. A
        // null cache is reloaded before the write so the change is kept in it.
        if (uuids == null) {
            uuids = CommunityStatusDatabase.instance().getUuids();
        }
        if (followed) {
            CommunityStatusDatabase.instance().add(CommunityStatusDatabase.convertItem(p));
            if (uuids != null) {
                uuids.add(uuid);
            }
        }
        else {
            CommunityStatusDatabase.instance().remove(uuid);
            if (uuids != null) {
                uuids.remove(uuid);
            }
        }

        return isPageFollowed(uuid);
    }
}
