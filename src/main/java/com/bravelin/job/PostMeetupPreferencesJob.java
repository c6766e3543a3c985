/*
 * Uploads meetup preferences through APIClient's sync PUT, from a persisted job tagged with TAG so
 * queued instances can be found or cancelled by tag. A response handler records failures in a
 * one-slot array; after the call returns, onRun rethrows any recorded error so the queue retries
 * with backoff.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.SettingsContract;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

public class PostMeetupPreferencesJob extends Job {

    public static final String TAG = "com.bravelin.job.PostMeetupPreferencesJob";

    public static final int PRIORITY = 1;
    private final SettingsContract.Meetup data;
    private final String token;

    public PostMeetupPreferencesJob(SettingsContract.Meetup data, String token, boolean cancelPrevious) {
        // cancelPrevious true makes the job runnable at once; false delays it by 2000 ms.
        super(new Params(PRIORITY).requireNetwork().persist().addTags(TAG).delayInMs(cancelPrevious ? 0 : 2000));
        this.data = data;
        this.token = token;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        final Context context = BaseApplication.getAppContext();
        final Throwable[] error = new Throwable[1];
        // error is read right after this call, so it only sees outcomes the handler reported
        // before the call returned.
        APIClient.putMeetupPreferencesSync(context, token, data, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                // Only exactly 200 counts as success; a 201 or 204 is recorded as an error and
                // retried.
                if (statusCode != 200) {
                    error[0] = new Exception("Status is not 200.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                error[0] = throwable;
            }
        }));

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
