/*
 * Saves a page's notification settings, optionally following the page first, in one persisted job
 * that runs with network. onRun executes up to two synchronous calls in order; each non-2xx
 * response becomes an IOException, and any caught error is rethrown so the queue retries.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.community.PageNotificationsContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

public class PageSetNotificationSettingsJob extends Job {

    public static final int PRIORITY = 1;
    private final PageNotificationsContract data;
    private final boolean followFirst;
    private final String token;
    private final String uuid;

    public PageSetNotificationSettingsJob(String token, String uuid, PageNotificationsContract data, boolean followFirst) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.uuid = uuid;
        this.data = data;
        this.followFirst = followFirst;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Throwable[] error = new Throwable[1];
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
        try {
            // Follow must succeed first: a failed follow throws before the settings request, and a
            // retry repeats both steps.
            if (this.followFirst) {
                if (!client.pageFollowStart(this.uuid).execute().isSuccessful()) {
                    throw new IOException("Page follow request failed");
                }
            }
            // With null data only the follow is sent; with followFirst false and null data the run
            // sends nothing and completes.
            if (this.data != null) {
                if (!client.pageNotificationsSet(this.uuid, this.data).execute().isSuccessful()) {
                    throw new IOException("Page notification settings request failed");
                }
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
        // Backoff base is 1000 ms, doubling with each run count.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
