package com.bravelin.job.services;

import com.bravelin.job.JobManagerProvider;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

/**
 * Framework scheduler service that hands out the app's shared JobManager.
 */
public class FrameworkJobService extends FrameworkJobSchedulerService {

    /**
     * Must return the same JobManager that jobs are added to, so a scheduled wake-up resumes that
     * queue.
     */
    @Override
    protected JobManager getJobManager() {
        return JobManagerProvider.getInstance().provide();
    }
}
