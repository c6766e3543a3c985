/*
 * Likes or dislikes a review of an event as a persisted job that waits for a network connection.
 * The blocking Retrofit call's exceptions are rethrown so the queue retries with exponential
 * backoff.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.ReviewLikeContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Call;

public class LikeReviewJob extends Job {

	public final static int PRIORITY = 1;

	private final ReviewLikeContract data;

	public LikeReviewJob(ReviewLikeContract data) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.data = data;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Throwable[] errors = new Throwable[1];
		AppicClient aClient = AppicServiceGenerator.createService(AppicClient.class, data.token);
		Call<Void> aCall = null;

		try {
			if (data.like) {
				// A review is addressed by both eventId and reviewId. data.like true picks
				// likeReview, false picks dislikeReview.
				aCall = aClient.likeReview(data.eventId, data.reviewId);
			} else {
				aCall = aClient.dislikeReview(data.eventId, data.reviewId);
			}

			if (aCall != null) {
				// Only exceptions from execute, such as I/O errors, are caught and rethrown for a
				// retry. The reply's status and body are not checked.
				aCall.execute().body();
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
		// Retries start 1000 ms apart and the delay doubles with run count i.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
