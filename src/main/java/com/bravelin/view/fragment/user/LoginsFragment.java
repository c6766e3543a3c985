/*
 * Shows the signed-in account's login methods (email, phone, Facebook and password) loaded from
 * the server, and lets the user add or change them after proving who they are with the current
 * password or a Facebook login. onResume closes the verification panel and calls onRefresh, which
 * runs attemptGet; the response is stored in mData and drawn by setData. An action button opens
 * the panel through toggleVerification, remembering the chosen method in mVerificationLoginMethod.
 * Continue or a Facebook login calls attemptGetTokenAndSet to get a verification token. That token
 * either opens LoginsUpdateActivity or is held in mVerificationToken for a second Facebook login,
 * which the static attemptSet sends to the server. Progress lives only in the visibility of the
 * panel's spinners, which isVerificationProgress reads to ignore repeat taps.
 */
package com.bravelin.view.fragment.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.LoginMethodsResponse;
import com.bravelin.api.contracts.LoginMethodsTokenRequest;
import com.bravelin.api.contracts.LoginMethodsTokenResponse;
import com.bravelin.api.contracts.LoginMethodsUpdateRequest;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.ResetPasswordContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.CaptchaHelper;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.phone.PhoneNumberUtilProvider;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginChangePasswordActivity;
import com.bravelin.view.activity.user.LoginCodeActivity;
import com.bravelin.view.activity.user.LoginsUpdateActivity;
import com.bravelin.view.fragment.BaseFragment;
import com.bravelin.view.widget.FacebookWidget;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import io.michaelrocks.libphonenumber.android.Phonenumber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Implements APIActivity so the shared request helpers, including the static attemptSet, can drive
 * its progress views and error toasts. It is also the click handler for every action button and
 * the pull-to-refresh listener.
 */
public class LoginsFragment extends BaseFragment implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String CORRELATION = "LoginsFragment";

    /**
     * Retrofit client built once in onCreateView with the session token of that moment; attemptSet
     * builds its own client instead because it is static.
     */
    private AppicClient mService;
    private TitleComponent mTitleComponent;
    private SwipeRefreshLayout mPullRefresh;
    private String mYou;

    /**
     * Last login-methods response from the server. It is null until the first successful load, and
     * while it is null the rows stay hidden and the verification panel refuses to open.
     */
    private LoginMethodsResponse mData;

    private View mItemEmail;
    private ImageView mItemEmailCheck;
    private TextView mItemEmailValue;
    private TextView mItemEmailAction;

    private View mItemEmailNotVerified;
    private TextView mItemEmailVerify;

    private View mItemPhone;
    private ImageView mItemPhoneCheck;
    private TextView mItemPhoneValue;
    private TextView mItemPhoneAction;

    private View mItemPhoneNotVerified;
    private TextView mItemPhoneVerify;

    private View mItemFacebook;
    private ImageView mItemFacebookCheck;
    private TextView mItemFacebookValue;
    private TextView mItemFacebookAction;

    private View mItemPassword;
    private TextView mItemPasswordValue;
    private TextView mItemPasswordAction;

    /**
     * Focus target that pulls focus away from the password field so the keyboard can be dismissed;
     * see clearPasswordFocus.
     */
    private View mFocus;

    private View mVerificationContainer;
    private View mVerificationShakeContainer;
    private View mVerificationPasswordContainer;
    private View mVerificationPasswordTextContainer;
    private EditText mVerificationPassword;
    private ImageView mVerificationPasswordReveal;
    private View mVerificationPasswordForgot;
    private View mVerificationContinueContainer;
    private View mVerificationContinueText;
    private View mVerificationContinueProgress;
    private View mVerificationFacebookContainer;
    private View mVerificationFacebookIcon;
    private View mVerificationFacebookText;
    private View mVerificationFacebookProgress;

    /**
     * Method the open verification panel was opened for; read when the token arrives to choose
     * between a Facebook login and the update screen. It is replaced only when the panel is shown,
     * so it keeps its value after the panel closes.
     */
    private LoginMethodsResponse.LoginMethod mVerificationLoginMethod;
    private boolean mVerificationLoginMethodIsPassword;
    /**
     * Token returned after verification, held between a token response for the Facebook method and
     * the second Facebook login that uses it. Null or empty makes the next Facebook success
     * exchange its access token for a token; non-empty makes it send the update instead.
     */
    private String mVerificationToken;

    private FacebookWidget mFacebookWidget;

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static LoginsFragment instance() {
        return new LoginsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_logins, container, false);

        FragmentActivity activity = getActivity();

        // Without an attached activity the layout is returned with no fields bound, so later
        // methods that touch views first check getActivity.
        if (activity == null)
            return rootView;

        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        mYou = Session.instance().getUuid();

        int toolbarHeight = getToolbarHeight();

        // Wraps the title bar's back arrow, which toggleVerification shows while the panel is
        // open.
        mTitleComponent = new TitleComponent(activity, rootView);

        mPullRefresh = rootView.findViewById(R.id.pull);
        // The refresh spinner starts below the title bar: with the fixed 40dp toolbar height it
        // travels from 40dp to 80dp from the top.
        mPullRefresh.setProgressViewOffset(false, toolbarHeight, toolbarHeight + Tools.dpToPx(40));
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);

        mItemEmail = rootView.findViewById(R.id.item_email);
        mItemEmailCheck = rootView.findViewById(R.id.item_email_check);
        mItemEmailNotVerified = rootView.findViewById(R.id.item_email_not_verified);
        mItemEmailVerify = rootView.findViewById(R.id.item_email_send_verification);
        mItemEmailValue = rootView.findViewById(R.id.item_email_value);
        mItemEmailAction = rootView.findViewById(R.id.item_email_action);

        mItemPhone = rootView.findViewById(R.id.item_phone);
        mItemPhoneCheck = rootView.findViewById(R.id.item_phone_check);
        mItemPhoneNotVerified = rootView.findViewById(R.id.item_phone_not_verified);
        mItemPhoneVerify = rootView.findViewById(R.id.item_phone_send_verification);
        mItemPhoneValue = rootView.findViewById(R.id.item_phone_value);
        mItemPhoneAction = rootView.findViewById(R.id.item_phone_action);

        mItemFacebook = rootView.findViewById(R.id.item_facebook);
        mItemFacebookCheck = rootView.findViewById(R.id.item_facebook_check);
        mItemFacebookValue = rootView.findViewById(R.id.item_facebook_value);
        mItemFacebookAction = rootView.findViewById(R.id.item_facebook_action);

        mItemPassword = rootView.findViewById(R.id.item_password);
        mItemPasswordValue = rootView.findViewById(R.id.item_password_value);
        mItemPasswordAction = rootView.findViewById(R.id.item_password_action);

        mFocus = rootView.findViewById(R.id.focus_thief);

        mVerificationContainer = rootView.findViewById(R.id.verification_container);
        mVerificationShakeContainer = rootView.findViewById(R.id.verification_shake_container);
        mVerificationPasswordContainer = rootView.findViewById(R.id.verification_password_container);
        mVerificationPasswordTextContainer = rootView.findViewById(R.id.verification_password_text_container);
        mVerificationPassword = rootView.findViewById(R.id.verification_password);
        // Done and the plain Enter key (IME_NULL) both act like tapping Continue. The lambda reads
        // mVerificationContinueContainer only when a key is pressed, so it does not matter that
        // the field is assigned a few lines below.
        mVerificationPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                clearPasswordFocus();
                onClick(mVerificationContinueContainer);
                return true;
            }

            return false;
        });
        mVerificationPasswordReveal = rootView.findViewById(R.id.verification_password_reveal);
        mVerificationPasswordForgot = rootView.findViewById(R.id.verification_action_forgot_password);
        mVerificationContinueContainer = rootView.findViewById(R.id.verification_continue);
        mVerificationContinueText = rootView.findViewById(R.id.verification_continue_text);
        mVerificationContinueProgress = rootView.findViewById(R.id.verification_continue_progress);
        mVerificationFacebookContainer = rootView.findViewById(R.id.verification_facebook);
        mVerificationFacebookIcon = rootView.findViewById(R.id.verification_facebook_icon);
        mVerificationFacebookText = rootView.findViewById(R.id.verification_facebook_text);
        mVerificationFacebookProgress = rootView.findViewById(R.id.verification_facebook_progress);

        // Only these views route to onClick; its switch handles each of their ids.
        ViewHelper.setClickListener(this, mItemEmailAction, mItemEmailVerify, mItemPhoneAction, mItemPhoneVerify, mItemFacebookAction, mItemPasswordAction, mVerificationPasswordReveal, mVerificationPasswordForgot, mVerificationContinueContainer, mVerificationFacebookContainer);

        // Facebook login result handler, reached through onActivityResultFragment. It serves two
        // steps: proving identity when no verification token is held, and linking the Facebook
        // account when one is.
        mFacebookWidget = new FacebookWidget(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                FragmentActivity activity = getActivity();

                if (activity == null)
                    return;

                AccessToken accessToken = loginResult.getAccessToken();

                // A login without an access token can't be used for either step, so the Facebook
                // session is logged out and a coded error is shown.
                if (accessToken == null) {
                    FacebookHelper.callFacebookLogout();

                    showAPIError(BaseActivity.getStringWithCode(activity, R.string.error_api_facebook, "004"));
                    return;
                }

                // Empty token: this login is the identity check itself, so its access token is
                // exchanged for a verification token, and attemptGetTokenAndSet then starts the
                // next step based on mVerificationLoginMethod.
                if (TextUtils.isEmpty(mVerificationToken)) {
                    LoginMethodsTokenRequest loginMethodsTokenContract = new LoginMethodsTokenRequest();
                    loginMethodsTokenContract.fb_access_token = accessToken.getToken();

                    attemptGetTokenAndSet(loginMethodsTokenContract);
                }
                else {
                    // A token is held, so this second login is the account being linked; its
                    // access token and user id are sent together with the token.
                    LoginMethodsUpdateRequest loginMethodsUpdateContract = new LoginMethodsUpdateRequest();
                    loginMethodsUpdateContract.token = mVerificationToken;
                    loginMethodsUpdateContract.facebook = new LoginMethodsUpdateRequest.LoginMethodFacebook();
                    loginMethodsUpdateContract.facebook.fb_access_token = accessToken.getToken();
                    loginMethodsUpdateContract.facebook.fb_id = accessToken.getUserId();

                    attemptSet(LoginsFragment.this, loginMethodsUpdateContract, new DoneHandler<LoginMethodsResponse>() {
                        @Override
                        public void onDone(LoginMethodsResponse data) {
                            // Token set, show the new data.
                            toggleVerification(false, null, false);
                            // Clearing the token sends the next Facebook login back to the
                            // exchange path.
                            mVerificationToken = null;

                            mData = data;
                            setData();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // Token failure, refresh.
                            FacebookHelper.callFacebookLogout();
                            // After a failed link the Facebook session is logged out, the panel is
                            // closed and the list is reloaded so the rows match the server.
                            toggleVerification(false, null, false);
                            mVerificationToken = null;
                            onRefresh();
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                // Cancelling ends the whole flow. The cleanup is wrapped so that an exception from
                // it is only logged, and progress is still turned off below.
                try {
                    FacebookHelper.callFacebookLogout();
                    toggleVerification(false, null, false);
                    mVerificationToken = null;
                    onRefresh();
                } catch (Throwable t) {
                    Timber.e(t);
                }

                showProgress(false);
            }

            @Override
            public void onError(FacebookException exception) {
                if (exception == null)
                    return;

                Timber.e(exception);
                FirebaseCrashlyticsHelper.recordException(exception);

                FragmentActivity activity = getActivity();

                if (activity == null)
                    return;

                // The SDK's message is shown with code 003, then the flow resets the same way as
                // on cancel, without the logout.
                showAPIError(BaseActivity.getStringWithCode(exception.getLocalizedMessage(), "003"));
                toggleVerification(false, null, false);
                mVerificationToken = null;
                onRefresh();
            }
        });

        return rootView;
    }

    /**
     * Moves focus to mFocus and hides the keyboard; runs before each action started from the
     * verification panel.
     */
    private void clearPasswordFocus() {
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    private void setData() {
        // All four rows are hidden first, so a method missing from the response, or a null
        // response, leaves its row hidden instead of showing stale values.
        ViewHelper.setVisible(mItemEmail, false);
        ViewHelper.setVisible(mItemPhone, false);
        ViewHelper.setVisible(mItemFacebook, false);
        ViewHelper.setVisible(mItemPassword, false);

        if (mData == null)
            return;

        // These are color resource ids, not resolved colors; ViewHelper receives the ids.
        int green = R.color.appic;
        int black = R.color.text_black;
        int gray = R.color.gray_d2;

        LoginMethodsResponse.LoginMethod loginMethod;

        loginMethod = mData.getMethod("email");

        if (loginMethod != null) {
            ViewHelper.setVisible(mItemEmail, true);
            // The check mark appears only for a connected method; it is green when also validated
            // and gray when connected but not validated.
            ViewHelper.setVisible(mItemEmailCheck, loginMethod.isConnected());
            ViewHelper.setTint(mItemEmailCheck, loginMethod.isConnected() && loginMethod.isValidated() ? green : gray);
            ViewHelper.setOrHide(mItemEmailValue, loginMethod.isConnected() ? loginMethod.value : getString(R.string.logins_not_connected));
            ViewHelper.setTextUnderlined(mItemEmailVerify);
            // The verify link needs all three: connected, the server says it can validate, and not
            // yet validated. The "not verified" label then simply follows the link's visibility.
            ViewHelper.setVisible(mItemEmailVerify, loginMethod.isConnected() && loginMethod.canValidate() && !loginMethod.isValidated());
            ViewHelper.setVisible(mItemEmailNotVerified, ViewHelper.anyVisible(mItemEmailVerify));
            // Connected methods get a black Edit button, unconnected ones a green Add button.
            ViewHelper.set(mItemEmailAction, loginMethod.isConnected() ? R.string.logins_edit : R.string.logins_add);
            ViewHelper.setBackgroundTint(mItemEmailAction, loginMethod.isConnected() ? black : green);
        }

        loginMethod = mData.getMethod("phone");

        if (loginMethod != null) {
            ViewHelper.setVisible(mItemPhone, true);
            ViewHelper.setVisible(mItemPhoneCheck, loginMethod.isConnected());
            ViewHelper.setTint(mItemPhoneCheck, loginMethod.isConnected() && loginMethod.isValidated() ? green : gray);
            ViewHelper.setOrHide(mItemPhoneValue, loginMethod.isConnected() ? loginMethod.value : getString(R.string.logins_not_connected));
            ViewHelper.setTextUnderlined(mItemPhoneVerify);
            ViewHelper.setVisible(mItemPhoneVerify, loginMethod.isConnected() && loginMethod.canValidate() && !loginMethod.isValidated());
            ViewHelper.setVisible(mItemPhoneNotVerified, ViewHelper.anyVisible(mItemPhoneVerify));
            ViewHelper.set(mItemPhoneAction, loginMethod.isConnected() ? R.string.logins_edit : R.string.logins_add);
            ViewHelper.setBackgroundTint(mItemPhoneAction, loginMethod.isConnected() ? black : green);
        }

        loginMethod = mData.getMethod("facebook");

        if (loginMethod != null) {
            ViewHelper.setVisible(mItemFacebook, true);
            // Facebook has no validation state: the check is tinted by connection alone, and once
            // connected the action gets the empty string resource, matching onClick, which ignores
            // taps on a connected Facebook row.
            ViewHelper.setTint(mItemFacebookCheck, loginMethod.isConnected() ? green : gray);
            ViewHelper.setOrHide(mItemFacebookValue, loginMethod.isConnected() ? loginMethod.value : getString(R.string.logins_not_connected));
            ViewHelper.setOrHide(mItemFacebookAction, loginMethod.isConnected() ? R.string.empty : R.string.logins_connect);
            ViewHelper.setBackgroundTint(mItemFacebookAction, loginMethod.isConnected() ? black : green);
        }

        // The password row appears when a password exists or when email or phone is connected; an
        // account with only Facebook and no password gets no password row.
        ViewHelper.setVisible(mItemPassword, mData.isPasswordSet() || mData.isConnected("email") || mData.isConnected("phone"));
        ViewHelper.setOrHide(mItemPasswordValue, mData.isPasswordSet() ? R.string.logins_password_value : R.string.logins_password_not_set);
        ViewHelper.set(mItemPasswordAction, mData.isPasswordSet() ? R.string.logins_edit : R.string.logins_add);
        ViewHelper.setBackgroundTint(mItemPasswordAction, mData.isPasswordSet() ? black : green);
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        LoginMethodsResponse.LoginMethod loginMethod;

        // Email and phone actions open the panel whether the method is connected (edit) or not
        // (add); the change itself happens in LoginsUpdateActivity once a token is obtained.
        switch (v.getId()) {
            case R.id.item_email_action: {
                loginMethod = mData == null ? null : mData.getMethod("email");

                if (loginMethod != null)
                    toggleVerification(true, loginMethod, false);

                break;
            }

            case R.id.item_phone_action: {
                loginMethod = mData == null ? null : mData.getMethod("phone");

                if (loginMethod != null)
                    toggleVerification(true, loginMethod, false);

                break;
            }

            case R.id.item_facebook_action: {
                loginMethod = mData == null ? null : mData.getMethod("facebook");

                if (loginMethod != null && !loginMethod.isConnected())
                    toggleVerification(true, loginMethod, false);

                break;
            }

            case R.id.item_password_action: {
                if (mData == null)
                    return;

                // An existing password is changed on its own screen without the panel; with no
                // password the panel opens with no method and the password flag set.
                if (mData.isPasswordSet())
                    LoginChangePasswordActivity.startActivity(activity); // Change password.
                else
                    toggleVerification(true, null, true);

                break;
            }

            case R.id.item_email_send_verification: {
                loginMethod = mData == null ? null : mData.getMethod("email");

                if (loginMethod == null || loginMethod.isValidated())
                    return;

                // The link is hidden before the request so repeated taps can't send several codes;
                // setData shows it again on the next load if the method is still not validated.
                ViewHelper.setVisible(mItemEmailVerify, false);

                attemptVerifyResend(loginMethod);

                break;
            }

            case R.id.item_phone_send_verification: {
                loginMethod = mData == null ? null : mData.getMethod("phone");

                if (loginMethod == null || loginMethod.isValidated())
                    return;

                ViewHelper.setVisible(mItemPhoneVerify, false);

                attemptVerifyResend(loginMethod);

                break;
            }

            case R.id.verification_password_reveal: {
                // The tag on the reveal icon holds whether the password is currently shown,
                // defaulting to false, and the call flips it.
                ViewHelper.togglePassword(mVerificationPassword, mVerificationPasswordReveal, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(mVerificationPasswordReveal, false));

                break;
            }

            case R.id.verification_action_forgot_password: {
                // While either panel spinner is visible a request is running, so new actions from
                // the panel are ignored.
                if (isVerificationProgress())
                    return;

                clearPasswordFocus();
                attemptRemindPassword();

                break;
            }

            case R.id.verification_continue: {
                if (isVerificationProgress())
                    return;

                LoginMethodsTokenRequest loginMethodsTokenContract = new LoginMethodsTokenRequest();
                loginMethodsTokenContract.password = ViewHelper.getText(mVerificationPassword, false);

                // An empty password sends nothing and shakes the panel instead.
                if (TextUtils.isEmpty(loginMethodsTokenContract.password)) {
                    // Shake.
                    ViewHelper.shake(mVerificationShakeContainer);
                    return;
                }

                // The typed password is cleared from the field once it has been copied into the
                // request.
                ViewHelper.set(mVerificationPassword, "");

                clearPasswordFocus();

                attemptGetTokenAndSet(loginMethodsTokenContract);

                break;
            }

            case R.id.verification_facebook: {
                if (isVerificationProgress())
                    return;

                ViewHelper.set(mVerificationPassword, "");

                clearPasswordFocus();

                // Clearing the token makes the Facebook callback treat this login as the identity
                // check and exchange it for a token.
                mVerificationToken = null;

                mFacebookWidget.login(activity);

                break;
            }
        }
    }

    /**
     * Shows or hides the verification panel in place of the list. Before deciding, it shows only
     * the options the account can use: password entry, forgot-password and Continue when a
     * password is set, Facebook when it is connected. Example: an account with email connected but
     * no password and no Facebook has neither option, so showing is refused with a toast and the
     * list stays visible.
     */
    private void toggleVerification(boolean show, LoginMethodsResponse.LoginMethod loginMethod, boolean loginMethodIsPassword) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        // Without loaded data the option views keep their old state and the panel is forced
        // closed.
        if (mData == null) {
            show = false;
        }
        else {
            ViewHelper.setVisible(mVerificationPasswordContainer, mData.isPasswordSet());
            ViewHelper.setVisible(mVerificationPasswordForgot, mData.isPasswordSet());
            ViewHelper.setVisible(mVerificationContinueContainer, ViewHelper.anyVisible(mVerificationPasswordContainer));
            ViewHelper.setVisible(mVerificationFacebookContainer, mData.isConnected("facebook"));
        }

        if (show && !ViewHelper.anyVisible(mVerificationPasswordContainer, mVerificationFacebookContainer)) {
            show = false;

            Toast.makeText(activity, R.string.logins_error_no_verification_available, Toast.LENGTH_LONG).show();
        }

        // List and panel are mutually exclusive, and the title's back arrow is visible only while
        // the panel is.
        ViewHelper.setVisible(mPullRefresh, !show);
        ViewHelper.setVisible(mVerificationContainer, show);

        if (mTitleComponent != null)
            mTitleComponent.toggleBack(show);

        // The method is stored only when opening; closing wipes any typed password but keeps the
        // last method.
        if (show) {
            mVerificationLoginMethod = loginMethod;
            mVerificationLoginMethodIsPassword = loginMethodIsPassword;
        }
        else
            ViewHelper.set(mVerificationPassword, "");
    }

    @Override
    public void showProgress(boolean show) {
        // Turning progress off also stops the pull-to-refresh spinner. Turning it on only swaps
        // the panel's Continue and Facebook labels for spinners, since the pull spinner is started
        // by the swipe gesture itself.
        if (mPullRefresh != null && !show)
            mPullRefresh.setRefreshing(false);

        showVerificationProgress(show);
    }

    public void showVerificationProgress(boolean show) {
        ViewHelper.setVisibleOrInvisible(mVerificationFacebookIcon, !show);
        ViewHelper.setVisibleOrInvisible(mVerificationFacebookText, !show);
        ViewHelper.setVisible(mVerificationFacebookProgress, show);
        ViewHelper.setVisibleOrInvisible(mVerificationContinueText, !show);
        ViewHelper.setVisible(mVerificationContinueProgress, show);
    }

    public boolean isVerificationProgress() {
        // There is no separate flag; the progress state is the visibility of the two spinners set
        // by showVerificationProgress.
        return ViewHelper.anyVisible(mVerificationContinueProgress, mVerificationFacebookProgress);
    }

    @Override
    public void setProgressText(int resId) {

    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String error) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int error) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int error, int helpString) {
        showAPIError(getString(error), getString(helpString));
    }

    @Override
    public void showAPIError(String error, String helpString) {
        // The message and help text are joined with a single space into one toast.
        showAPIError(Tools.join(" ", new String[]{error, helpString}));
    }

    /**
     * Returns true when the press was used to close the open panel, and false when no panel was
     * open, leaving the press to the caller.
     */
    public boolean onBackPressed() {
        if (ViewHelper.anyVisible(mVerificationContainer)) {
            toggleVerification(false, null, false);
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        // Each return to the foreground registers for bus events, resets the panel and reloads the
        // login methods, so the rows reflect the server after coming back from the screens this
        // fragment opens.
        startTimeSpent();

        super.onResume();

        BusProvider.instance().register(this);

        toggleVerification(false, null, false);

        onRefresh();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, mirroring registration after super.onResume, so bus
        // events arrive only while resumed.
        BusProvider.instance().unregister(this);

        super.onPause();
    }

    private int getToolbarHeight() {
        // Fixed height rather than measured; used only for the refresh spinner offset.
        return Tools.dpToPx(40);
    }

    @Override
    public void onRefresh() {
        showProgress(true);
        attemptGet();
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // The host must forward activity results here, or the Facebook login result never reaches
        // the callback built in onCreateView.
        mFacebookWidget.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the login methods and redraws the rows. On an HTTP error LoginActivity.handleAPIErrors
     * gets the status code first, and the generic error is shown only when it returns false.
     */
    private void attemptGet() {
        mService.loginMethodsGet().enqueue(new Callback<LoginMethodsResponse>() {
            @Override
            public void onResponse(Call<LoginMethodsResponse> call, Response<LoginMethodsResponse> response) {
                FragmentActivity activity = getActivity();

                // Checked before touching views because the response can arrive after the fragment
                // has been detached.
                if (activity == null)
                    return;

                showProgress(false);

                if (response.isSuccessful()) {
                    LoginMethodsResponse data = response.body();

                    if (data == null) {
                        showUnknownAPIError();
                        return;
                    }

                    mData = data;
                    setData();
                    return;
                }

                if (!LoginActivity.handleAPIErrors(activity, response.code(), false))
                    showUnknownAPIError();
            }

            @Override
            public void onFailure(Call<LoginMethodsResponse> call, Throwable t) {
                if (getActivity() == null)
                    return;

                showProgress(false);

                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                showUnknownAPIError();
            }
        });
    }

    /**
     * Exchanges a proof of identity, either the typed password or a Facebook access token, for a
     * verification token, then starts the step for mVerificationLoginMethod. For Facebook the
     * token is stored and a second login runs; for email and phone LoginsUpdateActivity opens with
     * the method, the token response and whether no password is set yet.
     */
    private void attemptGetTokenAndSet(LoginMethodsTokenRequest loginMethodsTokenContract) {
        if (loginMethodsTokenContract == null)
            return;

        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        if (!Connectivity.hasAny(activity)) {
            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress(true);

        // The app's two-letter language goes with each request built here.
        loginMethodsTokenContract.language = AppLanguage.getTwoLetter();

        mService.loginMethodsCreateToken(loginMethodsTokenContract).enqueue(new Callback<LoginMethodsTokenResponse>() {
            @Override
            public void onResponse(Call<LoginMethodsTokenResponse> call, Response<LoginMethodsTokenResponse> response) {
                showProgress(false);

                FragmentActivity activity = getActivity();

                if (activity == null)
                    return;

                boolean handled = true;

                if (response.isSuccessful()) {
                    LoginMethodsTokenResponse data = response.body();

                    // A success without a token is treated as an unknown error, and the panel
                    // stays open for another try.
                    if (data == null || TextUtils.isEmpty(data.token)) {
                        showUnknownAPIError();
                        return;
                    }

                    if (mVerificationLoginMethod != null) {
                        if (mVerificationLoginMethod.isMethodType("facebook")) {
                            mVerificationToken = data.token;

                            mFacebookWidget.login(activity);
                            return;
                        }
                        else if (mVerificationLoginMethod.isMethodType("email")) {
                            LoginsUpdateActivity.startActivity(activity, mVerificationLoginMethod, data, !mData.isPasswordSet());
                            return;
                        }
                        else if (mVerificationLoginMethod.isMethodType("phone")) {
                            LoginsUpdateActivity.startActivity(activity, mVerificationLoginMethod, data, !mData.isPasswordSet());
                            return;
                        }

                        // A method of any other type drops the token and closes the panel.
                        mVerificationToken = null;
                        toggleVerification(false, null, false);
                    }

                    return;
                }
                else {
                    // Errors are read in order: LoginActivity.handleAPIErrors by status code
                    // first; otherwise the raw body is logged and parsed as a BaseResponse, whose
                    // error message is preferred over its error code. handled ends false only when
                    // the body has no error object, which leads to the generic toast.
                    if (!LoginActivity.handleAPIErrors(activity, response.code(), false)) {
                        handled = false;

                        String body = APIFabricLoggingInterceptor.bodyToString(response);

                        APIFabricLoggingInterceptor.logAPIException(call.request(), body);

                        // Try to get a response message.

                        BaseResponse baseResponse = BaseResponse.fromJsonSafe(body, BaseResponse.class);

                        if (baseResponse != null && baseResponse.error != null) {
                            handled = true;

                            if (!TextUtils.isEmpty(baseResponse.error.message))
                                showAPIError(baseResponse.error.message);
                            else if (!TextUtils.isEmpty(baseResponse.error.code))
                                showAPIError(baseResponse.error.code);
                            else
                                showUnknownAPIError();
                        }
                    }

                    if (!handled)
                        showUnknownAPIError();
                }
            }

            @Override
            public void onFailure(Call<LoginMethodsTokenResponse> call, Throwable t) {
                if (getActivity() == null)
                    return;

                // A network failure drops any held token, so the next Facebook login starts again
                // from the exchange.
                mVerificationToken = null;

                showProgress(false);

                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                showUnknownAPIError();
            }
        });
    }

    /**
     * Asks the server to resend the verification code for the method and, on success, opens the
     * code entry screen with the method's value as the email or the phone, leaving the other null.
     */
    private void attemptVerifyResend(LoginMethodsResponse.LoginMethod loginMethod) {
        if (loginMethod == null)
            return;

        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        if (!Connectivity.hasAny(activity)) {
            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress is turned on here and off again in both callbacks.
        showProgress(true);

        mService.loginMethodVerifyResend(loginMethod.method).enqueue(
                new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (loginMethod == null)
                            return;

                        FragmentActivity activity = getActivity();

                        if (activity == null)
                            return;

                        showProgress(false);

                        if (response.isSuccessful()) {
                            Toast.makeText(activity, R.string.code_resent, Toast.LENGTH_LONG).show();

                            // Only one of the two is filled, picked by the method type.
                            String email = loginMethod.isMethodType("email") ? loginMethod.value : null;
                            String phone = loginMethod.isMethodType("phone") ? loginMethod.value : null;

                            LoginCodeActivity.startActivity(activity, email, phone, 1);
                        }
                        else {
                            if (!LoginActivity.handleAPIErrors(activity, response.code(), false))
                                showUnknownAPIError();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        showProgress(false);

                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                        showUnknownAPIError();
                    }
                }
        );
    }

    /**
     * Requests a password reset for the account's stored email or phone, after a captcha check.
     */
    private void attemptRemindPassword() {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        if (!Connectivity.hasAny(activity)) {
            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // Get captchaToken.
        // No progress is shown while we get a captchaToken.

        CaptchaHelper.verify(activity, new DoneHandler<String>() {
            @Override
            public void onDone(final String captchaToken) {
                // Call endpoint.

                final ResetPasswordContract resetPasswordContract = new ResetPasswordContract();
                resetPasswordContract.captcha_token = captchaToken;
                resetPasswordContract.language = AppLanguage.getTwoLetter();

                // The email comes straight from the session; the phone is split into country code
                // and national number for the request.
                resetPasswordContract.email = Session.instance().getEmail();

                try {
                    String phone = Session.instance().getPhone();

                    if (!TextUtils.isEmpty(phone)) {
                        // Parsing with a null region makes libphonenumber require the number in
                        // international form with a leading plus; anything else throws, and the
                        // catch then drops both phone fields. Example: "+33612345678" gives
                        // country code 33, sent as "+33", and national number 612345678.
                        Phonenumber.PhoneNumber phoneNumberProto = PhoneNumberUtilProvider.instance().parse(phone, null);
                        resetPasswordContract.phone_country_code = "+" + phoneNumberProto.getCountryCode();
                        resetPasswordContract.phone_number = phoneNumberProto.getNationalNumber() + "";
                    }
                } catch (Throwable t) {
                    resetPasswordContract.phone_country_code = null;
                    resetPasswordContract.phone_number = null;
                }

                // With neither an email nor a phone, nothing is sent and no message is shown.
                if (TextUtils.isEmpty(resetPasswordContract.email) && TextUtils.isEmpty(resetPasswordContract.phone_number))
                    return;

                showProgress(true);

                mService.resetPassword(resetPasswordContract).enqueue(
                        new Callback<LoginResponse>() {
                            @Override
                            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                FragmentActivity activity = getActivity();

                                if (activity == null)
                                    return;

                                if (response.isSuccessful()) {
                                    LoginResponse loginResponse = response.body();

                                    // A successful HTTP reply still counts as a failure unless the
                                    // body's status is 1.
                                    if (loginResponse == null || loginResponse.status != 1) {
                                        showProgress(false);
                                        showUnknownAPIError();
                                    }
                                    else {
                                        showProgress(false);

                                        // The confirmation names the email when there is one,
                                        // otherwise the phone written as country code followed by
                                        // national number.
                                        if (!TextUtils.isEmpty(resetPasswordContract.email))
                                            Toast.makeText(activity, activity.getString(R.string.authentication_change_password_old_reset_email_success, resetPasswordContract.email), Toast.LENGTH_LONG).show();
                                        else if (!TextUtils.isEmpty(resetPasswordContract.phone_number))
                                            Toast.makeText(activity, activity.getString(R.string.authentication_change_password_old_reset_phone_success, resetPasswordContract.phone_country_code + resetPasswordContract.phone_number), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    showProgress(false);

                                    APIFabricLoggingInterceptor.logAPIException(call.request(), response);

                                    showUnknownAPIError();
                                }
                            }

                            @Override
                            public void onFailure(Call<LoginResponse> call, Throwable t) {
                                showProgress(false);

                                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                                showUnknownAPIError();
                            }


                        }
                );
            }
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    // region Attempt Set

    public static void attemptSet(final APIActivity api, LoginMethodsUpdateRequest loginMethodsUpdateContract, final DoneHandler<LoginMethodsResponse> handler) {
        // Static so that any APIActivity can send a login-method update; it builds its own client
        // from the current session token. It returns silently, without calling the handler, when
        // api or the request is missing or the request has no token.
        if (api == null || loginMethodsUpdateContract == null || TextUtils.isEmpty(loginMethodsUpdateContract.token))
            return;

        Activity activity = api.getActivity();

        if (activity == null)
            return;

        // Offline, the handler still hears a failure, with a null throwable.
        if (!Connectivity.hasAny(activity)) {
            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();

            if (handler != null)
                handler.onFailure(null);

            return;
        }

        api.showProgress(true);

        loginMethodsUpdateContract.language = AppLanguage.getTwoLetter();

        AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()).loginMethodsUpdate(loginMethodsUpdateContract).enqueue(new Callback<LoginMethodsResponse>() {
            @Override
            public void onResponse(Call<LoginMethodsResponse> call, Response<LoginMethodsResponse> response) {
                if (api == null)
                    return;

                Activity activity = api.getActivity();

                if (activity == null)
                    return;

                boolean handled = true;

                if (response.isSuccessful()) {
                    final LoginMethodsResponse data = response.body();

                    if (data != null) {
                        // A non-null body first runs LoginActivity.attemptCheckStatus; the handler
                        // receives the new data whether that check succeeds or fails.
                        LoginActivity.attemptCheckStatus(activity, new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (handler != null)
                                    handler.onDone(data);
                            }
                            @Override
                            public void onFailure() {
                                if (handler != null)
                                    handler.onDone(data);
                            }
                        });

                        return;
                    }

                    // A successful reply with no body counts as a failure: generic error, progress
                    // off, and onFailure with null.
                    api.showUnknownAPIError();
                    api.showProgress(false);

                    if (handler != null)
                        handler.onFailure(null);

                    return;
                }
                else {
                    api.showProgress(false);

                    // Same error reading as in attemptGetTokenAndSet: status-code handler first,
                    // then the body's error message, then its code, then the generic toast. The
                    // handler hears of the failure with a null throwable in every case.
                    if (!LoginActivity.handleAPIErrors(activity, response.code(), false)) {
                        handled = false;

                        String body = APIFabricLoggingInterceptor.bodyToString(response);

                        APIFabricLoggingInterceptor.logAPIException(call.request(), body);

                        // Try to get a response message.

                        BaseResponse baseResponse = BaseResponse.fromJsonSafe(body, BaseResponse.class);

                        if (baseResponse != null && baseResponse.error != null) {
                            handled = true;

                            if (!TextUtils.isEmpty(baseResponse.error.message))
                                api.showAPIError(baseResponse.error.message);
                            else if (!TextUtils.isEmpty(baseResponse.error.code))
                                api.showAPIError(baseResponse.error.code);
                            else
                                api.showUnknownAPIError();
                        }
                    }

                    if (!handled)
                        api.showUnknownAPIError();

                    if (handler != null)
                        handler.onFailure(null);

                    return;
                }
            }

            @Override
            public void onFailure(Call<LoginMethodsResponse> call, Throwable t) {
                // Network failures pass the actual throwable to the handler, unlike the other
                // failure paths, which pass null.
                if (api != null) {
                    api.showProgress(false);

                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                    api.showUnknownAPIError();

                    if (handler != null)
                        handler.onFailure(t);
                }
            }
        });
    }

    // endregion Attempt Set

    private static class TitleComponent implements View.OnClickListener {
        /**
         * Set by toggleBack; the back arrow is visible exactly when it is true, which is while the
         * verification panel is open.
         */
        private boolean backHidden;
        private Activity activity;

        private View root;
        private ImageView back;

        public TitleComponent(final Activity activity, final View rootView) {
            // With no activity the constructor stops early, leaving the arrow unbound and its taps
            // unhandled.
            if (activity == null)
                return;

            this.activity = activity;

            root = rootView.findViewById(R.id.title_container);

            back = rootView.findViewById(R.id.back);

            ViewHelper.setClickListener(this, back);
        }

        @Override
        public void onClick(View v) {
            if (activity == null || v.getId() != R.id.back)
                return;

            // The arrow hands off to the host's back handling when the host is a BaseActivity; in
            // any other activity the tap does nothing.
            if (activity instanceof BaseActivity)
                ((BaseActivity) activity).onBackPressed();
        }

        public void toggleBack(boolean hide) {
            backHidden = hide;

            // True makes the arrow visible and false hides it.
            ViewHelper.setVisible(back, backHidden);
        }
    }
}
