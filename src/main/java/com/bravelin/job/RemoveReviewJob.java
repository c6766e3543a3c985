/*
 * Removes a review of an event with a synchronous call, authorised by the stored token. A thrown
 * exception is rethrown to the queue, which retries with exponential backoff starting at 1000 ms.
 */
package com.bravelin.job;

import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class RemoveReviewJob extends Job {

    public static final int PRIORITY = 1;

    private final int eventId;
    private final int reviewId;
    private final String token;

    /**
     * The arguments come in the order token, event id, review id, while reviewRemove receives
     * event id first, then review id.
     */
    public RemoveReviewJob(String token, int eventId, int reviewId) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.reviewId = reviewId;
        this.eventId = eventId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Throwable throwable = null;

        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);

        try {
            // The body is read and dropped. Only exceptions, such as a network failure or a body
            // conversion error, lead to a retry; an error status completes the job.
            client.reviewRemove(eventId, reviewId).execute().body();
        } catch (Throwable t) {
            throwable = t;
        }

        if (throwable != null) {
            throw throwable;
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
