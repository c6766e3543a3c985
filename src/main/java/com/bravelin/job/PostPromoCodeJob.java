/*
 * Submits a referral code for the device after first registering the device for push messages.
 * onRun runs a GcmRegisterJob inline with the current FCM ids and device id, then posts the code
 * through APIClient's sync call; failures from the handler are rethrown. Retries use exponential
 * backoff until the run limit, and a cancelled job reports its error to Crashlytics.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.push.fcm.FcmManager;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

public class PostPromoCodeJob extends Job {

    public static final String TAG = "com.bravelin.job.PostPromoCodeJob";
    public static final int PRIORITY = 1;
    private final String code;
    private final String token;
    private final Throwable[] error = new Throwable[1];

    public PostPromoCodeJob(String code, String token) {
        super(new Params(PRIORITY).requireNetwork().persist().addTags(TAG));
        this.code = code;
        this.token = token;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        final Context context = BaseApplication.getAppContext();
        final Throwable[] error = new Throwable[1];

        // Called directly, not queued: if registration throws, the code is not posted and this
        // whole job is retried.
        new GcmRegisterJob(token, FcmManager.getRegistrationId(), FcmManager.getDeviceToken(), BaseApplication.getDeviceIdInternal()).onRun();

        APIClient.postReferralCodeSync(context, token, code, BaseApplication.getDeviceIdInternal(), new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {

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
        FirebaseCrashlyticsHelper.recordException(throwable);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Once runCount reaches maxRunCount, e.g. run 5 of 5, the job is cancelled and onCancel
        // records the throwable.
        if (runCount >= maxRunCount) {
            return RetryConstraint.CANCEL;
        } else {
            return RetryConstraint.createExponentialBackoff(runCount, 1000);
        }

    }
}
