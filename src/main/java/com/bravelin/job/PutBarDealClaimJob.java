/*
 * Claims a bar deal by id with a synchronous request and posts the parsed reply on the points
 * manager's event bus, so listeners get both success and error replies. The job waits for network
 * and is persisted by the queue. Any throwable from onRun goes to shouldReRunOnThrowable, which
 * retries with exponential backoff until the run count reaches the queue's maximum.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.PrizeBarDealClaimResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.shop.PointsManager;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Response;

public class PutBarDealClaimJob extends Job {

    public static final int PRIORITY = 1;

    private final String token;
    private final int id;
    private final String claimed;

    public PutBarDealClaimJob(String token, int id, String claimed) {
        // The queue writes persisted jobs to storage, so the token, id and claimed fields must
        // remain serializable values.
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.id = id;
        this.claimed = claimed;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Throwable throwable = null;

        PrizeBarDealClaimResponse data = null;

        try {
            Response<PrizeBarDealClaimResponse> response = AppicServiceGenerator
                    .createService(AppicClient.class, token)
                    .ticketClaim(id)
                    .execute();
            if (response.isSuccessful()) {
                data = response.body();
            } else {
                // Retrofit does not throw on a non-2xx reply, so the error body is parsed into the
                // same response type. For example, a 400 with a JSON body is still posted and the
                // job completes.
                data = PrizeBarDealClaimResponse.fromJson(APIFabricLoggingInterceptor.bodyToString(response), PrizeBarDealClaimResponse.class);
            }

            // A missing body or an error body that parses to null becomes an exception, which
            // takes the retry path.
            if (data == null) {
                throw new Exception("Empty response");
            }

            PointsManager.getInstance().getBus().post(data);

        } catch (Throwable t) {
            throwable = t;
        }
        if (throwable != null) {
            throw throwable;
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The delay starts at 1000 ms and doubles each run: run 1 waits 1 s, run 2 waits 2 s and
        // run 3 waits 4 s.
        return runCount >= maxRunCount ? RetryConstraint.CANCEL : RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
