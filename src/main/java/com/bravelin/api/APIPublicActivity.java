/*
 * Contract for screens that API code works with: it exposes the hosting Activity, shows API
 * errors, toggles a progress indicator and sets its text.
 */
package com.bravelin.api;

import android.app.Activity;

public interface APIPublicActivity {
	public Activity getActivity();

	public void showAPIError(int code);

	public void showAPIError(int code, int status);

	public void showAPIError(String errorMessage);

	public void showAPIError(String errorMessage, String status);

	public void showUnknownAPIError();

	public void showProgress(boolean status);

	public void setProgressText(int resId);
}
