/*
 * Marks several notifications as read in one request, queued as a persisted job that runs only
 * with network. The ids collection travels with the job and is wrapped in an IdsContract when
 * onRun sends the synchronous call; a caught error is rethrown to trigger a backed-off retry.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.IdsContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Collection;

public class NotificationSetReadManyJob extends Job {

    public static final int PRIORITY = 1;
    private final String token;
    private final Collection<Integer> ids;

    public NotificationSetReadManyJob(String token, Collection<Integer> ids) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.ids = ids;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        final Throwable[] error = new Throwable[1];
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
        try {
            // An empty collection is still sent as one request.
            client.notificationsSetRead(new IdsContract<>(ids)).execute().body();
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
        // Each failed run waits twice as long as the one before, starting at 1000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
