/*
 * Moves a profile photo to a new position, or makes it the default photo, via a persisted job that
 * waits for network. onRun picks the request from data.position and executes it synchronously;
 * exceptions propagate straight to the queue, which retries with exponential backoff.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.ProfilePhotosOrderContract;
import com.bravelin.api.contracts.community.PhotoPositionContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Call;

public class ProfilePhotosOrderJob extends Job {

    public static final int PRIORITY = 1;
    private final String token;
    private final ProfilePhotosOrderContract data;

    public ProfilePhotosOrderJob(String token, ProfilePhotosOrderContract data) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.data = data;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Null data makes the run a no-op that completes without any request.
        if (this.data != null) {
            AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
            Call call;
            // Position 0 calls photoProfileDefault; e.g. position 3 instead sends
            // PhotoPositionContract(3).
            if (data.position == 0) {
                call = client.photoProfileDefault(this.data.photo_id);
            } else {
                call = client.photoProfilePosition(this.data.photo_id, new PhotoPositionContract(this.data.position));
            }
            // The response is not inspected, so an error status still completes the job.
            if (call != null) call.execute();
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
