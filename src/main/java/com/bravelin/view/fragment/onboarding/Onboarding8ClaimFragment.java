/*
 * Runs the onboarding step where the user types a promo code to claim a prize, and shows one of
 * six panels: the form, success, blocked, own code, already won or already invited. On creation it
 * restores the code and any claimed game from the shared onboarding session. If no game is claimed
 * yet, it asks the server for the remaining tries before choosing a panel. A claim request sends
 * the code, stores the returned try count and reads the referral deeplink, which may set one of
 * the outcome flags or trigger a game-data fetch. Each path then ends in setData(), which picks
 * the panel by a fixed priority. The session is written back through getData(), and while the
 * fragment is resumed it is refreshed from bus events.
 */
package com.bravelin.view.fragment.onboarding;

import android.app.Activity;
import android.net.Uri;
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
import com.bravelin.api.contracts.WinGameCodeContract;
import com.bravelin.api.contracts.WinGameV1CodeResponse;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.wingame.BaseWinGameActivity;
import com.bravelin.view.activity.wingame.WinGamePromoInvitedAlreadyActivity;
import com.bravelin.view.activity.wingame.WinGamePromoOwnActivity;
import com.bravelin.view.activity.wingame.WinGamePromoWonAlreadyActivity;
import com.bravelin.view.activity.wingame.WinGameWinInviteExpiredActivity;
import com.bravelin.view.activity.wingame.WinGameWinInviteSentActivity;
import com.bravelin.view.activity.wingame.WinGameWinInviteSummaryActivity;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

// Claim prize screen.
public class Onboarding8ClaimFragment extends OnboardingBaseFragment implements View.OnClickListener {
    /**
     * Shown while the form has no error and hidden otherwise; toggleTryError swaps it with
     * mHeaderError.
     */
    private View mHeaderInfo;
    private View mHeaderError;
    private View mFormView;
    private View mBlockedView;
    private EditText mPromoCodeText;
    private View mClaimButton;
    private TextView mDescriptionText;
    private TextView mDescriptionBlockedText;
    /**
     * The activity's onboarding session, shared with the other steps; setData() writes claimStatus
     * into it and getData() writes claimCode.
     */
    private OnboardingActivity.Session mSession;
    private View mSuccessView;
    private BaseWinGameFragment.HeaderWidget mSuccessWidget;
    /**
     * Code restored from the session, waiting to be put into the input field the next time the
     * form panel is built; it is cleared after one use.
     */
    private String mPromoCode;
    private View mAlreadyWonView;
    /**
     * Outcome flags set only from a successful claim response; nothing in this class clears them,
     * so once set, every later setData() call keeps choosing that panel.
     */
    private boolean mAlreadyWon;
    private TextView mDescriptionAlreadyWonText;
    private boolean mAlreadyInvited;
    private View mAlreadyInvitedView;
    private TextView mDescriptionAlreadyInvitedText;
    private boolean mOwn;
    private View mOwnView;
    /**
     * Stays -1 until the server reports a count; isBlocked() treats -1 as blocked and
     * getAttemptsLeftString() shows it as 0.
     */
    private int mRemaining = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The session is read before any view setup because the setData(mSession) call below needs
        // it.
        mSession = getActivityData();

        View view = inflater.inflate(R.layout.fragment_onboarding_8_claim, container, false);
        mBlockedView = view.findViewById(R.id.blocked);
        mAlreadyWonView = view.findViewById(R.id.already_won);
        mAlreadyInvitedView = view.findViewById(R.id.already_invited);
        mSuccessView = view.findViewById(R.id.success);
        mSuccessWidget = new BaseWinGameFragment.HeaderWidget(view);
        mOwnView = view.findViewById(R.id.own);
        mFormView = view.findViewById(R.id.form);

        mHeaderInfo = view.findViewById(R.id.header_info);
        mHeaderError = view.findViewById(R.id.header_error);
        mPromoCodeText = view.findViewById(R.id.promo);
        mPromoCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard Go action and a hardware Enter key both go through the claim
                // button, so they use the same validation and request path as a tap.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    BaseActivity.hideKeyboard(ViewHelper.getActivity(v));
                    mClaimButton.performClick();
                    return true;
                }
                return false;
            }
        });
        mDescriptionText = view.findViewById(R.id.description);

        mDescriptionBlockedText = view.findViewById(R.id.description_blocked);
        // The contact email is put into all three error descriptions, and highlightEmail marks
        // that address inside each text in the given colour.
        String url = getString(R.string.contact_email);
        mDescriptionBlockedText.setText(getString(R.string.game_promo_description_error_format, url));
        ViewHelper.highlightEmail(mDescriptionBlockedText, url, R.color.twoxpr_color);

        mDescriptionAlreadyWonText = view.findViewById(R.id.description_already_won);
        mDescriptionAlreadyWonText.setText(getString(R.string.game_promo_already_won_description_error_format, url));
        ViewHelper.highlightEmail(mDescriptionAlreadyWonText, url, R.color.text_light);

        mDescriptionAlreadyInvitedText = view.findViewById(R.id.description_already_invited);
        mDescriptionAlreadyInvitedText.setText(getString(R.string.game_promo_already_won_description_error_format, url));
        ViewHelper.highlightEmail(mDescriptionAlreadyInvitedText, url, R.color.text_light);

        mClaimButton = view.findViewById(R.id.claim_button);
        ViewHelper.setClickListener(mClaimButton, this);

        // Restores the typed code and, if the session already holds a claimed game, fills the
        // success header and shows the success panel.
        setData(mSession);

        // Without a claimed game, no panel is chosen until the remaining-tries request returns,
        // because isBlocked() depends on that count.
        if (mSession.claimGame == null) {
            attemptGetRemaining();
        } else {
            setData();
        }

        return view;
    }

    private void toggleTryError(boolean tryError) {
        mHeaderInfo.setVisibility(tryError ? View.GONE : View.VISIBLE);
        mHeaderError.setVisibility(tryError ? View.VISIBLE : View.GONE);
    }

    /**
     * Each toggle method shows its own panel and hides the other five. Every caller here passes
     * true; passing false would make all the other panels visible at once.
     */
    private void toggleBlocked(boolean blocked) {
        ViewHelper.setVisible(mBlockedView, blocked);
        ViewHelper.setVisible(mFormView, !blocked);
        ViewHelper.setVisible(mSuccessView, !blocked);
        ViewHelper.setVisible(mAlreadyWonView, !blocked);
        ViewHelper.setVisible(mAlreadyInvitedView, !blocked);
        ViewHelper.setVisible(mOwnView, !blocked);
    }

    private void toggleAlreadyWon(boolean won) {
        ViewHelper.setVisible(mBlockedView, !won);
        ViewHelper.setVisible(mFormView, !won);
        ViewHelper.setVisible(mSuccessView, !won);
        ViewHelper.setVisible(mAlreadyWonView, won);
        ViewHelper.setVisible(mAlreadyInvitedView, !won);
        ViewHelper.setVisible(mOwnView, !won);
    }

    private void toggleAlreadyInvited(boolean invited) {
        ViewHelper.setVisible(mBlockedView, !invited);
        ViewHelper.setVisible(mFormView, !invited);
        ViewHelper.setVisible(mSuccessView, !invited);
        ViewHelper.setVisible(mAlreadyWonView, !invited);
        ViewHelper.setVisible(mAlreadyInvitedView, invited);
        ViewHelper.setVisible(mOwnView, !invited);
    }

    private void toggleOwn(boolean own) {
        ViewHelper.setVisible(mBlockedView, !own);
        ViewHelper.setVisible(mFormView, !own);
        ViewHelper.setVisible(mSuccessView, !own);
        ViewHelper.setVisible(mAlreadyWonView, !own);
        ViewHelper.setVisible(mAlreadyInvitedView, !own);
        ViewHelper.setVisible(mOwnView, own);
    }

    private void toggleForm(boolean form) {
        ViewHelper.setVisible(mBlockedView, !form);
        ViewHelper.setVisible(mFormView, form);
        ViewHelper.setVisible(mSuccessView, !form);
        ViewHelper.setVisible(mAlreadyWonView, !form);
        ViewHelper.setVisible(mAlreadyInvitedView, !form);
        ViewHelper.setVisible(mOwnView, !form);
    }

    private void toggleSuccess(boolean success) {
        ViewHelper.setVisible(mBlockedView, !success);
        ViewHelper.setVisible(mFormView, !success);
        ViewHelper.setVisible(mSuccessView, success);
        ViewHelper.setVisible(mAlreadyWonView, !success);
        ViewHelper.setVisible(mAlreadyInvitedView, !success);
        ViewHelper.setVisible(mOwnView, !success);
    }

    /**
     * Chooses the panel by priority: claimed game, then own code, already won, already invited, no
     * tries left, and finally the form. claimStatus ends as "success", "error", or null when the
     * form is shown. For example, with 2 tries left and no flags set, the form appears with its
     * description built from "2 attempts".
     */
    private void setData() {
        mSession.claimStatus = null;
        if (mSession != null && mSession.claimGame != null) {
            mSession.claimStatus = "success";
            toggleSuccess(true);
        } else if (mOwn) {
            mSession.claimStatus = "error";
            toggleOwn(true);
        } else if (mAlreadyWon) {
            mSession.claimStatus = "error";
            toggleAlreadyWon(true);
        } else if (mAlreadyInvited) {
            mSession.claimStatus = "error";
            toggleAlreadyInvited(true);
        } else if (isBlocked()) {
            mSession.claimStatus = "error";
            toggleBlocked(true);
        } else {
            // The form branch calls setActivityData(7), as onClick does before a claim.
            setActivityData(7);
            toggleForm(true);
            toggleTryError(false);
            // The field is cleared first so a pending code is used only once; after mPromoCode is
            // emptied, later form refreshes leave the field blank.
            mPromoCodeText.setText("");
            if (!TextUtils.isEmpty(mPromoCode)) {
                mPromoCodeText.setText(mPromoCode);
                mPromoCode = "";
            }
            ViewHelper.set(mDescriptionText, getString(R.string.game_promo_description_format, getAttemptsLeftString()), "");
        }
    }

    private boolean isBlocked() {
        // A count of 0 or the unknown -1 both count as blocked.
        return getRemainingTries() <= 0;
    }

    private void setRemainingTries(int remaining) {
        mRemaining = remaining;
    }

    private int getRemainingTries() {
        return mRemaining;
    }

    @Override
    public void onClick(View view) {
        // An empty code sends no request and shows no message; the keyboard is still hidden.
        if (view.getId() == R.id.claim_button) {
            String promoCode = mPromoCodeText.getText().toString();
            setActivityData(7);
            BaseActivity.hideKeyboard(getActivity());
            if (validate(promoCode)) attemptClaimPromoCode(promoCode);
        }
    }

    /**
     * Fetches the user's remaining claim tries, stores the count and lets setData() pick the first
     * panel. It returns silently when the fragment has no API activity or host activity.
     */
    private void attemptGetRemaining() {
        final APIActivity activity = getAPIActivity();
        if (activity == null) return;
        final Activity mainActivity = activity.getActivity();
        if (mainActivity == null) return;

        activity.setProgressText(R.string.event_venue_progress_getting_data);
        activity.showProgress(true);

        APIClient.getWinGameCodeTries(mainActivity, Session.instance().getToken(),
                new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        APIActivity activity = getAPIActivity();
                        if (activity == null) return;

                        activity.showProgress(false);

                        // The helper's return value tells whether it dealt with this status; if it
                        // did not, an unknown-error message is shown below.
                        boolean handled = LoginActivity.handleAPIErrors(activity.getActivity(), statusCode, false);
                        // A 400 body still carries the remaining count, so the panel is refreshed
                        // and a toast reports the tries left, with an empty string in the code
                        // slot.
                        if (statusCode == 400) {
                            WinGameV1CodeResponse response;

                            try {
                                response = WinGameV1CodeResponse.fromJson(responseString, WinGameV1CodeResponse.class);
                            } catch (JsonSyntaxException ex) {
                                // An exception whose message is "Empty string." is not recorded as
                                // the handler's throwable, but the unknown-error message is still
                                // shown.
                                if (!TextUtils.equals(ex.getMessage(), "Empty string.")) {
                                    this.setThrowable(ex);
                                }
                                activity.showUnknownAPIError();
                                return;
                            }

                            setRemainingTries(response.getRemaining());
                            setData();
                            Toast.makeText(activity.getActivity(),
                                    getString(R.string.game_promo_error_toast_format, new Object[]{"", getAttemptsLeftString()}),
                                    Toast.LENGTH_SHORT).show();

                            handled = true;
                        }
                        if (!handled) activity.showUnknownAPIError();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        APIActivity activity = getAPIActivity();
                        // The fragment must also be attached, because setData() calls getString().
                        if (activity == null || getActivity() == null) return;

                        WinGameV1CodeResponse response;

                        try {
                            response = WinGameV1CodeResponse.fromJson(responseString, WinGameV1CodeResponse.class);
                        } catch (JsonSyntaxException ex) {
                            this.setThrowable(ex);
                            activity.showUnknownAPIError();
                            activity.showProgress(false);
                            return;
                        }

                        // Progress is hidden on every path: after a parse failure, an error
                        // response, or a success.
                        if (response != null && !response.hasErrors()) {
                            activity.showProgress(false);
                            setRemainingTries(response.getRemaining());
                            setData();
                        } else {
                            activity.showUnknownAPIError();
                            activity.showProgress(false);
                        }
                    }
                }));
    }

    /**
     * Posts the entered code and turns the response into a panel choice or a toast. A 400 reply
     * updates the tries and names the rejected code in the toast. A successful reply is routed by
     * its referral deeplink.
     */
    private void attemptClaimPromoCode(final String promoCode) {
        final APIActivity activity = getAPIActivity();
        if (activity == null) return;
        final Activity mainActivity = activity.getActivity();
        if (mainActivity == null) return;

        activity.setProgressText(R.string.event_venue_progress_saving_data);
        activity.showProgress(true);

        WinGameCodeContract contract = new WinGameCodeContract();
        contract.code = promoCode;

        APIClient.postWinGameCode(mainActivity, Session.instance().getToken(), contract,
                new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        APIActivity activity = getAPIActivity();
                        if (activity == null) return;

                        activity.showProgress(false);

                        boolean handled = LoginActivity.handleAPIErrors(activity.getActivity(), statusCode, false);
                        if (statusCode == 400) {
                            WinGameV1CodeResponse response;

                            try {
                                response = WinGameV1CodeResponse.fromJson(responseString, WinGameV1CodeResponse.class);
                            } catch (JsonSyntaxException ex) {
                                if (!TextUtils.equals(ex.getMessage(), "Empty string.")) {
                                    this.setThrowable(ex);
                                }
                                activity.showUnknownAPIError();
                                return;
                            }

                            // The toast includes the code the user typed, next to the attempts
                            // left.
                            setRemainingTries(response.getRemaining());
                            setData();
                            Toast.makeText(activity.getActivity(),
                                    getString(R.string.game_promo_error_toast_format, new Object[]{promoCode, getAttemptsLeftString()}),
                                    Toast.LENGTH_SHORT).show();

                            handled = true;
                        }
                        if (!handled) activity.showUnknownAPIError();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        APIActivity activity = getAPIActivity();
                        if (activity == null) return;
                        FragmentActivity activityContext = getActivity();
                        if (activityContext == null) return;

                        WinGameV1CodeResponse response;

                        try {
                            response = WinGameV1CodeResponse.fromJson(responseString, WinGameV1CodeResponse.class);
                        } catch (JsonSyntaxException ex) {
                            this.setThrowable(ex);
                            activity.showUnknownAPIError();
                            activity.showProgress(false);
                            return;
                        }

                        // A parsed body that reports errors counts as a failure even though the
                        // HTTP call succeeded.
                        if (response == null || response.hasErrors()) {
                            activity.showUnknownAPIError();
                            activity.showProgress(false);
                            return;
                        }

                        // The new count is stored before the block check, so a reply with 0 tries
                        // shows the blocked panel and the deeplink is not read.
                        setRemainingTries(response.getRemaining());

                        if (isBlocked()) {
                            setData();
                            activity.showProgress(false);
                            return;
                        }

                        // From here on the claim is treated as accepted: the input is cleared and
                        // null is stored as the activity's win-game code.
                        mPromoCodeText.setText("");
                        activity.showProgress(false);
                        OnboardingActivity.setWinGameCode(activityContext, null);

                        // The referral deeplink tells which outcome screen the claim leads to
                        Uri uri = response.getReferralDeeplink();
                        String activityClassName = BaseWinGameActivity.getActivityClass(uri);
                        // If the deeplink maps to no class name, no branch runs and setData() is
                        // not called, so the current panel stays as it was.
                        if (!TextUtils.isEmpty(activityClassName)) {
                            if (TextUtils.equals(activityClassName, WinGamePromoWonAlreadyActivity.class.getName())) {
                                mAlreadyWon = true;
                            } else if (TextUtils.equals(activityClassName, WinGamePromoOwnActivity.class.getName())) {
                                mOwn = true;
                            } else if (TextUtils.equals(activityClassName, WinGamePromoInvitedAlreadyActivity.class.getName())) {
                                mAlreadyInvited = true;
                            }
                            else if (TextUtils.equals(activityClassName, WinGameWinInviteSummaryActivity.class.getName())
                                    || TextUtils.equals(activityClassName, WinGameWinInviteSentActivity.class.getName())) {
                                // The summary and sent outcomes need the game's data for the
                                // success header. If the deeplink carries no game id, control
                                // falls through to the setData() call after the chain.
                                Integer gameId = BaseWinGameActivity.getWinGameId(uri);
                                if (gameId != null) {
                                    // The request is asynchronous. On success, the game is stored
                                    // in the session so setData() shows the success panel. On
                                    // failure, setData() picks a panel from the flags and the try
                                    // count.
                                    BaseWinGameFragment.attemptGetGameData((BaseActivity) getActivity(), gameId, new DoneHandler<WinGameV1>() {
                                        @Override
                                        public void onDone(WinGameV1 data) {
                                            mSession.claimGame = data;
                                            mSuccessWidget.setGameData(data);
                                            setData();
                                            setActivityData(7);
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {
                                            setData();
                                        }
                                    });
                                    // Returning here keeps setData() from running before the game
                                    // data arrives.
                                    return;
                                }
                            }
                            else if (TextUtils.equals(activityClassName, WinGameWinInviteExpiredActivity.class.getName())) {
                                // An expired invite shows a toast, then setData() falls back to
                                // the form or another panel chosen by the flags.
                                Toast.makeText(activityContext,
                                        R.string.game_claim_expired_subtitle,
                                        Toast.LENGTH_SHORT).show();
                            }
                            else if (TextUtils.equals(activityClassName, WinGameWinInviteExpiredActivity.class.getName())) {
                                Toast.makeText(activityContext,
                                        R.string.game_expired_description,
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Runs after any of the flag branches, so the flag just set decides
                            // the panel.
                            setData();
                        }
                    }
                }));
    }

    /**
     * A negative count is clamped to 0. The singular format is used only for exactly 1, so -1 is
     * shown through the plural format as 0.
     */
    private String getAttemptsLeftString() {
        int count = getRemainingTries();
        if (count < 0) count = 0;
        return getString(count == 1 ? R.string.attempt_format : R.string.attempts_format, count);
    }

    private boolean validate(String promoCode) {
        // Only an empty code is rejected; other checks are left to the server.
        return !TextUtils.isEmpty(promoCode);
    }

    @Override
    protected OnboardingActivity.Session getData() {
        // Copies whatever is currently typed into the session, so the activity gets the code even
        // if it was never submitted.
        mSession.claimCode = mPromoCodeText.getText().toString();
        return mSession;
    }

    @Override
    public void setData(OnboardingActivity.Session session) {
        if (session != null) {
            // Normalizes a missing code to an empty string so later reads of claimCode do not need
            // a null check.
            if (session.claimCode == null) session.claimCode = "";
            mPromoCodeText.setText(session.claimCode);
            mPromoCode = session.claimCode;
            if (session.claimGame != null) {
                mSuccessWidget.setGameData(session.claimGame);
                setData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bus registration is limited to the resumed period, so onDataChanged receives events only
        // while the fragment is on screen; onPause undoes it.
        OnboardingActivity.Manager.instance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        OnboardingActivity.Manager.instance().unregister(this);
    }

    // Only applies session changes from source -1 while no code has been typed yet
    @Subscribe
    public void onDataChanged(OnboardingActivity.SessionEvent event) {
        // A null event is dropped as well, and nothing the user has typed is ever overwritten.
        if (event == null
                || event.source != -1
                || !TextUtils.isEmpty(mPromoCodeText.getText())) return;

        // The event's session goes through the same restore path as on creation.
        setData(event.session);
    }
}
