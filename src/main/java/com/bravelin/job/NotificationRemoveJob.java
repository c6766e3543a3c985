/*
 * Deletes one notification by its numeric id as a persisted job that needs a network connection.
 * Exceptions from the blocking call are rethrown so the queue retries with exponential backoff.
 */
package com.bravelin.job;

import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class NotificationRemoveJob extends Job {

	public final static int PRIORITY = 1;

	private final String token;
	private final int id;

	public NotificationRemoveJob(String token, int id) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.token = token;
		this.id = id;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Throwable[] errors = new Throwable[1];
		AppicClient aClient = AppicServiceGenerator.createService(AppicClient.class, token);

		try {
			// A non-2xx reply returns normally and finishes the job. I/O errors throw and cause a
			// retry.
			aClient.notificationsDelete(id).execute().body();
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
		// Retries wait 1000, 2000, then 4000 ms and so on, with run count i setting the doubling.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
