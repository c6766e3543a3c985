/*
 * Follows or unfollows an event or a community page on the server from a persisted, network-bound
 * job. Events go through the callback-based APIClient. Other types first load the page by
 * object_type and object_id to learn its uuid, then call the follow or unfollow endpoint. On
 * unfollow the page is also dropped from the local PagesManager, and CommunityRepository is asked
 * to reload the page's followers. A failure stored in errors[0] is rethrown at the end, and the
 * queue then retries the whole run.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.FollowContract;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.view.fragment.PageFragment;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

public class FollowJob extends Job {

	public final static int PRIORITY = 1;

	private final FollowContract data;

	public FollowJob(FollowContract data) {
		super(new Params(PRIORITY).requireNetwork().persist());
		this.data = data;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Context aContext = BaseApplication.getAppContext();
		// A one-slot array lets the anonymous handler, which can only capture effectively final
		// locals, pass its failure back to onRun.
		Throwable[] errors = new Throwable[1];

		if (data.isType("event")) {
			// The check at the end of onRun assumes this handler has already been called by the
			// time toggleFollowSync returns.
			APIClient.toggleFollowSync(aContext, data.token, data.unfollow, data, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String nativeResponse, Throwable value) {
					// 400 is not treated as an error.
					if (statusCode == 400) {
						return;
					}

					errors[0] = value;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawResponse) {}
			}));
		} else {
			// A null object_id ends the job as a success with no request.
			if (data.object_id != null) {
				AppicClient aClient = AppicServiceGenerator.createService(AppicClient.class, data.token);

				try {
					// The page is fetched again on every run, retries included, because the follow
					// endpoints take its uuid rather than object_id.
					Page pageResult = aClient.pageGet(data.object_type, String.valueOf(data.object_id)).execute().body();

					// A null page skips both the follow call and the refresh, and the job ends
					// without a retry. Retrofit gives a null body for a non-2xx reply.
					if (pageResult != null) {
						if (data.unfollow) {
							aClient.pageFollowStop(pageResult.getUuid()).execute().body();
						} else {
							aClient.pageFollowStart(pageResult.getUuid()).execute().body();
						}

						// This runs only after the follow call returned without throwing, so a
						// failed request leaves the cached page in place.
						if (data.unfollow) {
							CommunityRepository.PagesManager.instance().remove(pageResult.getUuid());
						}

						// The followers are reloaded for both follow and unfollow, tagged with
						// PageFragment.CORRELATION.
						CommunityRepository.instance().requestFollowers(pageResult.getUuid(), null, null, 0, PageFragment.CORRELATION, true);
					}
				} catch (Throwable ex) {
					errors[0] = ex;
				}
			}
		}

		if (errors[0] != null) {
			throw errors[0];
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
		// The delay grows exponentially from 1000 ms, with i as the run count, so it doubles on
		// each further run.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
