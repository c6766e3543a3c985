/*
 * Marks a single notification as read on the server through a queued job that needs network and is
 * persisted across restarts. onRun creates a client with the stored token, sends the request
 * synchronously, and rethrows any caught error so the queue schedules a retry.
 */
package com.bravelin.job;

import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class NotificationSetReadJob extends Job {

    public static final int PRIORITY = 1;
    private final int id;
    private final String token;

    public NotificationSetReadJob(String token, int id) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.id = id;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        final Throwable[] error = new Throwable[1];
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
        try {
            // Uses the int overload of notificationsSetRead; the batch job passes an IdsContract
            // instead.
            client.notificationsSetRead(id).execute().body();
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
        // Retry delay is 1000 ms times 2 to the power runCount minus 1, e.g. 2000 ms after the
        // second run.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
