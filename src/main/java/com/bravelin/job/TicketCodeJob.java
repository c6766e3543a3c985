/*
 * Imports a ticket code by wrapping it in an import contract and posting it with the stored token.
 * An empty or null code sends nothing and leaves throwable null, so the job finishes as done. A
 * thrown request error is rethrown and retried with exponential backoff.
 */
package com.bravelin.job;

import android.text.TextUtils;

import com.bravelin.api.contracts.TicketCodeImportContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class TicketCodeJob extends Job {

    public static final int PRIORITY = 1;

    private final String token;
    private final String code;

    public TicketCodeJob(String token, String code) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.token = token;
        this.code = code;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Throwable throwable = null;

        // TextUtils.isEmpty covers both null and an empty string, so neither one produces a
        // request.
        if (!TextUtils.isEmpty(code)) {

            // The contract is built fresh on each run from the persisted code string.
            TicketCodeImportContract contract = new TicketCodeImportContract(code);

            try {
                AppicServiceGenerator
                        .createService(AppicClient.class, token)
                        .ticketCodeImport(contract)
                        .execute();
            } catch (Throwable t) {
                // request errors are passed to the queue for retry
                throwable = t;
            }
        }
        if (throwable != null) {
            throw throwable;
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Run 1 waits 1000 ms, run 2 waits 2000 ms and run 3 waits 4000 ms. There is no check
        // against maxRunCount here.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
