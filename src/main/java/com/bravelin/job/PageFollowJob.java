/*
 * Follows or unfollows a page and then refreshes the page's follower list. On unfollow the
 * constructor removes the page from the local PagesManager right away; onRun later sends
 * pageFollowStart or pageFollowStop synchronously and asks CommunityRepository to reload followers
 * under PageFragment.CORRELATION. Any error in either step is rethrown so the queue retries the
 * whole run.
 */
package com.bravelin.job;

import com.bravelin.api.CommunityRepository;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.view.fragment.PageFragment;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Call;

public class PageFollowJob extends Job {

    public static final int PRIORITY = 1;
    private final boolean follow;
    private final String token;
    private final String uuid;

    public PageFollowJob(String token, String uuid, boolean follow) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.uuid = uuid;
        this.follow = follow;
        // Runs when the job is built, before it is queued or run, so the local removal happens
        // even while offline and is not undone by a failed request.
        if (!follow) {
            CommunityRepository.PagesManager.instance().remove(uuid);
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Throwable[] error = new Throwable[1];
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
        try {
            Call call = null;
            if (this.follow) {
                call = client.pageFollowStart(this.uuid);
            } else {
                call = client.pageFollowStop(this.uuid);
            }
            if (call != null) {
                call.execute().body();
            }

            // If this refresh throws, the retry sends the follow request again too.
            CommunityRepository.instance().requestFollowers(uuid, null, null, 0, PageFragment.CORRELATION, true);
        } catch (Throwable throwable) {
            error[0] = throwable;
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
