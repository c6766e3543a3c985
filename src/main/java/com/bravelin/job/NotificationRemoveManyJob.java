/*
 * Deletes a batch of notifications on the server from a persisted background job that waits for
 * network. The queue calls onRun, which sends one synchronous delete with all ids wrapped in an
 * IdsContract; any exception is rethrown so the queue retries via shouldReRunOnThrowable.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.IdsContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Collection;

public class NotificationRemoveManyJob extends Job {

    public static final int PRIORITY = 1;
    private final String token;
    private final Collection<Integer> ids;

    public NotificationRemoveManyJob(String token, Collection<Integer> ids) {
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
            // execute() throws on transport failures, but an HTTP error status returns normally,
            // so only thrown errors cause a retry.
            client.notificationsDelete(new IdsContract<>(ids)).execute().body();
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
        // Backoff doubles per run from 1000 ms: run 1 waits 1000 ms, run 3 waits 4000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
