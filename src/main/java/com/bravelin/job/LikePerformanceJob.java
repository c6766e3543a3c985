/*
 * Likes a performance through the callback-based APIClient as a persisted job that needs a network
 * connection. The handler records a failure in a one-slot array, and onRun rethrows it after the
 * call so the queue retries with exponential backoff. A 401 is ignored and lets the job finish.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.LikePerformanceContract;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

public class LikePerformanceJob extends Job {

	public final static int PRIORITY = 1;

	private final LikePerformanceContract data;

	public LikePerformanceJob(LikePerformanceContract data) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.data = data;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Context aContext = BaseApplication.getAppContext();
		// The anonymous handler writes into this holder. The check below relies on
		// likePerformanceSync having called the handler before it returns.
		Throwable[] errors = new Throwable[1];

		// data supplies both the access token and the request payload.
		APIClient.likePerformanceSync(aContext, data.token, data, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, String rawResponse) {}

			@Override
			public void onFailure(int statusCode, Header[] hdrs, String content, Throwable error) {
				// 401 is not treated as an error, so the job is not retried.
				if (statusCode == 401) {
					return;
				}

				// Any failure other than a 401 is kept and rethrown. For example, a 500 leads to
				// another run after a growing delay.
				errors[0] = error;
			}
		}));

		if (errors[0] != null) {
			throw errors[0];
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
		// The delay starts at 1000 ms and doubles with each run count i.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
