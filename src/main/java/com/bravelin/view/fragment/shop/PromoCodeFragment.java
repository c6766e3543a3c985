/*
 * Shows a referral-code screen whose content is chosen from a status response fetched with the
 * session token. Each network action first calls showProgress(true), which redraws through setData
 * into a progress state. When a response arrives it is parsed into mResponse and setData(false,
 * false, false, false) redraws the screen from it. Failures go through showUnknownAPIError into an
 * error or no-connection state. Buttons let the user submit a code, request an investigation,
 * claim a win-game code, connect Facebook, email support, retry or close, and most of these lead
 * back into the same fetch-and-redraw cycle.
 */
package com.bravelin.view.fragment.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.shop.ReferralCodeStatusResponse;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.job.GcmRegisterJob;
import com.bravelin.push.fcm.FcmManager;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.EmailHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.wingame.WinGamePromoActivity;
import com.bravelin.view.fragment.BaseFragment;
import com.bravelin.view.fragment.onboarding.Onboarding7FriendsFragment;
import com.bravelin.view.widget.FacebookWidget;
import com.bravelin.view.widget.swiperefresh.AppSwipeRefreshProgressLayout;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

/**
 * Acts as its own APIActivity and click listener, so API error callbacks and every button on the
 * screen are handled by this instance.
 */
public class PromoCodeFragment extends BaseFragment implements APIActivity, View.OnClickListener {
    /**
     * Key under which the launch code travels, both in the incoming intent extras and in the
     * fragment arguments.
     */
    private static final String EXTRA_DATA = "com.bravelin.extra.DATA";
    private ImageView mBackgroundView;
    private ImageView mImageError;
    private ImageView mImageSuccess;
    private TextView mTitle;
    private TextView mDescription;
    private View mRetryButton;
    private View mApplyButton;
    private View mClaimButton;
    private View mFacebookButton;
    /**
     * Last parsed status response. It is null until a body parses, and setData reads it to pick
     * the screen. A parse failure leaves the previous value in place.
     */
    private ReferralCodeStatusResponse mResponse;
    private EditText mPromoCodeText;
    private View mInvestigateButton;
    private View mCloseButton;
    private AppSwipeRefreshProgressLayout mProgressBar;
    private View mContactButton;
    private View mPointsContainer;
    private TextView mPoints;
    private View mReferredByContainer;
    private TextView mReferredBy;
    /**
     * Last code submitted through the apply action. Once set, setData writes it back into the text
     * field on every redraw, and the claim button passes it on.
     */
    private String mUsedCode;
    /**
     * Code handed in at launch. setData writes it into the field once and then blanks it, so it
     * appears only on the first redraw.
     */
    private String mPromoCode;
    private FacebookWidget mFacebookWidget;

    /**
     * Returns null when the intent carries no extras at all. Otherwise it copies only the
     * EXTRA_DATA string, defaulting to an empty string, into fresh arguments.
     */
    public static PromoCodeFragment instance(Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras == null)
            return null;
        Bundle args = new Bundle();
        args.putString(PromoCodeFragment.EXTRA_DATA, extras.getString(PromoCodeFragment.EXTRA_DATA, ""));

        PromoCodeFragment fragment = new PromoCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns an empty placeholder view when there is no host activity, and finishes the activity
     * when no APIActivity is available. The status fetch is started last because showProgress
     * immediately redraws through setData, which touches every bound view and the Facebook widget
     * state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if(activity == null)
            return new View(container.getContext());

        final APIActivity apiActivity = this.getAPIActivity();
        if(apiActivity == null) {
            activity.finish();
            return new View(container.getContext());
        }

        Bundle args = getArguments();
        if (args != null)
            mPromoCode = args.getString(PromoCodeFragment.EXTRA_DATA, "");

        View view = inflater.inflate(R.layout.fragment_promo_code, container, false);
        FontHelper.setTypeface(view);

        mBackgroundView = view.findViewById(R.id.bg_image);
        // This listener is never removed, so the background is reapplied on every global layout
        // pass of the view tree.
        mBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewHelper.setPicassoFullScreen(mBackgroundView, R.drawable.bg_blured);
            }
        });
        mImageError = view.findViewById(R.id.image_error);
        mImageSuccess = view.findViewById(R.id.image_success);
        mTitle = view.findViewById(R.id.title);
        mPointsContainer = view.findViewById(R.id.points_container);
        mPoints = view.findViewById(R.id.points);
        mReferredByContainer = view.findViewById(R.id.referred_by_container);
        mReferredBy = view.findViewById(R.id.referred_by);
        mDescription = view.findViewById(R.id.description);
        mProgressBar = view.findViewById(R.id.progress);
        mPromoCodeText = view.findViewById(R.id.promo);
        mPromoCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the layout's custom action id and the IME Go action submit the code.
                // Returning false for any other action leaves it to default handling.
                if(actionId != R.id.claim && actionId != EditorInfo.IME_ACTION_GO)
                    return false;

                // Routing through onClick gives the keyboard path the same validation as the
                // button. mApplyButton is bound just below, before any editor action can fire.
                onClick(mApplyButton);
                return true;
            }
        });
        mApplyButton = view.findViewById(R.id.apply_button);
        mClaimButton = view.findViewById(R.id.claim_button);
        mFacebookButton = view.findViewById(R.id.facebook_button);
        mInvestigateButton = view.findViewById(R.id.investigate_button);
        mContactButton = view.findViewById(R.id.contact_button);
        mRetryButton = view.findViewById(R.id.retry_button);
        mCloseButton = view.findViewById(R.id.close_button);

        // All seven buttons share the onClick switch below, which dispatches on view id.
        ViewHelper.setClickListener(this, mApplyButton, mClaimButton, mFacebookButton, mInvestigateButton, mContactButton, mRetryButton, mCloseButton);

        initFacebookWidget();

        attemptGetReferralStatus();

        return view;
    }

    /**
     * After a successful login with a token, Facebook is linked through the onboarding helper and
     * the status is fetched again, so a response that asked for Facebook gets replaced. A login
     * without a token is logged out again. Cancel and link failure change nothing. A Facebook
     * error is shown as a short toast while a context is attached.
     */
    private void initFacebookWidget() {
        mFacebookWidget = new FacebookWidget(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Dropped when the fragment has lost its activity before the login returns.
                if (getActivity() == null) return;

                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken == null) {
                    FacebookHelper.callFacebookLogout();
                    return;
                }

                Onboarding7FriendsFragment.FacebookFavouritesHandler.attemptConnectFacebook(PromoCodeFragment.this, accessToken, new DoneHandler<Void>() {
                    @Override
                    public void onDone(Void data) {
                        attemptGetReferralStatus();
                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }
                });
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Context context = getContext();
                if (context == null) return;

                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the widget so the login flow started from the Facebook
        // button can complete.
        mFacebookWidget.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is the single renderer for the whole screen. Flags are checked in fixed priority:
     * success or an investigation already recorded in mResponse, then no connection, then error,
     * then in progress, then the status in mResponse, then the entry form. For example,
     * showUnknownAPIError while offline calls setData(false, true, true, false), and the
     * no-connection branch wins over the error branch.
     */
    private void setData(boolean requested, boolean error, boolean noConnection, boolean success) {
        // The field is cleared, then gets the launch code once, then the last applied code, which
        // overrides both. For example, if the screen is launched with a code and nothing is
        // applied, the first redraw shows that code and later redraws leave the field empty.
        mPromoCodeText.setText("");
        if(!TextUtils.isEmpty(mPromoCode)) {
            mPromoCodeText.setText(mPromoCode);
            mPromoCode = "";
        }

        if(!TextUtils.isEmpty(mUsedCode))
            mPromoCodeText.setText(mUsedCode);
        BaseActivity.hideKeyboard(this.getActivity());

        String title = null;
        Spanned description = null;
        String points = null;
        String referredBy = null;
        boolean show = false;
        boolean success_image = false;
        boolean show_promo_text = false;
        boolean show_retry = false;
        boolean show_progress = false;
        boolean show_facebook = false;
        boolean show_apply = false;
        boolean show_claim = false;
        boolean show_investigate = false;
        boolean show_contact = false;
        boolean show_close = false;
        // This is the default icon for the error image. Only the sent state swaps it, and that
        // state keeps success_image false, so the sent icon appears in the error image view.
        int error_res_id = R.drawable.ic_win_alert;

        // Because mResponse is checked here, a stored response that reports the request as sent
        // keeps selecting this screen even on error redraws, until a new body replaces mResponse.
        if(success || (mResponse != null && mResponse.isInvestigationRequestSent())) {
            title = getString(R.string.referral_investigate_sent_title);
            description = Html.fromHtml(getString(R.string.referral_investigate_sent_desc));
            show = true;
            show_close = true;
            error_res_id = R.drawable.ic_sent;
        } else if(noConnection) {
            title = getString(R.string.referral_error_no_connection_title);
            description = Html.fromHtml(getString(R.string.referral_error_no_connection_desc));
            show = true;
            show_retry = true;
        } else  if(error) {
            title = getString(R.string.referral_error_title);
            description = Html.fromHtml(getString(R.string.referral_error_desc));
            show = true;
            show_retry = true;
        } else if(requested) {
            title = getString(R.string.referral_progress_title);
            description = Html.fromHtml(getString(R.string.referral_progress_desc));
            show = true;
            show_progress = true;
            success_image = true;
        } else if(mResponse != null && !mResponse.isUserNotUsedReferral()) {
            show = true;

            if(mResponse.isAccepted()) {
                title = getString(R.string.referral_accepted_title);
                // Points are formatted by Price.formatPoints with false as the second argument and
                // followed by the points label. This is the only branch that fills the points row.
                points = Price.formatPoints(mResponse.loyalty_points_gained, false) + " " + getString(R.string.referral_appic_points);
                // The referrer row is filled only when the response reports a referrer; otherwise
                // it stays hidden.
                referredBy = mResponse.hasReferrer() ? mResponse.referrer.getFullName() : null;
                success_image = true;
            } else if(mResponse.isUserHasAlreadyUsedReferral() || mResponse.isUserHasAlreadyUsedAnotherReferral()) {
                title = getString(R.string.referral_used_already_title);
                referredBy = mResponse.hasReferrer() ? mResponse.referrer.getFullName() : null;
                success_image = true;
            } else if(mResponse.isUserHasUsedOwnReferral()) {
                title = getString(R.string.referral_own_code_title);
                description = Html.fromHtml(getString(R.string.referral_own_code_desc));
                show_promo_text = true;
                show_apply = true;
            } else if(mResponse.isUserUsedWinGameCode()) {
                title = getString(R.string.referral_win_code_title);
                description = Html.fromHtml(getString(R.string.referral_win_code_desc));
                show_claim = true;
                error_res_id = R.drawable.ic_win_alert;
            } else if(mResponse.isUserHasUsedNonExistingReferral()) {
                title = getString(R.string.referral_non_existing_code_title);
                description = Html.fromHtml(getString(R.string.referral_non_existing_code_desc));
                show_promo_text = true;
                show_apply = true;
            } else if(mResponse.isFraudSuspect()) {
                title = getString(R.string.referral_fraud_suspect_title);
                description = Html.fromHtml(getString(R.string.referral_fraud_suspect_desc));
                show_investigate = true;
                error_res_id = R.drawable.ic_win_alert;
            } else if(mResponse.isFraudConfirmed()) {
                title = getString(R.string.referral_fraud_confirmed_title);
                description = Html.fromHtml(getString(R.string.referral_fraud_confirmed_desc));
                show_contact = true;
                error_res_id = R.drawable.ic_win_alert;
            } else if(mResponse.isUserUsedExpiredCode()) {
                title = getString(R.string.referral_expired_title);
                description = Html.fromHtml(getString(R.string.referral_expired_desc));
                error_res_id = R.drawable.ic_win_alert;
            } else if(mResponse.isUserNotLoggedWithFacebook()) {
                title = getString(R.string.referral_not_loggedin_with_facebook_title);
                description = Html.fromHtml(getString(R.string.referral_not_loggedin_with_facebook_desc));
                show_facebook = true;
                error_res_id = R.drawable.ic_win_alert;
            } else {
                // Unknown status: show neither image
                show = false;
            }
        } else {
            // With no response yet, or a response saying no code was used, the entry form is shown
            // with the field and the apply button.
            show = true;
            description = Html.fromHtml(getString(R.string.referral_enter_desc));
            show_promo_text = true;
            show_apply = true;
            success_image = true;
        }

        // The images are exclusive: with show true exactly one of the two appears, and with show
        // false neither does.
        ViewHelper.setVisible(mImageError, !success_image && show);
        mImageError.setImageResource(error_res_id);
        ViewHelper.setVisible(mImageSuccess, success_image && show);
        ViewHelper.setOrHide(mTitle, title);
        // Rows and text views whose value is null or empty are hidden, so each state shows only
        // the parts it set.
        ViewHelper.setVisible(mPointsContainer, !TextUtils.isEmpty(points));
        ViewHelper.setOrHide(mPoints, points);
        ViewHelper.setVisible(mReferredByContainer, !TextUtils.isEmpty(referredBy));
        ViewHelper.setOrHide(mReferredBy, referredBy);
        ViewHelper.setOrHideSpanned(mDescription, description);
        ViewHelper.setVisible(mProgressBar, show_progress);
        ViewHelper.setVisible(mPromoCodeText, show_promo_text);
        ViewHelper.setVisible(mFacebookButton, show_facebook);
        ViewHelper.setVisible(mApplyButton, show_apply);
        ViewHelper.setVisible(mClaimButton, show_claim);
        ViewHelper.setVisible(mInvestigateButton, show_investigate);
        ViewHelper.setVisible(mContactButton, show_contact);
        ViewHelper.setVisible(mRetryButton, show_retry);
        ViewHelper.setVisible(mCloseButton, show_close);

        // The refresh indicator is toggled through post in both cases. Successive calls therefore
        // run in the order they were queued, and the last one decides whether it spins.
        if(show_progress)
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setRefreshing(true);
                }
            });
        else
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setRefreshing(false);
                }
            });
    }

    @Override
    public void onClick(final View v) {
        // Clicks are ignored once the fragment has no activity.
        Activity activity = getActivity();
        if(activity == null)
            return;

        switch (v.getId()) {
            case R.id.facebook_button:
                mFacebookWidget.login(this);
                break;

            case R.id.apply_button:
                String promoCode = mPromoCodeText.getText().toString();
                // The code is recorded before the request so that the result screen and a later
                // claim still know what was sent. An empty field sends nothing.
                if(validate(promoCode)) {
                    mUsedCode = promoCode;
                    attemptPostReferralCode(promoCode);
                }
                break;

            case R.id.claim_button:
                // Passes the last applied code, which is null if no code was applied in this
                // fragment instance.
                WinGamePromoActivity.startActivity(activity, mUsedCode);
                break;

            case R.id.investigate_button:
                attemptPostInvestigate();
                break;

            case R.id.contact_button:
                // Opens an email to the contact address with the complaint subject and an empty
                // body.
                EmailHelper.startActivity(activity, activity.getString(R.string.contact_email), getString(R.string.referral_complaint_subject), "");
                break;

            case R.id.retry_button:
                attemptGetReferralStatus();
                break;

            case R.id.close_button:
                activity.finish();
                break;
        }
    }

    /**
     * Shows progress, then posts the investigation request with the session token. Success renders
     * the sent screen through the success flag without reading the body. An HTTP failure renders
     * the error or no-connection screen.
     */
    private void attemptPostInvestigate() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        showProgress(true);

        final DoneHandler<String> handler = new DoneHandler<String>() {
            @Override
            public void onDone(String rawData) {
                if (getActivity() == null) return;

                // The "sent" screen is shown once the request succeeds. A failure shows the error
                // screen instead.
                setData(false, false, false, true);
            }

            @Override
            public void onFailure(Throwable error) {
                if (getActivity() == null) return;

                showUnknownAPIError();
            }
        };

        String token = Session.instance().getToken();
        APIClient.postReferralInvestigationRequired(activity, token, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final String rawData) {
                handler.onDone(rawData);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String rawData, final Throwable throwable) {
                handler.onFailure(throwable);
            }
        }));
    }

    /**
     * Fetches the status with the session token. Both HTTP callbacks pass the raw body to onDone,
     * so an error response is parsed like a normal one. This handler's onFailure is never called
     * from here.
     */
    private void attemptGetReferralStatus() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        showProgress(true);

        final DoneHandler<String> handler = new DoneHandler<String>() {
            @Override
            public void onDone(String rawData) {
                if (getActivity() == null) return;

                try {
                    // A body that is not valid JSON ends in the error screen and leaves the
                    // previous mResponse untouched.
                    mResponse = ReferralCodeStatusResponse.fromJson(rawData, ReferralCodeStatusResponse.class);
                } catch (JsonSyntaxException e) {
                    showUnknownAPIError();
                    return;
                }

                // A missing response, or one flagged with errors, shows the error screen.
                // Otherwise setData picks the screen from the status.
                if (mResponse == null || mResponse.hasErrors() )
                    showUnknownAPIError();
                else
                    setData(false, false, false, false);
            }

            @Override
            public void onFailure(Throwable error) {

            }
        };

        String token = Session.instance().getToken();
        APIClient.getReferralStatus(activity, token, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final String rawData) {
                handler.onDone(rawData);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String rawData, final Throwable throwable) {
                handler.onDone(rawData);
            }
        }));
    }

    /**
     * Runs a GcmRegisterJob first and only posts the code with the token, code and device id once
     * that job reports done. Whatever the HTTP outcome, the raw body goes through the same parse
     * and checks as the status fetch.
     */
    private void attemptPostReferralCode(final String code) {
        final Activity referralActivity = getActivity();
        if (referralActivity == null)
            return;

        showProgress(true);

        final DoneHandler<String> handler = new DoneHandler<String>() {
            @Override
            public void onDone(String rawData) {
                if (getActivity() == null) return;

                try {
                    mResponse = ReferralCodeStatusResponse.fromJson(rawData, ReferralCodeStatusResponse.class);
                } catch (JsonSyntaxException e) {
                    showUnknownAPIError();
                    return;
                }

                if (mResponse == null || mResponse.hasErrors() )
                    showUnknownAPIError();
                else
                    setData(false, false, false, false);
            }

            @Override
            public void onFailure(Throwable error) {

            }
        };

        final String token = Session.instance().getToken();
        final String deviceId = BaseApplication.getDeviceIdInternal();

        // Registration id and device token are read from FcmManager at call time. The job's
        // Boolean result is not inspected before posting.
        GcmRegisterJob handlerJob = new GcmRegisterJob(token, FcmManager.getRegistrationId(), FcmManager.getDeviceToken(), deviceId);
        handlerJob.onRun(new DoneHandler<Boolean>() {

            @Override
            public void onDone(Boolean data) {
                Activity activity = referralActivity;
                if(activity == null)
                    return;

                APIClient.postReferralCode(activity, token, code, deviceId, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawData) {
                        if(handler != null)
                            handler.onDone(rawData);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String rawData, Throwable throwable) {
                        if(handler != null)
                            handler.onDone(rawData);

                    }
                }));
            }

            @Override
            public void onFailure(Throwable error) {
                // When registration fails, the code is not posted, and null is fed into the same
                // parse and checks that a response body would go through.
                if(handler != null)
                    handler.onDone(null);
            }
        });
    }

    /**
     * Rejects only null or empty input. Whitespace-only codes pass and are sent as typed.
     */
    private boolean validate(final String code) {
        return !TextUtils.isEmpty(code);
    }

    @Override
    public void showAPIError(final String message) {
        showUnknownAPIError();

        Context context = getContext();
        if(context == null)
            return;

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAPIError(final int message) {
        showUnknownAPIError();

        Context context = getContext();
        if(context == null)
            return;

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAPIError(final int title, final int message) {
        showAPIError(getString(title), getString(message));
    }

    @Override
    public void showAPIError(final String title, final String message) {
        showAPIError(Tools.join(" ", new String[]{title, message}));
    }

    @Override
    public void showUnknownAPIError() {
        setData(false, true, !Connectivity.hasAny(getContext()), false);
    }

    @Override
    public void showProgress(boolean show) {
        setData(show, false, false, false);
    }

    @Override
    public void setProgressText(int text) {

    }
}
