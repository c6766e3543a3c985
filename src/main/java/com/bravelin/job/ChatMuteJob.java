/*
 * Persistent job that waits for a network connection and then sends a chat mute request, with the
 * given level, for one user in one chat through the chat Retrofit service. A run with an empty
 * chat id or user id ends as a success and makes no call. Any throwable from the call is rethrown
 * so that the queue retries the job with backoff.
 */
package com.bravelin.job;

import android.text.TextUtils;

import com.bravelin.apichat.contracts.ChatMuteRequest;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Call;

public class ChatMuteJob extends Job {
  public static final int PRIORITY = 1;
  private final String token;
  private final String chatId;
  private final String userId;
  private final int level;

  public ChatMuteJob(String token, String chatId, String userId, int level) {
    // persist() keeps the queued job across app restarts, and requireNetwork() holds it until a
    // connection is available.
    super(new Params(PRIORITY).requireNetwork().persist());
    this.token = token;
    this.chatId = chatId;
    this.userId = userId;
    this.level = level;
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    // convince check
    if (TextUtils.isEmpty(chatId)) {
      return;
    }
    if (TextUtils.isEmpty(userId)) {
      return;
    }

    final Throwable[] error = new Throwable[1];
    final Call<Void> call = AppicChatServiceGenerator.createService(token)
        .chatUsersMute(new ChatMuteRequest(chatId, userId, level));
    try {
      // execute() blocks this job thread until the call finishes. The body is read and then
      // dropped.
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
    // Every throwable leads to a retry, with a delay built from a 1000 ms base that grows with
    // runCount.
    return RetryConstraint.createExponentialBackoff(runCount, 1000L);
  }
}
