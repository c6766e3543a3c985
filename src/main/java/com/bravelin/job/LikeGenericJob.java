/*
 * Sends a like or dislike for a photo, movie, post or comment as a persisted job that needs a
 * network connection. data.mode picks the kind of item and data.like picks the direction. Photos
 * and movies are addressed by the numeric id, posts and comments by uuid. The chosen Retrofit call
 * blocks, and any exception is rethrown for a backoff retry.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.LikeGenericContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Call;

public class LikeGenericJob extends Job {

	public final static int PRIORITY = 1;

	private final LikeGenericContract data;

	public LikeGenericJob(LikeGenericContract data) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.data = data;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Throwable[] errors = new Throwable[1];
		AppicClient aClient = AppicServiceGenerator.createService(AppicClient.class, data.token);
		// This stays null when mode is outside 0 to 3. In that case nothing is sent and the job
		// finishes as a success.
		Call<Void> aCall = null;

		try {
			// For example, mode 2 with like false calls dislikePost(data.uuid), and mode 0 with
			// like true calls likePhoto(data.id).
			switch (data.mode) {
				case 0:
					if (data.like) {
						aCall = aClient.likePhoto(data.id);
					} else {
						aCall = aClient.dislikePhoto(data.id);
					}

					break;

				case 1:
					if (data.like) {
						aCall = aClient.likeMovie(data.id);
					} else {
						aCall = aClient.dislikeMovie(data.id);
					}

					break;

				case 2:
					if (data.like) {
						aCall = aClient.likePost(data.uuid);
					} else {
						aCall = aClient.dislikePost(data.uuid);
					}

					break;

				case 3:
					if (data.like) {
						aCall = aClient.likeComment(data.uuid);
					} else {
						aCall = aClient.dislikeComment(data.uuid);
					}

					break;
			}

			if (aCall != null) {
				// The body is discarded and a non-2xx reply returns normally, so only exceptions
				// thrown by execute lead to a retry.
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
		// Retries wait 1000 ms times two to the power of one less than run count i.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
