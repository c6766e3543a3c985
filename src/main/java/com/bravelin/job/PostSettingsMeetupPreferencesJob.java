/*
 * Sends only the meetup-preferences part of a full SettingsContract through APIClient's sync PUT,
 * in a persisted job that needs network. The response handler turns a failure or any status other
 * than 200 into a recorded error, and onRun rethrows it after the call so the queue retries with
 * exponential backoff.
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

public class PostSettingsMeetupPreferencesJob extends Job {

    public static final int PRIORITY = 1;
    private final SettingsContract data;
    private final String token;

    public PostSettingsMeetupPreferencesJob(SettingsContract data, String token) {
        super(new Params(PRIORITY).requireNetwork().persist());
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
        // data must be non-null, since its meet_up_preferences field is read here; error is
        // checked only after this returns, so only handler results reported by then count.
        APIClient.putMeetupPreferencesSync(context, token, data.meet_up_preferences, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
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
        // Run 2 waits 2000 ms, run 4 waits 8000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
