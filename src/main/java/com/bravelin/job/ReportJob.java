/*
 * Sends a report about an entity, given as a string, together with the report data. If the data is
 * missing or the entity is empty, the run ends at once without a request. The queue counts that as
 * success, so such a job is never retried; request exceptions are rethrown and retried with
 * backoff.
 */
package com.bravelin.job;

import android.text.TextUtils;

import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class ReportJob extends Job {

    public static final int PRIORITY = 1;

    private final String token;

    /**
     * Passed to report as the first argument, alongside the data.
     */
    private final String entity;

    private final ReportContract data;

    public ReportJob(String token, String entity, ReportContract data) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.entity = entity;
        this.data = data;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        if (data == null) {
            return;
        }

        // TextUtils.isEmpty treats null and an empty string alike, so either one skips the
        // request.
        if (TextUtils.isEmpty(entity)) {
            return;
        }

        Throwable throwable = null;

        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);

        try {
            // Only a thrown exception reaches the retry path; the returned body is discarded.
            client.report(entity, data).execute().body();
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
