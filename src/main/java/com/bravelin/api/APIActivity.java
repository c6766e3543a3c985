/*
 * Interface that API code uses to reach its hosting Activity: it shows or hides progress, sets
 * progress text, and reports errors given as ints or Strings, with an optional retry label.
 */
package com.bravelin.api;

import android.app.Activity;

public interface APIActivity {

    Activity getActivity();

    void setProgressText(int currentItem);

    void showAPIError(int message);

    void showAPIError(int message, int retryActionText);

    void showAPIError(String message);

    void showAPIError(String message, String retryActionText);

    void showUnknownAPIError();

    void showProgress(boolean turnOnOff);
}
