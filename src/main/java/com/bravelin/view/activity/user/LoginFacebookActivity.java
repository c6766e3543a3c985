/*
 * Runs the app's entry login screen, which offers Facebook login, sign up, sign in and skip.
 * onCreate sends users who already have a session, or who skipped, straight to the main screen,
 * and sends them once to the share info screen when a shared flag asks for it. The Facebook path
 * uses two widgets that share the mExpect2 flag: the first starts the login and checks the granted
 * permissions, and the second finishes the login through the static attemptFacebookLogin server
 * call. That call stores the session and notifies the repositories. Failures appear as toasts
 * carrying short codes, and showProgress swaps the Facebook button's contents for a spinner.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.PrizesActivityRepository;
import com.bravelin.api.contracts.FacebookRegisterContract;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.chat.ChatService;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookDoneHandler;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.ShareInfoActivity;
import com.bravelin.view.dialog.FacebookLoginPermissionsSelectorDialogFragment;
import com.bravelin.view.dialog.SourceDialog;
import com.bravelin.view.widget.FacebookWidget;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Implements APIActivity so the static attemptFacebookLogin can hide progress and show errors
 * through this screen. The same instance listens for button clicks and for the long click on skip.
 */
public class LoginFacebookActivity
        extends BaseActivity
        implements APIActivity, View.OnClickListener, View.OnLongClickListener {

    private View mAppicSignUpButton;
    private View mFacebookLoginButton;
    private View mFacebookIcon;
    private View mFacebookText;
    private View mFacebookProgress;
    private View mAppicLoginButton;
    private TextView mAppicLoginButtonText;
    private FacebookWidget mFacebookWidget;
    private FacebookWidget mFacebookWidget2;
    // true while activity results belong to the second (permission re-request) widget
    private boolean mExpect2;

    private View mRoot;
    private ImageView mLogo;
    private TextView mSkip;
    private ImageView mBg;
    private ImageView mBg2;

    private UITheme mUI;

    public static Intent getIntent(Activity activity) {
        return new Intent(activity, LoginFacebookActivity.class);
    }

    /**
     * With clearTask, the three flags start the screen as the root of a fresh task and drop every
     * activity already in it.
     */
    public static void startActivity(Activity activity, boolean clearTask) {
        Intent intent = getIntent(activity);

        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        activity.startActivity(intent);
    }

    /**
     * Clears the skipped flag, so shouldGoToMain stays false again unless a session exists.
     */
    public static void forgetLoginSkipped(Context context) {
        Session.instance().setUserSkipped(false);
    }

    /**
     * True when a session exists or the user skipped earlier; onCreate uses it to bypass this
     * screen entirely.
     */
    public static boolean shouldGoToMain(Context context) {
        return Session.instance().exists() || Session.instance().getUserSkipped();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_login);

        // The redirect comes before setContentView, so neither the layout nor the widgets are
        // built for users who are already in.
        if (shouldGoToMain(this)) {
            startActivity(getMainActivityIntent(this));
            ActivityCompat.finishAffinity(this);
            return;
        }

        // handleOneTimeShareInfo also clears the flag, so the share info screen opens only on the
        // first launch after the flag is set.
        if (handleOneTimeShareInfo()) {
            ShareInfoActivity.startActivity(this);
            ActivityCompat.finishAffinity(this);

            TransitionsHelper.setNone(this);
            return;
        }

        // The second widget gets the final Facebook result. It arrives either directly from the
        // first widget's flow or after a new login with a chosen permission set. Any result ends
        // the wait, so mExpect2 is cleared first.
        mFacebookWidget2 = new FacebookWidget(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                mExpect2 = false;

                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                AccessToken token = result.getAccessToken();
                if (token == null) {
                    FacebookHelper.callFacebookLogout();
                    showAPIError(getStringWithCode(
                            activity,
                            R.string.error_api_facebook,
                            "004"));
                    return;
                }

                // The contract carries the token's user id and token string, and both must be
                // non-empty before the server is called.
                FacebookRegisterContract contract = getFacebookRegisterContract(token);
                if (TextUtils.isEmpty(contract.fb_access_token) || TextUtils.isEmpty(contract.fb_id)) {
                    FacebookHelper.callFacebookLogout();
                    showAPIError(getStringWithCode(
                            activity,
                            R.string.error_api_facebook,
                            "004"));
                    return;
                }

                // Passes this activity as the APIActivity, so the server call's progress and
                // errors reach this screen.
                attemptFacebookLogin(LoginFacebookActivity.this, contract, new FacebookDoneHandler() {
                    @Override
                    public void onSuccess(LoginResponse loginResponse) {
                        // Navigation to the main screen happens only when a session is present.
                        // attemptFacebookLogin stores the session before it calls onSuccess.
                        if (Session.instance().exists()) {
                            Intent activityIntent = getMainActivityIntent(activity, true, false);
                            activity.startActivity(activityIntent);
                            ActivityCompat.finishAffinity(activity);

                            TransitionsHelper.setSlideFromLeft(activity);
                        }
                    }

                    @Override
                    public void onFailure(FacebookRegisterContract contract) {
                        if (activity != null) {
                            showAPIError(contract == null
                                    ? R.string.login_facebook_empty_response
                                    : R.string.login_facabook_not_allowed);

                            if (contract != null) {
                                LoginRegisterActivity.startActivity(
                                        activity,
                                        "facebook",
                                        null, null, null,
                                        contract
                                );

                                TransitionsHelper.setSlideFromLeft(activity);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                mExpect2 = false;
            }

            @Override
            public void onError(FacebookException error) {
                mExpect2 = false;

                if (error != null) {
                    Timber.e(error);
                    FirebaseCrashlyticsHelper.recordException(error);

                    if (getActivity() != null) {
                        showAPIError(getStringWithCode(
                                error.getLocalizedMessage(),
                                "003"));
                    }
                }
            }
        });

        // The first widget is started by the Facebook button in onClick. A null access token logs
        // out of Facebook and reports code "004".
        mFacebookWidget = new FacebookWidget(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                mExpect2 = false;

                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                if (loginResult.getAccessToken() == null) {
                    FacebookHelper.callFacebookLogout();
                    showAPIError(getStringWithCode(
                            activity,
                            R.string.error_api_facebook,
                            "004"));
                    return;
                }

                // The permissions granted in the token become the baseline that the user's
                // selection in the dialog is compared with.
                final Set<String> fromToken = FacebookHelper.getPermissionsFromToken();
                // The first handler learns whether the dialog was shown. If it was, mExpect2 stays
                // true while the dialog is open. If it was not, or the check failed, the result
                // goes straight to the second widget with no new login.
                FacebookLoginPermissionsSelectorDialogFragment.showIfNeeded(
                        (FragmentActivity) activity,
                        fromToken,
                        new DoneHandler<Boolean>() {
                            @Override
                            public void onDone(Boolean dialogVisible) {
                                if (dialogVisible) {
                                    mExpect2 = true; //waiting for dialog callback
                                } else {
                                    mFacebookWidget2.onSuccess(loginResult);
                                }
                            }

                            @Override
                            public void onFailure(Throwable ignored) {
                                onDone(false);
                            }
                        },
                        new DoneHandler<Collection<String>>() {
                            @Override
                            public void onDone(Collection<String> completeSelectedList) {
                                mExpect2 = false;

                                if (getActivity() == null) {
                                    return;
                                }

                                // When the selection differs from the granted set, the login runs
                                // again through the second widget with the selected permissions.
                                // mExpect2 is set before that login so the resulting
                                // onActivityResult reaches the second widget rather than the
                                // first.
                                if (FacebookLoginPermissionsSelectorDialogFragment.isDifferent(fromToken,
                                        completeSelectedList)) {
                                    //selection differs from the granted permissions, log in again with it
                                    mExpect2 = true;
                                    mFacebookWidget2.login(LoginFacebookActivity.this, completeSelectedList);
                                    return;
                                }

                                mFacebookWidget2.onSuccess(loginResult);
                            }

                            // The logout is wrapped in a try block so that a failure there cannot
                            // stop showProgress(false) from restoring the button.
                            @Override
                            public void onFailure(Throwable reason) {
                                mExpect2 = false;

                                try {
                                    FacebookHelper.callFacebookLogout();
                                } catch (Throwable t) {
                                    Timber.e(t);
                                }
                                showProgress(false);
                            }
                        });
            }

            // Cancelling logs out of Facebook and restores the button, in the same way as a dialog
            // failure.
            @Override
            public void onCancel() {
                mExpect2 = false;

                try {
                    FacebookHelper.callFacebookLogout();
                } catch (Throwable t) {
                    Timber.e(t);
                }
                showProgress(false);
            }

            // The exception's localized message is shown with code "003". Progress is hidden only
            // through showAPIError, so a null error leaves the spinner showing.
            @Override
            public void onError(FacebookException error) {
                mExpect2 = false;

                if (error != null) {
                    Timber.e(error);
                    FirebaseCrashlyticsHelper.recordException(error);

                    if (getActivity() != null) {
                        showAPIError(getStringWithCode(
                                error.getLocalizedMessage(),
                                "003"));
                    }
                }
            }
        });

        // The layout is set after both widgets exist, and the views below are looked up from it.
        setContentView(R.layout.activity_login_facebook);

        mRoot = findViewById(R.id.root);
        mLogo = findViewById(R.id.logo);
        mSkip = findViewById(R.id.action_skip);
        mBg = findViewById(R.id.bg);
        mBg2 = findViewById(R.id.bg2);
        mAppicSignUpButton = findViewById(R.id.sign_up);
        mFacebookLoginButton = findViewById(R.id.facebook);
        mFacebookIcon = findViewById(R.id.facebook_icon);
        mFacebookText = findViewById(R.id.facebook_text);
        mFacebookProgress = findViewById(R.id.facebook_progress);
        mAppicLoginButton = findViewById(R.id.sign_in);
        mAppicLoginButtonText = findViewById(R.id.sign_in_text);

        // Skip is registered for both a click and a long click, and the other three buttons only
        // for clicks.
        ViewHelper.setClickListener(this, mAppicSignUpButton, mFacebookLoginButton, mAppicLoginButton, mSkip);
        ViewHelper.setLongClickListener(this, mSkip);

        // Without an app session the screen signs out of Facebook, so every login starts from a
        // logged-out Facebook state.
        if (!Session.instance().exists()) {
            FacebookHelper.callFacebookLogout();
        }

        setUI();
    }

    /**
     * Reads a one-shot flag on a shared singleton and resets it. It returns true only on the first
     * call after the flag was set.
     */
    private boolean handleOneTimeShareInfo() {
        if (!IntentStarterActivity.Temp.getInstance().showShareInfo) {
            return false;
        }

        IntentStarterActivity.Temp.getInstance().showShareInfo = false;
        return true;
    }

    /**
     * Builds the default theme for the current dark mode and repaints only on the first call or
     * when darkness changed. For example, mUI null gives shouldUpdate true. A later call with the
     * same darkness stores the new theme and returns early.
     */
    private void setUI() {
        final UITheme UI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));

        final boolean shouldUpdate = mUI == null || mUI.isDark() != UI.isDark();
        mUI = UI;
        if (!shouldUpdate) {
            return;
        }

        // The second argument is true for a light theme.
        setStatusBarColor(UI.getBackgroundColor(), !mUI.isDark(), getWindow());

        ViewHelper.setBackgroundColorInt(mRoot, UI.getBackgroundColor());
        ViewHelper.setTintInt(mLogo, UI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSkip, UI.getBackgroundTextColor());
        // The background image and gradient overlay both switch between dark and light drawables.
        ViewHelper.setImageResource(mBg, UI.isDark() ? R.drawable.bg_login_phones_dark : R.drawable.bg_login_phones_light);
        ViewHelper.setImageResource(mBg2, UI.isDark() ? R.drawable.bg_gradient_vertical_transparent_black_center_50 : R.drawable.bg_gradient_vertical_transparent_white_center_50);
        ViewHelper.setBackgroundTintInt(mAppicSignUpButton, UI.getPrimaryColor());
        // In dark mode the sign in text uses the background text colour; otherwise it uses the
        // primary colour.
        ViewHelper.setTextColorInt(mAppicLoginButtonText, UI.isDark() ? UI.getBackgroundTextColor() : UI.getPrimaryColor());
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showAPIError(String errorMessage, String errorCode) {
    }

    @Override
    public void showAPIError(int errorResId, int errorCode) {
    }

    /**
     * Progress is always hidden, even for an empty message. The toast appears only when the
     * message is non-empty.
     */
    @Override
    public void showAPIError(String errorMessage) {
        showProgress(false);
        if (!TextUtils.isEmpty(errorMessage)) {
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hides progress, then shows the string resource as a long toast.
     */
    @Override
    public void showAPIError(int errorResId) {
        showProgress(false);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, errorResId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showUnknownAPIError() {
    }

    @Override
    protected boolean isChangesDisabled() {
        return true;
    }

    /**
     * While show is true, the Facebook icon and text are hidden and the progress view shown; false
     * reverses this.
     */
    @Override
    public void showProgress(boolean show) {
        ViewHelper.setVisibleOrInvisible(mFacebookIcon, !show);
        ViewHelper.setVisibleOrInvisible(mFacebookText, !show);
        ViewHelper.setVisible(mFacebookProgress, show);
    }

    @Override
    public void setProgressText(int progressTextResId) {
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    @Override
    public String getStatEventName() {
        return "Login Facebook";
    }

    /**
     * Signs out of Facebook again on returning to this screen while no app session exists.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if (!Session.instance().exists()) {
            FacebookHelper.callFacebookLogout();
        }
    }

    /**
     * For the Facebook button, connectivity is checked first, and code "001" is reported without
     * starting a login. Otherwise the spinner appears and the first widget starts the login.
     */
    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.facebook:
                if (!Connectivity.hasAny(this)) {
                    showAPIError(getStringWithCode(this,
                            R.string.error_api_no_connection,
                            "001"));
                    return;
                }

                showProgress(true);
                mFacebookWidget.login(this);
                break;
            case R.id.sign_up:
                LoginPreregisterActivity.startActivity(
                        activity,
                        null, null, null);
                TransitionsHelper.setSlideFromLeft(this);
                break;
            case R.id.sign_in:
                LoginActivity.startActivity(
                        this,
                        null, null, null);
                TransitionsHelper.setSlideFromLeft(this);
                break;
            // Skip opens the main screen with CLEAR_TOP and SINGLE_TOP and finishes every activity
            // in this affinity.
            case R.id.action_skip:
                Intent i = getMainActivityIntent(this, true, false);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                ActivityCompat.finishAffinity(this);

                TransitionsHelper.setSlideFromLeft(this);
                break;
        }
    }

    /**
     * Only the skip view handles long clicks; SourceDialog.show decides whether the event counts
     * as consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.action_skip:
                return SourceDialog.show(getActivity());
        }

        return false;
    }

    /**
     * Facebook results go to exactly one widget, chosen by mExpect2. The flag is true while the
     * permission dialog is open or a new login is running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mExpect2) {
            mFacebookWidget2.onActivityResult(requestCode, resultCode, data);
        } else {
            mFacebookWidget.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies the token's user id and token string into a new contract.
     */
    public FacebookRegisterContract getFacebookRegisterContract(AccessToken token) {
        FacebookRegisterContract contract = new FacebookRegisterContract();
        contract.fb_id = token.getUserId();
        contract.fb_access_token = token.getToken();
        return contract;
    }

    /**
     * Sends the Facebook credentials to the server and reports through apiActivity and
     * doneHandler. A null apiActivity or contract returns without a request. A success stores the
     * session, and a 400 reply carries registration data back through doneHandler.onFailure.
     */
    public static void attemptFacebookLogin(final APIActivity apiActivity,
                                            final FacebookRegisterContract contract,
                                            final FacebookDoneHandler doneHandler) {
        if (apiActivity == null || contract == null) {
            return;
        }

        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, null);

        final Call<LoginResponse> loginCall = client.facebookLogin(contract);

        loginCall.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (apiActivity == null) {
                    return;
                }

                final Activity activity = apiActivity.getActivity();
                // Progress is hidden before any outcome is examined, so every branch below leaves
                // the button restored.
                apiActivity.showProgress(false);

                // A failed response logs its body and request. Only status 400 calls the handler,
                // with the body parsed as a contract and an empty body parsed as "{}". Any other
                // status returns with no message.
                if (!response.isSuccessful()) {
                    String errorBody = APIFabricLoggingInterceptor.bodyToString(response);

                    APIFabricLoggingInterceptor.logAPIException(call.request(), errorBody);

                    // a 400 body carries the data needed for registration
                    if (response.code() == 400) {
                        FacebookRegisterContract notAllowedResponse = FacebookRegisterContract.fromJsonSafe(TextUtils.isEmpty(errorBody) ? "{}" : errorBody, FacebookRegisterContract.class);
                        if (doneHandler != null) {
                            doneHandler.onFailure(notAllowedResponse);
                        }
                    }
                    return;
                }

                LoginResponse body = response.body();
                // A missing body reports code "007". A body with errors reports that Facebook
                // login is not allowed. A missing auth token logs out of Facebook and reports
                // "008".
                if (body == null) {
                    apiActivity.showAPIError(getStringWithCode(activity,
                            R.string.error_api_unknown,
                            "007"));
                    return;
                }

                if (body.hasErrors()) {
                    apiActivity.showAPIError(R.string.login_facabook_not_allowed);
                    return;
                }

                if (TextUtils.isEmpty(body.auth_token)) {
                    FacebookHelper.callFacebookLogout();

                    apiActivity.showAPIError(getStringWithCode(activity,
                            R.string.error_api_unknown,
                            "008"));
                    return;
                }

                // The session is stored before the repositories and chat service are told and the
                // cache is cleared. Only then is doneHandler told, so the callers'
                // Session.instance().exists() check sees the new session.
                Session.instance().set(body);

                EventsRepository.instance().onSessionChanged(body);
                CommunityRepository.instance().onSessionChanged(body);
                DiscoverActivityRepository.instance().onSessionChanged(body, false);
                PrizesActivityRepository.instance().onSessionChanged(body, false);

                ChatService.sessionChanged(activity);
                CacheHelper.clearCache(activity);

                apiActivity.showProgress(false);

                if (doneHandler != null) {
                    doneHandler.onSuccess(body);
                }
            }

            // Covers requests that got no response. An UnknownHostException reports code "004",
            // and any other failure reports "005", after logging out of Facebook.
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                if (apiActivity == null) {
                    return;
                }

                final Activity activity = apiActivity.getActivity();

                if (activity == null) {
                    return;
                }

                FacebookHelper.callFacebookLogout();

                apiActivity.showAPIError(getStringWithCode(activity,
                        R.string.error_api_unknown,
                        t instanceof UnknownHostException ? "004" : "005"));
            }
        });
    }

    /**
     * Rotates each page about its bottom centre in proportion to its offset. For example, position
     * 1 gives 1 × -30 × -1.25 = 37.5 degrees, position -1 gives -37.5 degrees, and the centred
     * page at 0 is not rotated.
     */
    public static class RotateUpPageTransformer implements ViewPager.PageTransformer {

        private static final float ROTATION = -30.0f;

        @Override
        public void transformPage(View page, float position) {
            float width = page.getWidth();
            float height = page.getHeight();

            // The pivot is half the width across and the full height down, which is the bottom
            // edge's midpoint.
            page.setPivotX(0.5f * width);
            page.setPivotY(height);

            page.setRotation(position * ROTATION * -1.25f);
        }
    }
}
