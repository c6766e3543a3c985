/*
 * Deletes a photo on the server. The mode given at construction picks the endpoint: event photo,
 * community upload or profile photo. Exceptions from the synchronous call are rethrown so the
 * queue retries with backoff. Responses are not inspected, so an error status still ends the job.
 */
package com.bravelin.job;

import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class RemovePhotoJob extends Job {

    public static final int PRIORITY = 1;

    /**
     * These mode values are checked in onRun. Any other value sends no request and the job
     * finishes without error.
     */
    public static final int MODE_EVENT = 0;
    public static final int MODE_COMMUNITY = 1;
    public static final int MODE_PROFILE = 2;

    private final int id;
    private final int mode;
    private final String token;

    /**
     * Defaults the mode to MODE_EVENT.
     */
    public RemovePhotoJob(int id, String token) {
        this(id, MODE_EVENT, token);
    }

    public RemovePhotoJob(int id, int mode, String token) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.id = id;
        this.mode = mode;
        this.token = token;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Throwable throwable = null;

        // The service uses the token given at construction, so a persisted job keeps using it
        // after a restart.
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);

        try {
            if (mode == MODE_EVENT) {
                client.deletePhoto(id).execute();
            } else if (mode == MODE_COMMUNITY) {
                client.photoUploadDelete(id).execute();
            } else if (mode == MODE_PROFILE) {
                client.photoProfileDelete(id).execute();
            }
        } catch (Throwable t) {
            throwable = t;
        }

        if (throwable != null) {
            throw throwable;
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every failure is retried, waiting 1000 ms on the first run and doubling after that.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
