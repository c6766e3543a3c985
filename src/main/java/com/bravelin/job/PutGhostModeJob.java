/*
 * Sends the stored ghost-mode request to the maps API, with a fresh request timestamp on every
 * run. The response handler writes a failure into a one-element array, and onRun rethrows it after
 * the call so the queue retries with backoff. When the queue gives up, onCancel reports the
 * throwable to Crashlytics.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.APIMapsClient;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.data.map.PutGhostModeRequest;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

public class PutGhostModeJob extends Job {

    /**
     * This tag goes into the job params, so the queue can find or cancel pending ghost-mode jobs
     * by this string.
     */
    public static final String TAG = "com.bravelin.job.PutGhostModeJob";

    public static final int PRIORITY = 1;

    private final PutGhostModeRequest data;

    public PutGhostModeJob(PutGhostModeRequest data) {
        super(new Params(PRIORITY).requireNetwork().persist().addTags(TAG));
        this.data = data;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Context context = BaseApplication.getAppContext();

        // The anonymous handler cannot assign a local variable, so the array carries its failure
        // out. Only a failure recorded before putGhostMode returns is seen by the check below.
        final Throwable[] throwable = new Throwable[1];

        PutGhostModeRequest putGhostModeRequest = this.data;

        // Epoch milliseconds divided by 1000 give whole seconds, truncated: 5,999 ms becomes 5.
        putGhostModeRequest.request_timestamp = Calendar.getInstance().getTimeInMillis() / 1000;

        APIMapsClient.putGhostMode(context, putGhostModeRequest, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                throwable[0] = e;
            }
        }));

        if (throwable[0] != null) {
            throw throwable[0];
        }

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {
        FirebaseCrashlyticsHelper.recordException(throwable);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Once runCount reaches maxRunCount the job is cancelled, which triggers onCancel; before
        // that each rerun waits 1 s, 2 s, 4 s and so on.
        return runCount >= maxRunCount ? RetryConstraint.CANCEL : RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
