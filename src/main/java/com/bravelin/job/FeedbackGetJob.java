/*
 * Persistent job that waits for a network connection, asks the server for the user's feedback
 * record, and copies the result into the Session rated flag. If a record exists the flag is set,
 * and if not it is cleared. A null body leaves the session unchanged. Any throwable is rethrown
 * for a retry with backoff.
 */
package com.bravelin.job;

import com.bravelin.api.contracts.FeedbackResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class FeedbackGetJob extends Job {
  public static final int PRIORITY = 1;
  private final String token;

  public FeedbackGetJob(String token) {
    super(new Params(PRIORITY).requireNetwork().persist());
    this.token = token;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    final Throwable[] error = new Throwable[1];
    final AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token);
    try {
      // execute() blocks this job thread until the response arrives, and a null body skips both
      // session updates.
      final FeedbackResponse response = client.feedbackGet().execute().body();
      if (response != null) {
        if (response.exists()) {
          Session.instance().setRated(true);
        } else {
          // The server reports no feedback, so the local rated state is cleared to match.
          Session.instance().clearRated(true);
        }
      }
    } catch (Throwable t) {
      error[0] = t;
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
    // Every throwable is retried, with a 1000 ms base delay that grows with runCount.
    return RetryConstraint.createExponentialBackoff(runCount, 1000L);
  }
}
