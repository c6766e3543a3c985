/*
 * Reports a notification delivery event to the server: the delivery-status id and an action string
 * are packed into a NotificationTrackContract and posted from a persisted, network-bound job.
 * onRun performs the call synchronously on the queue's thread and rethrows any error so the queue
 * retries it with exponential backoff.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.NotificationTrackContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class NotificationTrackJob extends Job {

    public static final int PRIORITY = 1;
    private final int deliveryStatusId;
    private final String token;
    /**
     * Sent as given; the job does not check it for null or empty.
     */
    private final String action;

    public NotificationTrackJob(String token, int deliveryStatusId, String action) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.deliveryStatusId = deliveryStatusId;
        this.action = action;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        final Throwable[] error = new Throwable[1];
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
        try {
            client.notificationTrack(new NotificationTrackContract(deliveryStatusId, action)).execute().body();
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
        // Run 1 is retried after 1000 ms, run 2 after 2000 ms, run 3 after 4000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
