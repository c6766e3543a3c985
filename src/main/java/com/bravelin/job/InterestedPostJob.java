/*
 * Tells the API that the user is interested in a post, sending a message along with it, as a
 * persisted job that waits for a network connection. The Retrofit call blocks, and any exception
 * it throws is rethrown so the queue retries the job with exponential backoff.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.PostInterestedContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class InterestedPostJob extends Job {

	public final static int PRIORITY = 1;

	private final String token;
	private final String postUuid;
	private final String message;

	public InterestedPostJob(String token, String postUuid, String message) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.token = token;
		this.postUuid = postUuid;
		this.message = message;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Throwable[] errors = new Throwable[1];
		AppicClient aClient = AppicServiceGenerator.createService(AppicClient.class, token);

		try {
			// The message is wrapped in a PostInterestedContract and sent for the post given by
			// postUuid. Only exceptions from execute trigger a retry, not HTTP error statuses.
			aClient.interestInPost(postUuid, new PostInterestedContract(message)).execute().body();
		} catch (Throwable ex) {
			errors[0] = ex;
		}

		if (errors[0] != null) {
			throw errors[0];
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
		// The backoff starts at 1000 ms and doubles per run, with i as the run count.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
