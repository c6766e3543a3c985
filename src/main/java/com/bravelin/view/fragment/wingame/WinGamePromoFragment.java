/*
 * Lets the user redeem a promo code, showing either an entry form or a blocked panel depending on
 * how many tries the server says remain. When the view is created it fetches the remaining count
 * into mRemaining. setData then uses that count to pick the panel, fill the description and submit
 * any code passed in from the launching intent. A claim posts the code. A 400 reply still carries
 * a remaining count, so it refreshes the form and a toast reports the rejection. A success either
 * shows the blocked panel, when no tries are left, or opens the referral deeplink from the reply.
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
import com.bravelin.api.contracts.WinGameCodeContract;
import com.bravelin.api.contracts.WinGameV1CodeResponse;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.BaseFragment;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.HttpURLConnection;

import cz.msebera.android.httpclient.Header;

public class WinGamePromoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * -1 means the count has not arrived yet; isBlocked treats it like 0, and
     * getAttemptsLeftString shows it as 0.
     */
    private int mRemaining = -1;

    /**
     * Code taken from the launching intent; setData clears it after submitting it once.
     */
    private String mPromoCode;
    private EditText mPromoCodeText;

    private View mHeaderInfo;
    private View mHeaderError;
    private View mBlockedView;
    private View mFormView;

    private TextView mDescriptionText;
    private TextView mDescriptionBlockedText;
    private View mCloseButton;
    private View mClaimButton;

    /**
     * Copies only the DATA extra into the fragment arguments, using "" when it is absent; returns
     * null when the intent has no extras at all, so callers must handle a null fragment.
     */
    public static WinGamePromoFragment instance(Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if (intentExtras == null) {
            return null;
        }

        Bundle args = new Bundle();
        args.putString("com.bravelin.extra.DATA", intentExtras.getString("com.bravelin.extra.DATA", ""));

        WinGamePromoFragment myFragment = new WinGamePromoFragment();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) {
            // With no host activity an empty placeholder view is returned instead of the layout.
            return new View(container.getContext());
        }

        APIActivity apiActivity = getAPIActivity();
        // Both server calls below go through an APIActivity, so without one the host activity is
        // closed.
        if (apiActivity == null) {
            activity.finish();
            return new View(container.getContext());
        }

        // Read parameters out of the Bundle
        Bundle args = getArguments();
        if (args != null) {
            // Only stored here; it is submitted later, when setData runs after the remaining-tries
            // reply.
            mPromoCode = args.getString("com.bravelin.extra.DATA", "");
        }

        // Inflate the layout
        final View rootView = inflater.inflate(R.layout.fragment_win_game_promo, container, false);
        FontHelper.setTypeface(rootView);

        mBlockedView = rootView.findViewById(R.id.blocked);
        mFormView = rootView.findViewById(R.id.form);
        mHeaderInfo = rootView.findViewById(R.id.header_info);
        mHeaderError = rootView.findViewById(R.id.header_error);

        mPromoCodeText = rootView.findViewById(R.id.promo);
        mPromoCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The custom claim action or the keyboard's Go key submits through onClick, so the
                // same validation applies as for a button tap.
                if (id == R.id.claim || id == EditorInfo.IME_ACTION_GO) {
                    onClick(mClaimButton);
                    return true;
                }
                return false;
            }
        });

        mDescriptionText = rootView.findViewById(R.id.description);

        mDescriptionBlockedText = rootView.findViewById(R.id.description_blocked);
        final String contactEmail = getString(R.string.contact_email);
        // The blocked-panel text embeds the contact email, and the next call highlights that same
        // substring.
        mDescriptionBlockedText.setText(getString(R.string.game_promo_description_error_format, contactEmail));
        ViewHelper.highlightEmail(mDescriptionBlockedText, contactEmail, R.color.text_light);

        mCloseButton = rootView.findViewById(R.id.close_button);
        mClaimButton = rootView.findViewById(R.id.claim_button);
        ViewHelper.setClickListener(this, mCloseButton, mClaimButton);

        // Which panel is visible is only decided once this request answers and setData runs.
        attemptGetRemaining();

        return rootView;
    }

    /**
     * Shows exactly one of the error header and the info header.
     */
    private void toggleTryError(boolean visible) {
        mHeaderError.setVisibility(visible ? View.VISIBLE : View.GONE);
        mHeaderInfo.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void toggleBlocked(boolean blocked) {
        mBlockedView.setVisibility(blocked ? View.VISIBLE : View.GONE);
        mFormView.setVisibility(blocked ? View.GONE : View.VISIBLE);
    }

    /**
     * When no tries remain, shows the blocked panel and returns without touching the field or the
     * description. Otherwise it shows the form with the info header and empties the field. If a
     * preset code is waiting, it fills that code in and claims it at once. For example, mPromoCode
     * "ABC" with 3 tries left posts "ABC", and later calls find mPromoCode empty.
     */
    private void setData() {
        if (isBlocked()) {
            toggleBlocked(true);
            return;
        }

        toggleBlocked(false);
        toggleTryError(false);

        mPromoCodeText.setText("");
        if (!TextUtils.isEmpty(mPromoCode)) {
            mPromoCodeText.setText(mPromoCode);
            // Cleared before onClick so that the setData call in a claim reply does not submit the
            // same code again.
            mPromoCode = "";
            onClick(mClaimButton);
        }

        // The description shows the attempts phrase, e.g. "3" with the plural format.
        final String message = getString(R.string.game_promo_description_format, getAttemptsLeftString());
        ViewHelper.set(mDescriptionText, message, "");
    }

    private boolean isBlocked() {
        // Also true for the initial -1, so the fragment counts as blocked until the count arrives.
        return getRemainingTries() <= 0;
    }

    private void setRemainingTries(int numTries) {
        mRemaining = numTries;
    }

    private int getRemainingTries() {
        return mRemaining;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.claim_button:
                final String promoCode = mPromoCodeText.getText().toString();
                // Empty input sends nothing and shows no message.
                if (validate(promoCode)) {
                    attemptClaimPromoCode(promoCode);
                }
                break;

            case R.id.close_button:
                Activity activity = getActivity();
                if (activity != null) {
                    // Close opens the main activity intent; it does not finish this activity.
                    activity.startActivity(BaseActivity.getMainActivityIntent(activity));
                }
                break;
        }
    }

    /**
     * Fetches the remaining-tries count with the session token and shows progress while waiting.
     * Both a success and a 400 reply store the count and rebuild the view through setData.
     */
    private void attemptGetRemaining() {
        APIActivity apiActivity = getAPIActivity();
        if (apiActivity == null) {
            return;
        }

        Activity activity = apiActivity.getActivity();
        if (activity == null) {
            return;
        }

        apiActivity.setProgressText(R.string.event_venue_progress_getting_data);
        apiActivity.showProgress(true);

        APIClient.getWinGameCodeTries(activity, Session.instance().getToken(), new APIClientResponseHandler(new TextHttpResponseHandler() {

            @Override
            public void onFailure(int status, Header[] headers, String errorData, Throwable throwable) {
                APIActivity apiActivity = getAPIActivity();
                if (apiActivity == null) {
                    return;
                }

                apiActivity.showProgress(false);

                // A true result suppresses the generic error shown at the end of this handler.
                boolean byPass = LoginActivity.handleAPIErrors(apiActivity.getActivity(), status, false);
                // A 400 body is parsed for its remaining count, just like a success reply.
                if (status == HttpURLConnection.HTTP_BAD_REQUEST) {

                    WinGameV1CodeResponse result;
                    try {
                        result = WinGameV1CodeResponse.fromJson(errorData, WinGameV1CodeResponse.class);
                    } catch (JsonSyntaxException ex) {
                        // A parse failure whose message is "Empty string." is not logged; every
                        // parse failure still shows the generic error.
                        if (!TextUtils.equals(ex.getMessage(), "Empty string.")) {
                            APIClient.logAPIException("rest-api/v1/win-games/invitations", null, null, errorData, ex);
                        }

                        apiActivity.showUnknownAPIError();
                        return;
                    }

                    setRemainingTries(result.getRemaining());
                    setData();

                    // No code was submitted here, so "" fills the code slot of the toast text.
                    Toast.makeText(apiActivity.getActivity(), getString(R.string.game_promo_error_toast_format, "", getAttemptsLeftString()), Toast.LENGTH_SHORT).show();
                    byPass = true;
                }

                if (!byPass) {
                    apiActivity.showUnknownAPIError();
                }
            }

            @Override
            public void onSuccess(int status, Header[] headers, String responseString) {
                APIActivity apiActivity = getAPIActivity();
                // The reply is dropped if the fragment lost its hosts while the request was
                // running.
                if (apiActivity == null || getActivity() == null) {
                    return;
                }

                WinGameV1CodeResponse result;
                try {
                    result = WinGameV1CodeResponse.fromJson(responseString, WinGameV1CodeResponse.class);
                } catch (JsonSyntaxException ex) {
                    APIClient.logAPIException("rest-api/v1/win-games/invitations", null, null, responseString, ex);
                    apiActivity.showUnknownAPIError();
                    apiActivity.showProgress(false);
                    return;
                }

                // A reply that parses but is flagged with errors is handled like unparseable data.
                if (result == null || result.hasErrors()) {
                    apiActivity.showUnknownAPIError();
                    apiActivity.showProgress(false);
                    return;
                }

                // Progress is hidden before setData, which may start a claim that shows progress
                // again.
                apiActivity.showProgress(false);
                setRemainingTries(result.getRemaining());
                setData();
            }
        }
                ));
    }

    /**
     * Posts the entered code with the session token. Failures are handled as in
     * attemptGetRemaining, except that logged parse errors include the request JSON and the toast
     * names the rejected code.
     */
    private void attemptClaimPromoCode(final String promoCode) {
        APIActivity apiActivity = getAPIActivity();
        if (apiActivity == null) {
            return;
        }

        Activity activity = apiActivity.getActivity();
        if (activity == null) {
            return;
        }

        apiActivity.setProgressText(R.string.win_game_promo_claiming_prize);
        apiActivity.showProgress(true);

        final WinGameCodeContract data = new WinGameCodeContract();
        data.code = promoCode;

        APIClient.postWinGameCode(activity, Session.instance().getToken(), data, new APIClientResponseHandler(new TextHttpResponseHandler() {

            @Override
            public void onFailure(int status, Header[] headers, String errorData, Throwable throwable) {
                APIActivity apiActivity = getAPIActivity();
                if (apiActivity == null) {
                    return;
                 }

                apiActivity.showProgress(false);

                boolean byPass = LoginActivity.handleAPIErrors(apiActivity.getActivity(), status, false);
                if (status == HttpURLConnection.HTTP_BAD_REQUEST) {

                    WinGameV1CodeResponse result;
                    try {
                        result = WinGameV1CodeResponse.fromJson(errorData, WinGameV1CodeResponse.class);
                    } catch (JsonSyntaxException ex) {
                        if (!TextUtils.equals(ex.getMessage(), "Empty string.")) {
                            APIClient.logAPIException("rest-api/v1/win-games/invitations", null, data.toJson(), errorData, ex);
                        }

                        apiActivity.showUnknownAPIError();
                        return;
                    }

                    setRemainingTries(result.getRemaining());
                    setData();

                    // Long toast naming the rejected code and the tries now left.
                    Toast.makeText(apiActivity.getActivity(), getString(R.string.game_promo_error_toast_format, promoCode, getAttemptsLeftString()), Toast.LENGTH_LONG).show();
                    byPass = true;
                }

                if (!byPass) {
                    apiActivity.showUnknownAPIError();
                }
            }

            @Override
            public void onSuccess(int status, Header[] headers, String responseString) {
                APIActivity apiActivity = getAPIActivity();
                if (apiActivity == null) {
                    return;
                }

                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                WinGameV1CodeResponse result;
                try {
                    result = WinGameV1CodeResponse.fromJson(responseString, WinGameV1CodeResponse.class);
                } catch (JsonSyntaxException ex) {
                    APIClient.logAPIException("rest-api/v1/win-games/invitations", null, data.toJson(), responseString, ex);
                    apiActivity.showUnknownAPIError();
                    apiActivity.showProgress(false);
                    return;
                }

                if (result == null || result.hasErrors()) {
                    apiActivity.showUnknownAPIError();
                    apiActivity.showProgress(false);
                    return;
                }

                // Once the server accepts a code, the win-game code stored through
                // OnboardingActivity is cleared.
                OnboardingActivity.setWinGameCode(activity, null);

                setRemainingTries(result.getRemaining());

                // If this claim used the last try, the blocked panel replaces the deeplink step.
                if (isBlocked()) {
                    setData();
                    apiActivity.showProgress(false);
                    return;
                }

                // The field is emptied before the reply's referral deeplink is opened.
                mPromoCodeText.setText("");
                BaseActivity.startActivityFromUri(activity, result.getReferralDeeplink());
                apiActivity.showProgress(false);
            }
        }
                ));
    }

    /**
     * Negative counts, including the initial -1, become 0. Only exactly 1 uses the singular
     * format: 1 uses attempt_format, while 0 or 5 use attempts_format.
     */
    private String getAttemptsLeftString() {
        int numAttempts = getRemainingTries();
        if (numAttempts < 0) {
            numAttempts = 0;
        }
        return getString(numAttempts == 1 ? R.string.attempt_format : R.string.attempts_format, numAttempts);
    }

    /**
     * Only emptiness is checked, so input made only of spaces passes.
     */
    private boolean validate(String promoCode) {
        return !TextUtils.isEmpty(promoCode);
    }

}
