/*
 * Posts a background RequestGet on the bus every CHECK_INTERVAL_SECONDS (300 s, five minutes) from
 * a single-thread scheduled executor, starting immediately; outside the main process nothing is
 * scheduled.
 */
package com.bravelin.community;

import com.bravelin.tools.Tools;
import com.squareup.otto.Bus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CommunityStatusScheduler {
    public static final int CHECK_INTERVAL_SECONDS = 300;

    private final Bus bus;
    private final ScheduledExecutorService scheduler;

    public CommunityStatusScheduler(final Bus bus) {
        this.bus = bus;
        scheduler = Executors.newScheduledThreadPool(1);
    }

    public void scheduleChecker() {
        if (!Tools.isMainProcess()) {
            return;
        }
        Runnable task = () -> {
            final CommunityStatusRepository.RequestGet e = new CommunityStatusRepository.RequestGet();
            e.setBackground(true);
            bus.post(e);
        };
        // Initial delay 0, so the first request is posted as soon as the manager is constructed.
        scheduler.scheduleAtFixedRate(task, 0, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }
}
