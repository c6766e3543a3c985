/*
 * Persistent job that waits for a network connection and then posts a check-in through APIClient,
 * taking the token from the contract it carries. The response handler records its outcome in a
 * one-slot error array. onRun reads that slot after postCheckInSync returns and rethrows whatever
 * is there, so the queue retries with backoff. The check after the call only sees an outcome that
 * the handler set before postCheckInSync returned.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.CheckinSaveContract;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

public class EventCheckInJob extends Job {
  public static final int PRIORITY = 1;
  private final CheckinSaveContract data;

  public EventCheckInJob(CheckinSaveContract data) {
    super(new Params(PRIORITY).requireNetwork().persist());
    this.data = data;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    final Context context = BaseApplication.getAppContext();
    // A one-element array lets the anonymous handler hand an error back, because it cannot assign
    // a local variable of onRun.
    final Throwable[] error = new Throwable[1];
    APIClient.postCheckInSync(context, data.token, data, new APIClientResponseHandler(
      new TextCachedHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
          BaseResponse response;
          try {
            response = BaseResponse.fromJson(responseBody, BaseResponse.class);
          } catch (JsonSyntaxException ex) {
            // The parse exception is passed to the handler's setThrowable, and a generic exception
            // then fails the run.
            setThrowable(ex);
            error[0] = new Exception("Unable to parse response.");
            return;
          }
          // A null response, or one without errors, counts as success. Only a response that
          // reports errors fails the run and leads to a retry.
          if (response != null && response.hasErrors()) {
            error[0] = new Exception("API returned error.");
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
          // The transport or HTTP failure is kept as it is and rethrown after the call.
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
    // Any throwable is retried, with a 1000 ms base delay that grows with runCount.
    return RetryConstraint.createExponentialBackoff(runCount, 1000L);
  }
}
