/*
 * Sends one feedback record to the API as a queued job that waits for a network connection and is
 * stored so it outlives an app restart. onRun posts the data with the saved token, and any
 * exception is rethrown so the queue calls shouldReRunOnThrowable and schedules another run.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.FeedbackContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class FeedbackSendJob extends Job {

	public final static int PRIORITY = 1;

	private final String token;
	private final FeedbackContract data;

	public FeedbackSendJob(String token, FeedbackContract data) {
		// requireNetwork holds the job until a connection exists, and persist writes it to disk,
		// so the token and data must survive serialization.
		super(new Params(PRIORITY).requireNetwork().persist());

		this.token = token;
		this.data = data;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		// Null data ends the job as a success and sends no request.
		if (data != null) {
			Throwable[] errors = new Throwable[1];
			AppicClient aClient = AppicServiceGenerator.createService(AppicClient.class, token);

			try {
				// execute blocks until the reply arrives, and the body is discarded. Only
				// exceptions that execute throws, such as I/O errors, reach the catch; a non-2xx
				// reply returns normally.
				aClient.feedbackAdd(data).execute().body();
			} catch (Throwable ex) {
				errors[0] = ex;
			}

			if (errors[0] != null) {
				throw errors[0];
			}
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
		// i is passed as the run count, so the delay doubles from a 1000 ms base: 1000, 2000 and
		// 4000 ms after runs 1, 2 and 3.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
