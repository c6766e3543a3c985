/*
 * Reports to the API that the ticket for a prize was downloaded, as a persisted job that needs a
 * network connection. Unlike the jobs that only execute their call, it checks both the HTTP status
 * and the errors flag in the BaseResponse body. Either kind of error becomes an exception that is
 * rethrown so the queue retries.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.MarkTicketDownloadedContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Response;

public class MarkTicketDownloadedJob extends Job {

	public final static int PRIORITY = 1;

	private final MarkTicketDownloadedContract data;

	public MarkTicketDownloadedJob(MarkTicketDownloadedContract data) {
		super(new Params(PRIORITY).requireNetwork().persist());

		this.data = data;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Throwable[] errors = new Throwable[1];
		AppicClient aClient = AppicServiceGenerator.createService(AppicClient.class, this.data.token);

		try {
			// A 500 reply is not successful and throws. A 200 reply whose body reports errors also
			// throws. A 200 reply with a null body counts as done.
			Response<BaseResponse> rawResponse = aClient.ticketDownload(this.data.prizeId).execute();

			if (!rawResponse.isSuccessful()) {
				throw new Exception("API returned error.");
			} else {
				BaseResponse response = rawResponse.body();

				if (response != null && response.hasErrors()) {
					throw new Exception("API returned error.");
				}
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
		// The backoff begins at 1000 ms and doubles with each run count i.
		return RetryConstraint.createExponentialBackoff(i, 1000);
	}
}
