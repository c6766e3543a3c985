package com.bravelin.job.services;

import com.bravelin.job.JobManagerProvider;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

/**
 * GCM scheduler service that hands out the app's shared JobManager.
 */
public class GcmJobService extends GcmJobSchedulerService {
    /**
     * Returns the same shared JobManager as the framework service, so either scheduler drives one
     * queue.
     */
    @Override
    protected JobManager getJobManager() {
        return JobManagerProvider.getInstance().provide();
    }
}
