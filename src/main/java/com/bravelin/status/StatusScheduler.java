package com.bravelin.status;

import com.bravelin.session.Session;
import com.squareup.otto.Bus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Schedule for the checker to update status
 */
public class StatusScheduler {
	/**
	 * 60 * 60 * 1 = 3600 seconds, one hour.
	 */
	public static final int CHECK_INTERVAL_SECONDS = 60 * 60 * 1;
	private final Bus bus;
	private final ScheduledExecutorService scheduler;
	
	public StatusScheduler(Bus b) {
		bus = b;
		// One thread, so runs never overlap. A slow run delays the next one instead of running
		// beside it.
		scheduler = Executors.newScheduledThreadPool(1);
	}
	
	/**
	 * Set up a scheduler
	 */
	public void scheduleChecker() {
		// create a wrapper around our method
		final Runnable checker = new Runnable() {
			@Override
			public void run() {
				// User has to login to receive statues of any events
				if (!Session.instance().exists()) return;
				
				StatusAPI.RequestGet event = new StatusAPI.RequestGet();
				event.setBackground(true);
				bus.post(event);
			}
		};

		// check on user state once an hour, starting right away
		scheduler.scheduleAtFixedRate(checker, 0, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);	
	}
}
