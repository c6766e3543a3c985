/*
 * Persistent job that waits for a network connection and then removes one user from one chat
 * through the chat Retrofit service. If either id is empty, the run ends as a success without a
 * request. Any throwable from the call is rethrown, and the queue answers it with a retry under
 * exponential backoff.
 */
package com.bravelin.job;

import android.text.TextUtils;

import com.bravelin.apichat.contracts.ChatUsersRequest;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import retrofit2.Call;

public class ChatRemoveUserJob extends Job {
  public static final int PRIORITY = 1;
  private final String token;
  private final String chatId;
  private final String userId;

  public ChatRemoveUserJob(String token, String chatId, String userId) {
    // With persist() the queued job survives app restarts, and with requireNetwork() it does not
    // start until a connection is available.
    super(new Params(PRIORITY).requireNetwork().persist());
    this.token = token;
    this.chatId = chatId;
    this.userId = userId;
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
      // An empty user id also counts as done, so the queue drops the job instead of retrying it.
      return;
    }

    final Throwable[] error = new Throwable[1];
    final Call<Void> call = AppicChatServiceGenerator.createService(token)
        .chatUsersDelete(new ChatUsersRequest(chatId, userId));
    try {
      // The blocking call throws on failure, and the body of the response is ignored.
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
    // Retries every throwable, with a 1000 ms base delay that grows with runCount.
    return RetryConstraint.createExponentialBackoff(runCount, 1000L);
  }
}
