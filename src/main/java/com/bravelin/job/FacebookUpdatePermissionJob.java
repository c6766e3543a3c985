/*
 * Persistent job that waits for a network connection and then sends updated Facebook permissions
 * through APIClient, using the token carried in its data. Only a success callback with status 200
 * counts as done. Any other status, or a failure callback, fills the one-slot error array. onRun
 * rethrows that error once fb_permissionsSync returns, and the queue retries the job with backoff.
 */
package com.bravelin.job;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.PutFacebookPermissions;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

public class FacebookUpdatePermissionJob extends Job {
  public static final int PRIORITY = 1;
  /**
   * The class name serves as the single-instance id shared by every permission update job.
   */
  private static final String ID = FacebookUpdatePermissionJob.class.getName();
  private final PutFacebookPermissions data;

  public FacebookUpdatePermissionJob(PutFacebookPermissions data) {
    // singleInstanceBy(ID) keeps permission updates under one id, so the queue does not hold
    // several waiting copies.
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
    APIClient.fb_permissionsSync(context, data.token, data, new APIClientResponseHandler(
        new TextCachedHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            // Any other status fails the run. For example, a 204 that reaches onSuccess sets an
            // error, and the job runs again later.
            if (statusCode != 200) {
              error[0] = new Exception("Status is not 200.");
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
            // The failure throwable is stored and rethrown after the call.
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
    // All throwables are retried, with a delay built from a 1000 ms base that grows with runCount.
    return RetryConstraint.createExponentialBackoff(runCount, 1000L);
  }
}
