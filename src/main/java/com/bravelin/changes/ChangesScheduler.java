/*
 * Posts a background RequestGet on the bus every five minutes from a single-thread executor, and
 * only in the app's main process.
 */
package com.bravelin.changes;

import com.bravelin.tools.Tools;
import com.squareup.otto.Bus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChangesScheduler
{
    /**
     * 5 * 60 = 300 seconds between checks.
     */
    public static final int CHECK_INTERVAL_SECONDS = 5 * 60;

    private final Bus bus;
    private final ScheduledExecutorService scheduler;

    public ChangesScheduler(Bus bus)
    {
        this.bus = bus;
        scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Initial delay 0 runs the first check at once; each call adds another repeating task, and an
     * exception thrown by the task stops its later runs.
     */
    public void scheduleChecker()
    {
        //only in main process
        if(!Tools.isMainProcess())
        {
            return;
        }

        Runnable task = () ->
        {
            //request changes update in background
            ChangesRepository.RequestGet requestGet = new ChangesRepository.RequestGet();
            requestGet.setBackground(true);
            bus.post(requestGet);
        };

        // Schedule the task to run every specified number of seconds
        scheduler.scheduleAtFixedRate(task,
                                      0,
                                      CHECK_INTERVAL_SECONDS,
                                      TimeUnit.SECONDS);
    }
}
