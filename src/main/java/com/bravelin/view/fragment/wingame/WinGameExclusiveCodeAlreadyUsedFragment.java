/*
 * Shows the screen for an exclusive code that was already used, and lets the user try another code
 * or send a complaint email. The fragment keeps the number of remaining tries and an optional
 * pre-filled promo code. A claim posts the typed code with the session token and the inherited
 * mId. A success, or a 400 reply carrying a referral deep link, opens that link and closes the
 * activity. Any other 400 reply updates the remaining tries and redraws the form, or moves to the
 * "can not play" screen once no tries are left. attemptGetRemaining fetches the try count and runs
 * the same tries-update step.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.WinGameV1CodeResponse;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.EmailHelper;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeCanNotPlayActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

public class WinGameExclusiveCodeAlreadyUsedFragment extends BaseWinGameFragment implements View.OnClickListener {
	private HeaderWidgetExclusive mHeaderWidgetExclusive;

	private TextView mErrorView;
	private TextView mErrorTitleView;
	private EditText mCodeView;
	private View mClaimButton;
	private View mComplainButton;

	/**
	 * Tries left as last reported by the server; it starts at 0 until a response sets it.
	 */
	private int mRemaining;
	/**
	 * Code taken from the data extra, shown once in the input and then cleared so later resets
	 * leave the field empty.
	 */
	private String mPromoCode;

	/**
	 * Returns null when the intent has no extras; the data extra defaults to an empty string,
	 * which means no pre-filled code.
	 */
	public static BaseWinGameFragment instance(Intent intent) {
		WinGameExclusiveCodeAlreadyUsedFragment fragment = new WinGameExclusiveCodeAlreadyUsedFragment();

		Bundle inExtras = intent.getExtras();
		if (inExtras == null)
			return null;
		Bundle outExtras = new Bundle();
		outExtras.putInt("com.bravelin.extra.ID", inExtras.getInt("com.bravelin.extra.ID", 0));
		outExtras.putSerializable("com.bravelin.extra.GAME", inExtras.getSerializable("com.bravelin.extra.GAME"));
		outExtras.putString("com.bravelin.extra.DATA", inExtras.getString("com.bravelin.extra.DATA", ""));
		fragment.setArguments(outExtras);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Bundle extras = getArguments();
		if (extras != null)
			mPromoCode = extras.getString("com.bravelin.extra.DATA", "");

		View rootView = inflater.inflate(R.layout.fragment_win_game_exclusive_code_already_used, container, false);
		mHeaderWidgetExclusive = new HeaderWidgetExclusive(rootView, false);

		mErrorView = rootView.findViewById(R.id.error);
		mErrorTitleView = rootView.findViewById(R.id.error_title);
		mCodeView = rootView.findViewById(R.id.code);

		// Pressing go on the keyboard, or an action id equal to the code field's id, runs the same
		// path as tapping the claim button.
		mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int iMeId, KeyEvent keyEvent) {
				if (iMeId == R.id.code || iMeId == EditorInfo.IME_ACTION_GO) {
					onClick(mClaimButton);
					return true;
				}
				return false;
			}
		});
		mClaimButton = rootView.findViewById(R.id.claim_button);
		mComplainButton = rootView.findViewById(R.id.complain_button);

		ViewHelper.setClickListener(this, mClaimButton, mComplainButton);

		FontHelper.setTypeface(rootView);

		// If base setup fails, the view is returned without the error hint being set.
		if (!super.onCreateViewHelper(rootView))
			return rootView;

		// The input starts with the error hint, because this screen is shown after a code was
		// rejected.
		toggleTryError(true);

		return rootView;
	}

	@Override
	protected void setGameData() {
		if (mGame == null)
			return;

		mHeaderWidgetExclusive.setGameData(mGame);
	}

	private void setTriesData() {
		// With no tries left, the user is sent to the "can not play" screen and this activity is
		// closed without animation.
		if (isBlocked()) {
			final FragmentActivity activity = getActivity();
			if (activity == null)
				return;

			TransitionsHelper.setNone(activity);
			WinGameExclusiveCodeCanNotPlayActivity.startActivity(activity, mId);
			activity.finish();
		} else {
			// The error hint is used while 2 or fewer tries remain; for example, with 3 left the
			// normal hint is shown, and with 2 the error hint.
			toggleTryError(getRemainingTries() > 2 ? false : true);
			// The field is cleared first, then filled with the pending promo code only once;
			// mPromoCode is emptied so the next update leaves the field blank.
			mCodeView.setText("");
			if (!TextUtils.isEmpty(mPromoCode)) {
				mCodeView.setText(mPromoCode);
				mPromoCode = "";
			}
			ViewHelper.set(mErrorView,
					this.getString(R.string.game_exclusive_code_error_subtitle_format, getAttemptsLeftString()), "");
			ViewHelper.setOrHide(mErrorTitleView, R.string.incorrect_code);
		}
	}

	private void toggleTryError(boolean error) {
		mCodeView.setHint(error ? R.string.game_exclusive_code_error_hint : R.string.game_exclusive_code_hint);
	}

	private boolean isBlocked() {
		// Blocked when the remaining count is 0 or negative.
		return getRemainingTries() > 0 ? false : true;
	}

	private void setRemainingTries(int remaining) {
		mRemaining = remaining;
	}

	private int getRemainingTries() {
		return mRemaining;
	}

	private String getAttemptsLeftString() {
		int tries = getRemainingTries();
		// Negative counts are shown as 0, and the singular format is picked only for exactly 1;
		// for example, -1 gives the plural text with 0.
		if (tries < 0)
			tries = 0;
		return getString(tries == 1 ? R.string.attempt_format : R.string.attempts_format, tries);
	}

	private boolean validate(String code) {
		// Only emptiness is checked; any non-empty text is sent to the server as it is.
		if (TextUtils.isEmpty(code))
			return false;

		return true;
	}

	@Override
	public void onClick(View v) {
		if (mGame == null)
			return;

		final FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		switch (v.getId()) {
		case R.id.claim_button:
			// Without a network connection, only an info dialog is shown and no request is made.
			if (!Connectivity.hasAny(activity)) {
				GenericDialog dialog = new GenericDialog(activity, R.string.win_game_prize_dialog_no_internet_title,
						R.string.win_game_prize_dialog_no_internet_desc, R.string.empty, R.string.close,
						R.color.twoxpr_color, null);
				dialog.show();
				return;
			}
			final String code = mCodeView.getText().toString();
			// The keyboard is hidden even when the code turns out empty and nothing is sent.
			BaseActivity.hideKeyboard(getActivity());
			if (validate(code)) {
				// The code is saved before the request, so attemptComplain can quote it in the
				// email even if the claim fails.
				WinGameExclusiveCodeFragment.storeLastCode(code);
				attemptClaim(code);
			}
			break;
		case R.id.complain_button:
			attemptComplain(activity, mGame);
			break;
		}
	}

	/**
	 * Builds a complaint email from the game title, the last stored code in parentheses when there
	 * is one, and the user's name and id. Nothing happens without an activity, a game or a
	 * logged-in user.
	 */
	public static void attemptComplain(Activity activity, WinGameV1 game) {
		if (activity == null || game == null)
			return;

		final String lastCode = WinGameExclusiveCodeFragment.getLastCode();
		LoginResponse user = Session.instance().get();
		if (user == null)
			return;
		String subject = activity.getString(R.string.win_game_exclusive_already_used_email_subject);
		String body = activity.getString(R.string.win_game_exclusive_already_used_email_body_format, game.title,
				TextUtils.isEmpty(lastCode) ? "" : " (" + lastCode + ")", user.getFullName(), user.id);
		EmailHelper.startActivity(activity, activity.getString(R.string.contact_email), subject, body);
	}

	private void attemptGetRemaining() {
		final APIActivity apiActivity = getAPIActivity();
		if (apiActivity == null)
			return;

		final Activity activity = apiActivity.getActivity();
		if (activity == null)
			return;

		apiActivity.setProgressText(R.string.event_venue_progress_getting_data);
		apiActivity.showProgress(true);
		// Progress is hidden in both callbacks, but the success path returns early without hiding
		// it when the fragment has lost its activity.
		APIClient.getWinGameExclusiveCodeTries(activity, Session.instance().getToken(), mId,
				new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
						final APIActivity apiActivity = getAPIActivity();
						if (apiActivity == null)
							return;

						apiActivity.showProgress(false);
						boolean handled = LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false);
						// A 400 reply is read as a try-count response: the count is stored, the
						// form is redrawn and a toast shows the attempts left. handled is then
						// forced to true so the generic error is skipped.
						if (statusCode == 400) {
							WinGameV1CodeResponse response;
							try {
								response = WinGameV1CodeResponse.fromJson(responseBody, WinGameV1CodeResponse.class);
							} catch (JsonSyntaxException ex) {
								// A parse failure whose message is exactly "Empty string." is not
								// stored on the handler; the generic error is shown either way.
								if (!TextUtils.equals(ex.getMessage(), "Empty string."))
									this.setThrowable(ex);
								apiActivity.showUnknownAPIError();
								return;
							}
							setRemainingTries(response.getRemaining());
							setTriesData();
							// Uses an empty string where the claim path shows the typed code.
							Toast.makeText(apiActivity.getActivity(), getString(R.string.game_promo_error_toast_format, "", getAttemptsLeftString()), Toast.LENGTH_SHORT)
									.show();
							handled = true;
						}
						if (!handled)
							apiActivity.showUnknownAPIError();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody) {
						final APIActivity apiActivity = getAPIActivity();
						if (apiActivity == null)
							return;

						final FragmentActivity activity = getActivity();
						if (activity == null)
							return;

						WinGameV1CodeResponse response;
						try {
							response = WinGameV1CodeResponse.fromJson(responseBody, WinGameV1CodeResponse.class);
						} catch (JsonSyntaxException ex) {
							this.setThrowable(ex);
							apiActivity.showUnknownAPIError();
							apiActivity.showProgress(false);
							return;
						}
						if (response == null || response.hasErrors()) {
							apiActivity.showUnknownAPIError();
							apiActivity.showProgress(false);
						} else {
							apiActivity.showProgress(false);

							setRemainingTries(response.getRemaining());
							setTriesData();
						}
					}
				}));
	}

	private void attemptClaim(final String code) {
		final APIActivity apiActivity = getAPIActivity();
		if (apiActivity == null)
			return;

		final FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		apiActivity.setProgressText(R.string.event_venue_progress_saving_data);
		apiActivity.showProgress(true);
		APIClient.postWinGameExclusiveCodeSession(activity, Session.instance().getToken(), mId, code,
				new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
						final APIActivity apiActivity = getAPIActivity();
						if (apiActivity == null)
							return;

						final FragmentActivity activity = getActivity();
						if (activity == null)
							return;

						apiActivity.showProgress(false);
						boolean handled = LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false);
						if (statusCode == 400) {
							WinGameV1CodeResponse response;
							try {
								response = WinGameV1CodeResponse.fromJson(responseBody, WinGameV1CodeResponse.class);
							} catch (JsonSyntaxException ex) {
								if (!TextUtils.equals(ex.getMessage(), "Empty string."))
									this.setThrowable(ex);
								apiActivity.showUnknownAPIError();
								return;
							}
							// A 400 reply that carries a deep link that opens successfully leaves
							// this screen instead of counting as a wrong code.
							if (BaseActivity.startActivityFromUri(activity, response.getReferralDeeplink())) {
								TransitionsHelper.setNone(activity);
								activity.finish();
								return;
							}

							// Otherwise the reply's remaining count drives setTriesData, which may
							// redirect to the "can not play" screen when it reaches 0.
							setRemainingTries(response.getRemaining());
							setTriesData();
							// The toast names the rejected code and the attempts left.
							Toast.makeText(apiActivity.getActivity(), getString(R.string.game_promo_error_toast_format, code, getAttemptsLeftString()), Toast.LENGTH_SHORT)
									.show();
							handled = true;
						}
						if (!handled)
							apiActivity.showUnknownAPIError();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody) {
						final APIActivity apiActivity = getAPIActivity();
						if (apiActivity == null)
							return;

						final FragmentActivity activity = getActivity();
						if (activity == null)
							return;

						WinGameV1CodeResponse response;
						try {
							response = WinGameV1CodeResponse.fromJson(responseBody, WinGameV1CodeResponse.class);
						} catch (JsonSyntaxException ex) {
							this.setThrowable(ex);
							apiActivity.showUnknownAPIError();
							apiActivity.showProgress(false);
							return;
						}
						if (response == null || response.hasErrors()) {
							apiActivity.showUnknownAPIError();
							apiActivity.showProgress(false);
						} else {
							// The input is cleared before the activity is left for the deep link.
							mCodeView.setText("");
							apiActivity.showProgress(false);
							BaseActivity.startActivityFromUri(activity, response.getReferralDeeplink());
							activity.finish();
						}
					}
				}));
	}
}
