/*
 * Builds and holds the one JobManager that runs the background jobs. getInstance creates the
 * provider on first use, and the constructor configures the queue: Timber logging switched off, at
 * most one consumer thread, and a framework scheduler service so the system can start persisted
 * jobs. provide returns the same manager on every call.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.job.services.FrameworkJobService;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

import timber.log.Timber;

public class JobManagerProvider {

	private final JobManager jobManager;

	public static JobManagerProvider getInstance() {
		if (THIS == null) {
			THIS = new JobManagerProvider();
		}

		return THIS;
	}

	/**
	 * getInstance sets this once, on its first call, and reuses it after that. Nothing resets it.
	 */
	private static JobManagerProvider THIS;


	/**
	 * Singleton style constructor.
	 */
	private JobManagerProvider() {
		final Context context = BaseApplication.getAppContext();
		final Configuration.Builder configuration = new Configuration.Builder(context);
		// isDebugEnabled returns false, so every logging method drops its message. The chained
		// settings keep no idle consumers and allow at most one, so jobs run one at a time.
		// loadFactor 3 means three waiting jobs per consumer before another is added, which the
		// cap of one overrides. An idle consumer stops after 120 seconds.
		configuration.customLogger(new CustomLogger() {
			@Override
			public boolean isDebugEnabled() {
				return false;
			}

			@Override
			public void d(String text, Object... args) {
				if (isDebugEnabled()) {
					Timber.d(text, args);
				}
			}

			@Override
			public void e(Throwable t, String text, Object... args) {
				if (isDebugEnabled()) {
					Timber.e(t, text, args);
				}
			}

			@Override
			public void e(String text, Object... args) {
				if (isDebugEnabled()) {
					Timber.e(text, args);
				}
			}

			@Override
			public void v(String text, Object... args) {
				if (isDebugEnabled()) {
					Timber.v(text, args);
				}
			}
		})
		.minConsumerCount(0)
		.maxConsumerCount(1)
		.loadFactor(3)
		.consumerKeepAlive(120);
		// Registers FrameworkJobService with the platform job scheduler so that persisted jobs can
		// run once conditions such as network are met, even when the app is not running. The true
		// argument turns on batching of scheduling requests.
		configuration.scheduler(FrameworkJobSchedulerService.createSchedulerFor(context,
				FrameworkJobService.class), true);
		this.jobManager = new JobManager(configuration.build());
	}

	/**
	 * Provide the job manager.
	 */
	public JobManager provide() {
		return this.jobManager;
	}
}
