/*
 * Removes one follower from the user's own page via a persisted, network-bound job. onRun sends
 * pageMyFollowerRemove for uuidRemove synchronously and converts a non-successful HTTP response
 * into an exception, so both transport failures and error statuses go back to the queue for a
 * backed-off retry.
 */
package com.bravelin.job;

import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class PageMyFollowerRemoveJob extends Job {

    public static final int PRIORITY = 1;
    private final String token;
    private final String uuidRemove;
    private final String uuidMe;

    public PageMyFollowerRemoveJob(String token, String uuidRemove, String uuidMe) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.uuidRemove = uuidRemove;
        this.uuidMe = uuidMe;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Throwable[] error = new Throwable[1];
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
        try {
            // isSuccessful is true only for 2xx codes, so e.g. a 404 throws here and is retried.
            if (!client.pageMyFollowerRemove(uuidRemove).execute().isSuccessful()) {
                throw new Exception("Follower remove request was not successful");
            }
        } catch (Throwable throwable) {
            error[0] = throwable;
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Delay is 1000 ms, doubled for each further run.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
