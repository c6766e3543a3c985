/*
 * Sends list telemetry with the stored token at priority 2, above the other jobs here, so the
 * queue prefers it when several are waiting. An empty token or a null contract ends the run with
 * no request and no retry. Request exceptions are rethrown and retried with exponential backoff
 * until the run count reaches the limit, after which onCancel records the throwable in
 * Crashlytics.
 */
package com.bravelin.job;

import android.text.TextUtils;

import com.bravelin.api.contracts.TelemetryListContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class TelemetryListsJob extends Job {

    /**
     * This tag goes into the params, so pending telemetry jobs can be found or cancelled by it.
     */
    public static final String TAG = "TelemetryListsJob";

    public static final int PRIORITY = 2;

    private final TelemetryListContract contract;
    private final String token;

    public TelemetryListsJob(TelemetryListContract contract, String token) {
        super(new Params(PRIORITY).requireNetwork().persist().addTags(TAG));
        this.token = token;
        this.contract = contract;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Returning here counts as success, so the queue drops the job instead of retrying it.
        if (TextUtils.isEmpty(token) || contract == null) {
            return;
        }

        Throwable throwable = null;

        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);

        try {
            // The body is discarded; only an exception from the call or from conversion triggers a
            // retry.
            client.sendListTelemetry(contract).execute().body();
        } catch (Throwable t) {
            throwable = t;
        }

        if (throwable != null) {
            throw throwable;
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {
        FirebaseCrashlyticsHelper.recordException(throwable);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return runCount >= maxRunCount ? RetryConstraint.CANCEL : RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
