/*
 * Reports completed onboarding through a synchronous API call and hands the balance from the reply
 * to the onboarding activity's manager. Two kinds of failure are stored in a one-element array and
 * rethrown from onRun, so the queue reruns the job: a failed request, and a balance that cannot be
 * parsed or delivered.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.PutOnboardingCompleted;
import com.bravelin.api.contracts.shop.TransactionsResponse;
import com.bravelin.view.activity.OnboardingActivity;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

public class PutOnboarcingCompletedJob extends Job {

    public static final int PRIORITY = 1;

    private final PutOnboardingCompleted data;
    private final String token;

    public PutOnboarcingCompletedJob(PutOnboardingCompleted data, String token) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.data = data;
        this.token = token;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Context context = BaseApplication.getAppContext();

        // Written from inside the handler callbacks, which cannot assign a local variable.
        final Throwable[] throwable = new Throwable[1];

        APIClient.putOnboardingCompletedSync(context, token, data, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                try {

                    TransactionsResponse.Balance balance = TransactionsResponse.Balance.fromJson(responseString, TransactionsResponse.Balance.class);

                    // A null balance is turned into an exception so that it takes the same retry
                    // path as a parse error.
                    if (balance == null) {
                        throw new Exception("Empty response");
                    }
                    OnboardingActivity.Manager.instance().post(balance);

                } catch (Throwable t) {
                    // The error goes both to setThrowable and into the array; onRun checks only
                    // the array.
                    setThrowable(t);
                    throwable[0] = t;
                }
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
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // There is no run-count check here, so every failure gets a backoff that doubles from 1000
        // ms: 1 s, 2 s, 4 s for runs 1 to 3.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
