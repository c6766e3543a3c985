/*
 * Persistent job that waits for a network connection and then sends Facebook connect data through
 * APIClient, taking the token from the contract. Any success callback counts as done. A failure
 * callback stores its throwable in the one-slot array, and onRun rethrows it after fb_connectSync
 * returns so that the queue retries with backoff.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.FacebookConnectContract;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

public class FacebookConnectJob extends Job {
  public static final int PRIORITY = 1;
  /**
   * The class name is used as the single-instance id, so every instance of this job shares the
   * same id.
   */
  private static final String ID = FacebookConnectJob.class.getName();
  private final FacebookConnectContract data;

  public FacebookConnectJob(FacebookConnectContract data) {
    // singleInstanceBy(ID) groups all such jobs under one id, so the queue does not keep several
    // waiting copies of this job.
    super(new Params(PRIORITY).requireNetwork().singleInstanceBy(ID).persist());
    this.data = data;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    final Context context = BaseApplication.getAppContext();
    final Throwable[] error = new Throwable[1];
    APIClient.fb_connectSync(context, data.token, data, new APIClientResponseHandler(
      new TextCachedHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
          // This is the only path that fails the run. The throwable is rethrown after the call
          // returns.
          error[0] = throwable;
        }

    }));
    if (error[0] != null) {
      throw error[0];
    }
  }

  @Override
  protected void onCancel(int cancelReason, Throwable throwable) {

  }

  @Override
  protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
    // A retry follows every throwable, with a 1000 ms base delay that grows with runCount.
    return RetryConstraint.createExponentialBackoff(runCount, 1000L);
  }
}
