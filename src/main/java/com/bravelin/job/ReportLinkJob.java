/*
 * Reports a shared-link click by its sharing uuid, then posts the sanitised reply on the app bus
 * and stores it through the dynamic links manager. Errors are logged with Timber and rethrown for
 * exponential-backoff retries.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.ShareLinkClickResponse;
import com.bravelin.api.contracts.ShareLinkReportContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.bus.BusProvider;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

public class ReportLinkJob extends Job {

    /**
     * This priority is lower than the 1 used by most other jobs here, so the queue runs this job
     * after them when several are waiting.
     */
    public static final int PRIORITY = 0;

    private final ShareLinkReportContract data;

    public ReportLinkJob(ShareLinkReportContract data) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.data = data;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Throwable throwable = null;

        ShareLinkClickResponse resp = null;

        // The token comes from the report contract itself rather than from a separate field.
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, data.token);

        try {
            // The body passes through ShareLinkClickResponse.sanitize before it is used. Posting
            // comes before storing, so subscribers receive the reply even if store then throws,
            // although the job is then retried.
            resp = ShareLinkClickResponse.sanitize(client.shareLinkReport(data.sharing_uuid, data).execute().body());
            Timber.d("Sent sharing_uuid: %s.", data.sharing_uuid);
            BusProvider.instance().post(resp);
            FirebaseDynamicLinksManager.store(resp);
        } catch (Throwable t) {
            throwable = t;
            // Logged here as well as rethrown, so every failed attempt leaves a log entry.
            Timber.e(t);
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
