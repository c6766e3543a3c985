/*
 * Fetches the ticket for the stored id, using the session token that is current at run time.
 * Without a token the run ends with no request and counts as done. Request exceptions are rethrown
 * and retried with backoff until the run count reaches the limit. After that, onCancel records the
 * throwable in Crashlytics.
 */
package com.bravelin.job;

import android.text.TextUtils;

import com.bravelin.api.data.Prize;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class ReportPrizeOpenedJob extends Job {

    /**
     * This tag goes into the params, so queued jobs of this kind can be found or cancelled by it.
     */
    public static final String TAG = "com.bravelin.job.ReportPrizeOpenedJob";

    public static final int PRIORITY = 1;

    private final int id;

    public ReportPrizeOpenedJob(int id) {
        super(new Params(PRIORITY).requireNetwork().persist().addTags(TAG));
        this.id = id;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // The token is read at run time rather than stored in the job, so a persisted job uses
        // whichever session is active when it runs.
        String token = Session.instance().getToken();

        if (TextUtils.isEmpty(token)) {
            return;
        }

        Throwable throwable = null;

        Prize data = null;

        try {
            AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
            // The fetched prize is held only in this local variable; a thrown exception is what
            // decides whether the job is retried.
            data = client.ticketGet(id).execute().body();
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
