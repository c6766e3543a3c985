/*
 * Posts the user's settings through APIClient's sync call from a persisted, tagged job, optionally
 * delayed. A handler records a failure or a non-200 status in a one-slot array that onRun rethrows
 * after the call, sending the job back to the queue for backoff. When source is 1 and the upload
 * succeeded, it then asks the onboarding screen to refresh its artist list.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.fragment.onboarding.Onboarding3ArtistsFragment;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

import timber.log.Timber;

public class PostSettingsJob extends Job {

    public static final String TAG = "com.bravelin.job.PostSettingsJob";
    public static final int PRIORITY = 1;
    private final SettingsContract data;
    private final int source;
    private final String token;

    public PostSettingsJob(SettingsContract data, String token, int source, boolean cancelPrevious) {
        // Without cancelPrevious the run waits 2000 ms; with it the job is eligible immediately.
        super(new Params(PRIORITY).requireNetwork().persist().addTags(TAG).delayInMs(cancelPrevious ? 0 : 2000));
        this.data = data;
        this.token = token;
        this.source = source;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        final Context context = BaseApplication.getAppContext();
        final Throwable[] error = new Throwable[1];
        APIClient.postSettingsSync(context, token, data, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                // E.g. a 204 reply becomes an error and triggers a retry.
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

        // Reached only after a successful upload, since any recorded error was thrown above.
        if (source == 1) {
            // Failures here are logged and swallowed so a refresh problem does not retry an upload
            // that already succeeded.
            try {
                OnboardingActivity.Manager.instance().post(new Onboarding3ArtistsFragment.RefreshArtistsRequest());
            } catch (Throwable ignored) {
                Timber.e(ignored);
            }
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
