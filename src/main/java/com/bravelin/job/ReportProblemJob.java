/*
 * Sends a problem report for the item with the given id through the reportTimetable call,
 * authorised by the stored token. Thrown exceptions are rethrown so the queue retries with
 * exponential backoff. Any response, an error status included, completes the job.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.ReportProblemContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class ReportProblemJob extends Job {

    public static final int PRIORITY = 1;

    private final ReportProblemContract data;
    private final String token;
    private final int id;

    /**
     * The id is passed to reportTimetable as its first argument, with the data alongside it.
     */
    public ReportProblemJob(int id, ReportProblemContract data, String token) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.id = id;
        this.data = data;
        this.token = token;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Throwable throwable = null;

        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);

        try {
            client.reportTimetable(id, data).execute();
        } catch (Throwable t) {
            throwable = t;
        }

        if (throwable != null) {
            throw throwable;
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // There is no run-count check here; the backoff doubles from 1 s on each run.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
