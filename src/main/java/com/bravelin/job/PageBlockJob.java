/*
 * Blocks or unblocks a page, chosen by the block flag, through a persisted job that waits for
 * network. onRun first drops out when token or uuid is empty, then picks pageBlockedAdd or
 * pageBlockedRemove, executes it synchronously, and rethrows any caught error so the queue
 * retries.
 */
package com.bravelin.job;

import android.text.TextUtils;

import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Call;

public class PageBlockJob extends Job {

    public static final int PRIORITY = 1;
    private final boolean block;
    private final String token;
    private final String uuid;

    public PageBlockJob(String token, String uuid, boolean block) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.uuid = uuid;
        this.block = block;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Returning normally marks the job finished, so an empty token or uuid ends it with no
        // request and no retry.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uuid)) {
            return;
        }
        Throwable[] error = new Throwable[1];
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
        try {
            Call call = null;
            // block true adds the page to the blocked list, false removes it.
            if (this.block) {
                call = client.pageBlockedAdd(this.uuid);
            } else {
                call = client.pageBlockedRemove(this.uuid);
            }
            if (call != null) {
                call.execute().body();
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
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
