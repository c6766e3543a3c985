/*
 * Persistent job that waits for a network connection and then removes one chat through the main
 * Retrofit client. An empty chat id ends the run as a success without a request. A failed call is
 * rethrown so that the queue retries it with backoff.
 */
package com.bravelin.job;

import android.text.TextUtils;

import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Call;

public class ChatRemoveJob extends Job {
  public static final int PRIORITY = 1;
  private final String token;
  private final String chatId;

  public ChatRemoveJob(String token, String chatId) {
    // The job is persisted across restarts and only runs while a network connection is available.
    super(new Params(PRIORITY).requireNetwork().persist());
    this.token = token;
    this.chatId = chatId;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    // convince check
    if (TextUtils.isEmpty(chatId)) {
      // Returning normally marks the job as done rather than failed, so it is not retried.
      return;
    }

    final Throwable[] error = new Throwable[1];
    final Call<Void> call = AppicServiceGenerator.createService(AppicClient.class, token)
        .chatRemove(chatId);
    try {
      // Exceptions from execute() are stored and then rethrown after the try block.
      call.execute().body();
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
    // Each failure schedules another run, with a delay built from a 1000 ms base that grows with
    // runCount.
    return RetryConstraint.createExponentialBackoff(runCount, 1000L);
  }
}
