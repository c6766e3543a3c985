/*
 * Registers the device's push token with the API and stores the result in FcmManager. It can run
 * in two ways. The queued path, onRun(), rethrows a failure reported by the handler so the queue
 * retries with backoff. onRun(DoneHandler) runs directly and reports success or failure to the
 * caller, with no retry. Both paths pass the reply to handleOnSuccessResponse, which saves the
 * returned id and marks the token as sent.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.IdResponse;
import com.bravelin.push.fcm.FcmManager;
import com.bravelin.tools.handler.DoneHandler;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

public class GcmRegisterJob extends Job {

	public final static int PRIORITY = 1;

	private final String token;
	private final String registrationId;
	private final String deviceToken;
	private final String deviceId;

	public GcmRegisterJob(String token, String registrationId, String deviceToken, String deviceId) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.token = token;
		this.registrationId = registrationId;
		this.deviceToken = deviceToken;
		this.deviceId = deviceId;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Context aContext = BaseApplication.getAppContext();
		// The failure callback writes into this single-slot holder. The check after the call
		// assumes registerGcmSync has already called the handler when it returns.
		Throwable[] errors = new Throwable[1];

		APIClient.registerGcmSync(aContext, token, registrationId, deviceToken, deviceId, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, String rawResponse) {
				handleOnSuccessResponse(this, rawResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] hdrs, String content, Throwable error) {
				errors[0] = error;
			}
		}));

		if (errors[0] != null) {
			throw errors[0];
		}
	}

	/**
	 * Callback style method for execution.
	 */
	public void onRun(final DoneHandler<Boolean> onDone) {
		// This runs outside the job queue: it does not wait for a network connection and never
		// retries, so the caller learns the outcome only through onDone.
		APIClient.registerGcmSync(BaseApplication.getAppContext(), this.token, this.registrationId, this.deviceToken, this.deviceId, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawResponse) {
				handleOnSuccessResponse(this, rawResponse);

				// A null onDone drops the result. onDone(true) is still called when
				// handleOnSuccessResponse caught a JSON error.
				if (onDone != null) {
					onDone.onDone(true);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] hdrs, String content, Throwable error) {
				if (onDone != null) {
					onDone.onFailure(error);
				}
			}
		}));
	}

	/**
	 * Parses rawResponse as an IdResponse and stores its id as a string, so id 42 becomes "42"
	 * while 0 or a negative id clears the registration. The token is marked as sent in both cases.
	 * Malformed JSON leaves FcmManager as it was and hands the JsonSyntaxException to contextNode
	 * through setThrowable.
	 */
	public void handleOnSuccessResponse(TextCachedHttpResponseHandler contextNode, String rawResponse) {
		try {
			IdResponse myId = IdResponse.fromJson(rawResponse, IdResponse.class);

			int ID = myId.id;

			if (ID < 1) {
				// IDs below 1 are not valid registrations.
				FcmManager.setRegistrationId(null);
			} else {
				FcmManager.setRegistrationId(String.valueOf(ID));
			}

			// Mark that the token was sent to the API.
			FcmManager.setTokenSent(true);
		} catch (JsonSyntaxException e) {
			contextNode.setThrowable(e);
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
		// Retries back off exponentially from 1000 ms, and i sets the exponent as the run count.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
