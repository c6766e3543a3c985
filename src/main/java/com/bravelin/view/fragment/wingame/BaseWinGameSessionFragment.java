/*
 * Sets up a fragment for a win-game session: it carries a game id, a session id and the game
 * object from an intent, and lets the user give up their prize. instance copies those extras into
 * the fragment arguments. onCreateViewHelper then refuses to go on, and closes the activity,
 * unless a non-zero session id is present. attemptPass asks for confirmation before sending a pass
 * request built from the inherited mId and mSessionId. On success it follows the referral deep
 * link from the response and closes the activity; on failure it hands off to the shared error
 * handlers.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.data.win.v1.WinGameV1BaseResponse;
import com.bravelin.session.Session;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

public abstract class BaseWinGameSessionFragment extends BaseWinGameFragment {
	/**
	 * Session id read from the arguments in onCreateViewHelper; zero means missing and is never
	 * kept past that check.
	 */
	protected int mSessionId;

	/**
	 * Returns null when the intent has no extras at all. Only the id, session id and game extras
	 * are copied, and missing ints default to 0, so a missing session id is caught later in
	 * onCreateViewHelper.
	 */
	public static BaseWinGameSessionFragment instance(Intent intent, BaseWinGameSessionFragment fragment) {
		Bundle inExtras = intent.getExtras();
		if (inExtras == null)
			return null;
		Bundle outExtras = new Bundle();
		outExtras.putInt("com.bravelin.extra.ID", inExtras.getInt("com.bravelin.extra.ID", 0));
		outExtras.putInt("com.bravelin.extra.SESSIONID", inExtras.getInt("com.bravelin.extra.SESSIONID", 0));
		outExtras.putSerializable("com.bravelin.extra.GAME", inExtras.getSerializable("com.bravelin.extra.GAME"));
		fragment.setArguments(outExtras);

		return fragment;
	}

	@Override
	public boolean onCreateViewHelper(View rootView) {
		// The base helper runs first; if it fails, nothing here is read.
		if (!super.onCreateViewHelper(rootView))
			return false;

		Activity activity = getActivity();
		if (activity == null)
			return false;

		Bundle extras = getArguments();
		// A session fragment cannot work without arguments, so the host activity is closed instead
		// of showing an empty screen.
		if (extras == null) {
			activity.finish();
			return false;
		}
		mSessionId = extras.getInt("com.bravelin.extra.SESSIONID", 0);
		// A session id of 0 is the default from instance, meaning the intent did not carry one;
		// the activity is closed because attemptPass needs a real session.
		if (mSessionId == 0) {
			activity.finish();
			return false;
		}
		return true;
	}

	@Override
	protected abstract void setGameData();

	public void attemptPass() {
		final FragmentActivity activity = getActivity();
		if (activity == null)
			return;
		// Confirmation dialog whose title is the upper-cased pass label; the request is only sent
		// from the yes callback.
		GenericDialog dialog = new GenericDialog(activity,
				this.getString(R.string.game_claim_let_somebody_else_win).toUpperCase(),
				this.getString(R.string.win_game_claim_pass_confirm), getString(R.string.yes), getString(R.string.no),
				R.color.twoxpr_color, new SuccessHandler() {
					@Override
					public void onSuccess() {
						// The activity is fetched again because the dialog callback can run after
						// the fragment has been detached.
						final FragmentActivity activity = getActivity();
						if (activity == null)
							return;

						final APIActivity apiActivity = getAPIActivity();
						if (apiActivity == null)
							return;

						// Progress is shown before the request; every failure path hides it, and
						// the success path leaves the activity instead.
						apiActivity.setProgressText(R.string.event_venue_progress_saving_data);
						apiActivity.showProgress(true);
						APIClient.deleteWinGamePassPrize(activity, Session.instance().getToken(), mId, mSessionId,
								new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
									@Override
									public void onFailure(int statusCode, Header[] headers, String responseBody,
											Throwable error) {
										final APIActivity apiActivity = getAPIActivity();
										if (apiActivity == null)
											return;

										// Errors are tried in order: no-connection handling first,
										// then the login or API error handler, and the generic
										// error only if neither handled the status code.
										boolean handled = BaseWinGameFragment.handleNoConnection(
												apiActivity.getActivity(), statusCode, mId);
										if (!handled)
											if (!LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode,
													false))
												apiActivity.showUnknownAPIError();
										apiActivity.showProgress(false);
									}

									@Override
									public void onSuccess(int statusCode, Header[] headers, String responseBody) {
										final APIActivity apiActivity = getAPIActivity();
										if (apiActivity == null)
											return;

										final FragmentActivity activity = getActivity();
										if (activity == null)
											return;

										WinGameV1BaseResponse response;
										try {
											response = WinGameV1BaseResponse.fromJson(responseBody,
													WinGameV1BaseResponse.class);
										} catch (JsonSyntaxException ex) {
											// Stores the parse error on the response handler
											// before falling back to the generic error.
											this.setThrowable(ex);
											apiActivity.showUnknownAPIError();
											apiActivity.showProgress(false);
											return;
										}

										// A null or error-carrying response is treated like a
										// failure, so the user stays on this screen.
										if (response == null || response.hasErrors()) {
											apiActivity.showUnknownAPIError();
											apiActivity.showProgress(false);
										} else {
											// The transition is set to none before the deep-link
											// activity is started and this activity is finished.
											TransitionsHelper.setNone(activity);
											BaseActivity.startActivityFromUri(activity, response.getReferralDeeplink());
											activity.finish();
										}
									}
								}));
					}
				});

		dialog.show();
	}
}
