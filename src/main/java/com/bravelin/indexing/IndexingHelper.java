/*
 * Static helpers that start and end app indexing for one Action on a GoogleApiClient. Each helper
 * does nothing if either argument is null.
 */
package com.bravelin.indexing;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import timber.log.Timber;

public class IndexingHelper {
  public static void end(Action action, GoogleApiClient googleApiClient) {
    if (action == null) {
      return;
    }
    if (googleApiClient == null) {
      return;
    }
    AppIndex.AppIndexApi.end(googleApiClient, action);
    // A failure while disconnecting is only logged, so it does not reach the caller.
    try {
      googleApiClient.disconnect();
    } catch (Throwable t) {
      Timber.e(t);
    }
  }

  public static void start(Action action, GoogleApiClient googleApiClient) {
    if (action == null) {
      return;
    }
    if (googleApiClient == null) {
      return;
    }
    // The client is asked to connect before the indexing start call is made on it.
    googleApiClient.connect();
    AppIndex.AppIndexApi.start(googleApiClient, action);
  }
}
