/*
 * Lazily created singleton that wires the notification parts to the shared main-thread bus: the
 * API fetcher, the scheduler, the badger and the persisted state. Constructing it starts the
 * hourly background check at once. register and unregister attach or detach the fetcher, state and
 * badger as subscribers, so events posted before register reach none of them. Count changes are
 * sent as NotificationsStateChanged events instead of being written directly.
 */
package com.bravelin.notification;

import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.db.realm.notifications.NotificationsDatabase;

public class NotificationsManager {

    private static NotificationsManager THIS;

    /**
     * The first call creates the instance; the null check uses no locking.
     */
    public static NotificationsManager instance() {
        if (THIS == null) {
            THIS = new NotificationsManager();
        }

        return THIS;
    }

    private final MainThreadBus bus;

    private final NotificationsAPI checker;
    private final NotificationsScheduler scheduler;
    private final NotificationsBadger badger;
    private final NotificationsState state;

    private NotificationsManager() {
        this.bus = BusProvider.instance();
        this.checker = new NotificationsAPI(bus);
        this.scheduler = new NotificationsScheduler(bus);
        this.scheduler.scheduleNotificationsChecker();
        this.badger = new NotificationsBadger();
        this.state = new NotificationsState();
    }

    public void register() {
        if(checker != null) {
            getBus().register(checker);
        }
        if(state != null) {
            getBus().register(state);
        }
        if(badger != null) {
            getBus().register(badger);
        }
    }

    public void unregister() {
        if(checker != null) {
            getBus().unregister(checker);
        }
        if(state != null) {
            getBus().unregister(state);
        }
        if(badger != null) {
            getBus().unregister(badger);
        }
    }

    public NotificationsState getState() {
        return state;
    }

    public MainThreadBus getBus() {
        return bus;
    }

    public void setTotalCount(int total) {
        getBus().post(new NotificationsStateChanged(total, total));
    }

    /**
     * The new total is computed from the persisted count, e.g. a stored 3 with increase 2 posts
     * total 5 and increase 2.
     */
    public void incTotalCount(int increase) {
        getBus().post(new NotificationsStateChanged(getState().getTotalCount() + increase, increase));
    }

    public void getFromAPI() {
        getBus().post(new NotificationsAPI.RequestGet(true));
    }

    /**
     * The zero event resets the stored total through the subscribed state. The direct clear then
     * also drops the fetch timestamp and the to-read list, and the database is emptied.
     */
    public void clear() {
        getBus().post(new NotificationsStateChanged(0, 0));

        getState().clear();
        NotificationsDatabase.instance().clear();
    }
}
