/*
 * Removes this device's push registration from the API as a persisted job that needs a network
 * connection. The callback-based APIClient reports failures into a one-slot array. After the call,
 * any failure except 404 is rethrown so the queue retries with exponential backoff.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

public class GcmUnregisterJob extends Job {

	public final static int PRIORITY = 1;

	private final String token;
	private final String registrationId;

	public GcmUnregisterJob(String token, String registrationId) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.token = token;
		this.registrationId = registrationId;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Context aContext = BaseApplication.getAppContext();
		// The holder lets the anonymous handler pass its error out. The check below assumes
		// unregisterGcmSync has run the handler before returning.
		Throwable[] errors = new Throwable[1];

		APIClient.unregisterGcmSync(aContext, token, registrationId, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, String rawResponse) {}

			@Override
			public void onFailure(int i, Header[] hdrs, String content, Throwable error) {
				// 404 is not treated as an error.
				if (i != 404) {
					// Any other failure status is stored and rethrown below, so the job runs again
					// after a delay. A 404 lets the job finish.
					errors[0] = error;
				}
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
