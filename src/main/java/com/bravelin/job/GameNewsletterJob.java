/*
 * Adds or withdraws newsletter consent for one game as a persisted job that needs a network
 * connection. The add flag picks the endpoint. Any exception from the blocking call is rethrown so
 * the queue retries the job with exponential backoff.
 */
package com.bravelin.job;

import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class GameNewsletterJob extends Job {

	public final static int PRIORITY = 1;

	private final String token;
	private final String game;
	private final boolean add;

	public GameNewsletterJob(String token, String game, boolean add) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.token = token;
		this.game = game;
		this.add = add;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Throwable[] errors = new Throwable[1];
		AppicClient aClient = AppicServiceGenerator.createService(AppicClient.class, token);

		try {
			// When add is true the consent-add endpoint is called for game, and when it is false
			// the remove endpoint. The reply body is read and discarded, so a non-2xx status does
			// not throw and does not cause a retry.
			if (add) {
				aClient.gameNewsletterConsentAdd(game).execute().body();
			} else {
				aClient.gameNewsletterConsentRemove(game).execute().body();
			}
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
		// Each retry waits 1000 ms times a power of two based on run count i, which gives 1000,
		// 2000 and 4000 ms for the first three runs.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
