/*
 * Posts a background RequestGet on the bus once immediately and then every hour from a
 * single-thread scheduled executor, but only in the main process and only while a session exists.
 */
package com.bravelin.notification;

import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.squareup.otto.Bus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NotificationsScheduler {

    private final Bus bus;

    /**
     * Interval in seconds: 60 * 60 = 3600, one hour.
     */
    public static final int CHECK_INTERVAL_SECONDS = 60 * 60;
    private final ScheduledExecutorService scheduler;

    public NotificationsScheduler(Bus bus) {
        this.bus = bus;
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    public void scheduleNotificationsChecker() {
        if(!Tools.isMainProcess()) {
            return;
        }

        // The session check runs on each tick, so polling resumes by itself after login; the
        // request leaves checkDeletes off, so deletions are not fetched.
        final Runnable task = () -> {
            if(!Session.instance().exists()) {
                return;
            }

            final NotificationsAPI.RequestGet req = new NotificationsAPI.RequestGet();
            req.setBackground(true);

            bus.post(req);
        };

        scheduler.scheduleAtFixedRate(
            task,
            0,
            CHECK_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
    }
}
