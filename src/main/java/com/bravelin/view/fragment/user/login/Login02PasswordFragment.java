/*
 * Runs the password step of a login pager: it mirrors the password field into the LoginSession
 * held by the hosting LoginActivity, validates it locally, and on accept gets a captcha token and
 * sends a login request built from that model's email or phone plus the typed password. A
 * successful response is stored in Session and passed to the repositories, cache and chat service,
 * and a status check then decides whether to open the main activity. Backend errors are turned
 * into field messages, and identity errors send the pager back to step 1. A second flow sends a
 * password reset for the same email or phone.
 */
package com.bravelin.view.fragment.user.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.PrizesActivityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginSession;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.contracts.ResetPasswordContract;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.changes.ChangesManager;
import com.bravelin.chat.ChatService;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.CaptchaHelper;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tracker.TrackerManager;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Clicks on the reveal icon and the forgot-password link come through onClick; the Done/Enter
 * action and the text watcher are wired in onCreateView.
 */
public class Login02PasswordFragment extends LoginBaseFragment implements View.OnClickListener {

    /**
     * Attaches an empty argument Bundle, because onCreateView returns the bare inflated layout
     * when getArguments() is null and then binds none of the controls.
     */
    public static Login02PasswordFragment instance() {

        Login02PasswordFragment fragment = new Login02PasswordFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    private View mFill;
    private View mFooterContainer;
    private View mInfo;
    private View mTitle;
    private View mPasswordContainer;
    private View mPasswordTextContainer;
    private TextView mPasswordError;
    private EditText mPassword;
    private ImageView mReveal;
    private View mForgotButton;

    private View root;
    /**
     * Focus target for clearFocus, so the password field loses focus before the keyboard is
     * hidden.
     */
    private View mFocus;
    /**
     * Hides and restores parts of the layout as the soft keyboard appears and goes; it is attached
     * in onResume and detached in onPause.
     */
    private KeyboardLayoutListener mKeyboardListener;

    /**
     * Created in onCreateView and used by both attemptLogin and attemptRemind.
     */
    private AppicClient mService;
    /**
     * Reads and writes the LoginSession owned by the hosting activity; get returns null when the
     * fragment is detached or the host is not a LoginActivity.
     */
    private final GetterSetterWithSource<LoginSession, Login02PasswordFragment> accessor = new GetterSetterWithSource<LoginSession, Login02PasswordFragment>() {

        @Override
        public LoginSession get(Login02PasswordFragment source) {

            return source.getActivityData();
        }

        @Override
        public void set(Login02PasswordFragment source, LoginSession value) {

            // The write is dropped when the activity holds no model.
            LoginSession model = source.getActivityData();
            if (model == null) {
                return;
            }
            // Only the password and the two identity error fields are merged, so the email and
            // phone entered on earlier steps are kept even when the incoming value, such as one
            // from getData, has them null.
            model._password = value._password;
            model._error_email = value._error_email;
            model._error_phone = value._error_phone;
            source.setActivityData(model);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_login_02_password, container, false);
        // An early return leaves mService, mPassword and mKeyboardListener null; onResume and
        // onPause check the listener for this case.
        if (activity == null) {
            return root;
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            return root;
        }

        mService = AppicServiceGenerator.createService(AppicClient.class, null);

        mTitle = root.findViewById(R.id.title);
        mInfo = root.findViewById(R.id.info);

        mFocus = root.findViewById(R.id.focus_thief);

        mReveal = root.findViewById(R.id.text_reveal);
        mPasswordContainer = root.findViewById(R.id.password_container);
        mPasswordTextContainer = root.findViewById(R.id.password_text_container);
        mPassword = root.findViewById(R.id.text);
        // Each edit runs updateValidationLayout, which enables or disables NEXT from a silent
        // validate(), but only while this fragment is the current page.
        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Update the validation layout
                Login02PasswordFragment.this.updateValidationLayout();
            }
        });
        // IME_NULL also covers the Enter key of a hardware keyboard, which calls this on key down
        // and again on key up; only the key down (or no event) accepts.
        mPassword.setOnEditorActionListener((TextView textView, int id, KeyEvent keyEvent) -> {
            // Returning true for these ids consumes both the down and the up event, so the Enter
            // key is not passed on to the view as well.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // The keyboard is hidden first, so the shake on invalid input or the progress
                    // state shows on the full layout.
                    clearFocus();
                    Login02PasswordFragment.this.accept();
                }
                return true;
            }
            return false;
        });
        mPasswordError = root.findViewById(R.id.password_error_text);

        // Prefills the field from the activity model, so the password survives moving between
        // pager steps; a null model gives an empty field, and setText also fires the watcher
        // above.
        setData(this.accessor.get(this), true);

        mForgotButton = root.findViewById(R.id.action_forgot_password);
        mFill = root.findViewById(R.id.fill);
        mFooterContainer = root.findViewById(R.id.footer);

        // While the keyboard is open, the title, info, forgot link, fill and footer are hidden to
        // make room, and the activity footer is toggled to match.
        mKeyboardListener = new KeyboardLayoutListener(root) {

            @Override
            protected void onKeyboardShown(int height) {

                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {

                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean value) {

                // Acts only when the title's visibility still matches the new keyboard state (for
                // example keyboard shown and title visible), so repeated shown or hidden callbacks
                // do not toggle the footer again.
                if (ViewHelper.anyVisible(mTitle) == value) {
                    ViewHelper.setVisible(mTitle, !value);
                    ViewHelper.setVisible(mInfo, !value);
                    ViewHelper.setVisible(mForgotButton, !value);
                    ViewHelper.setVisible(mFill, !value);
                    ViewHelper.setVisible(mFooterContainer, !value);

                    Login02PasswordFragment.this.toggleFooter(!value);
                }
            }
        };

        ViewHelper.setClickListener(this, mReveal, mForgotButton);

        return root;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Null when onCreateView returned before binding.
        if (mKeyboardListener != null) {

            mKeyboardListener.attach();
        }
    }

    @Override
    public void onPause() {

        if (mKeyboardListener != null) {

            mKeyboardListener.detach();
        }

        super.onPause();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {

            case R.id.action_forgot_password:

                // The reset uses the email or phone from the earlier step; the password field
                // plays no part.
                attemptRemind();
                clearFocus();
                break;
            case R.id.text_reveal:

                // The reveal icon's boolean tag holds the current state and is read with default
                // false, so the first tap passes true as the new state.
                ViewHelper.togglePassword(mPassword, mReveal, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(mReveal, false));
                break;
        }
    }

    /**
     * Needs a network connection and then a captcha token; without a connection it shows a short
     * toast and makes no request.
     */
    private void attemptLogin() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!Connectivity.hasAny(activity)) {

            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        CaptchaHelper.verify(activity, new DoneHandler<String>() {
            @Override
            public void onDone(String token) {

                // Copies the typed password into the activity model first; because getData leaves
                // the error fields null, the stored email and phone errors are cleared too. The
                // merged model is then read back, so the contract carries the email and phone from
                // earlier steps.
                Login02PasswordFragment.this.accessor.set(Login02PasswordFragment.this, Login02PasswordFragment.this.getData());

                final LoginSession model = accessor.get(Login02PasswordFragment.this);
                if (model == null) {
                    return;
                }

                // Every failing branch below turns progress off again; on success it stays on
                // until the status check fails or the main activity opens.
                showProgress(true);

                LoginV2Contract contract = new LoginV2Contract();
                contract.captcha_token = token;
                contract.language = AppLanguage.getTwoLetter();
                contract.email = model._email;
                contract.password = model._password;
                contract.phone_country_code = model._phone_extension;
                contract.phone_number = model._phone_national_number;
                Call<LoginResponse> call = mService.login(contract);
                call.enqueue(new Callback<LoginResponse>() {

                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                        // Drops the response when the fragment is no longer attached.
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        // Errors are tried in order: general HTTP handling in LoginActivity, then
                        // the backend error codes in the body, then a generic toast.
                        if (!response.isSuccessful()) {

                            // error case

                            // try first handling the full general set of errors
                            boolean handled = LoginActivity.handleAPIErrors(activity, response.code(), false);

                            // then try the backend validation errors
                            if (!handled) {

                                // The error body is read into a string once and used for both the
                                // log entry and the parse.
                                String json = APIFabricLoggingInterceptor.bodyToString(response);
                                APIFabricLoggingInterceptor.logAPIException(call.request(), json);

                                // try handling error codes directly providing according messages to the user
                                BaseResponse base = BaseResponse.fromJsonSafe(json, BaseResponse.class);
                                // handleBackendValidationError returns false for a null parse
                                // result, so a body that cannot be parsed falls through to the
                                // generic message.
                                handled = handleBackendValidationError(base);
                            }

                            // default message if not handled so far
                            if (!handled) {

                                showUnknownAPIError();
                            }

                            showProgress(false);
                            return;
                        }

                        LoginResponse entity = response.body();
                        if (entity == null) {

                            // null case
                            showUnknownAPIError();
                            showProgress(false);
                            return;
                        }

                        // error case
                        if (entity.hasErrors()) {

                            // The return value is not needed here: the method returns true
                            // whenever the activity and the model exist.
                            handleBackendValidationError(entity);
                            showProgress(false);
                            return;
                        }

                        // A response without errors must still carry an auth token before it is
                        // treated as a login.
                        if (TextUtils.isEmpty(entity.auth_token)) {

                            // missing auth token case
                            showUnknownAPIError();
                            showProgress(false);
                            return;
                        }

                        // provide auth token to session
                        Session.instance().set(entity);

                        // switch repositories
                        EventsRepository.instance().onSessionChanged(entity);
                        CommunityRepository.instance().onSessionChanged(entity);
                        DiscoverActivityRepository.instance().onSessionChanged(entity, false);
                        PrizesActivityRepository.instance().onSessionChanged(entity, false);
                        ChangesManager.instance().onSessionChanged(entity);
                        CommunityStatusManager.instance().onSessionChanged(entity);

                        // clear cache
                        CacheHelper.clearCache(activity);

                        // notify the chat service
                        ChatService.sessionChanged(activity);

                        // Navigation waits for the status check; in onSuccess the session is
                        // checked again, and nothing happens if it no longer exists.
                        LoginActivity.attemptCheckStatus(activity, new SuccessHandler() {
                            @Override
                            public void onSuccess() {

                                // check the session state again
                                if (activity == null ||
                                        !Session.instance().exists()) {
                                    return;
                                }

                                Intent intent = BaseActivity.getMainActivityIntent(activity, true, false);
                                activity.startActivity(intent);
                                // Finishes this activity and those below it with the same
                                // affinity, so back does not return to the login screens.
                                ActivityCompat.finishAffinity(activity);

                                // The transition is set after startActivity so it applies to the
                                // launch just made.
                                TransitionsHelper.setSlideFromRight(activity);
                            }

                            @Override
                            public void onFailure() {

                                showProgress(false);
                            }
                        });
                        // Runs as soon as the status check has been started, not after it
                        // completes.
                        TrackerManager.instance().onLogin();
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {

                        showProgress(false);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                        showUnknownAPIError();
                    }
                });
            }

            // No progress was shown before the captcha result, so there is nothing to reset.
            @Override
            public void onFailure(Throwable cause) {

            }
        });
    }

    /**
     * Maps backend error codes to field messages. Returns false only when the response, activity
     * or model is missing; otherwise it returns true even when no code matched, and the password
     * field then shows the unknown-error text together with the response's errors.
     */
    private boolean handleBackendValidationError(BaseResponse entity) {

        if (entity == null) {
            return false;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // get activity data model
        LoginSession data = accessor.get(this);
        if (data == null) {
            return false;
        }

        // Clears old identity errors so that only this response's codes are shown.
        data._error_email = null;
        data._error_phone = null;

        // Check for a valid errors and present them accordingly
        if (!TextUtils.isEmpty(data._email)) {
            // Email takes precedence: the phone branch runs only when no email was entered. Each
            // of the four listed codes gives the same message, and the first match wins.
            if (entity.hasErrors("error_auth_101")) {

                data._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (entity.hasErrors("error_auth_100")) {

                data._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (entity.hasErrors("Enter a valid email address.")) {

                data._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (entity.hasErrors("no_user_found")) {

                data._error_email = activity.getString(R.string.login_error_invalid_email);
            }
        } else if (!TextUtils.isEmpty(data._phone)) {
            if (entity.hasErrors("error_auth_101")) {

                data._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (entity.hasErrors("error_auth_100")) {

                data._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (entity.hasErrors("Enter a valid email address.")) {

                data._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (entity.hasErrors("no_user_found")) {

                data._error_phone = activity.getString(R.string.register_error_invalid_phone);
            }
        }

        // Parse specific validations
        if (entity.hasErrors("error_auth_102") ||
                entity.hasErrors("incorrect_password")) {

            // The password field always gets a message here. For example, "error_auth_102" shows
            // the incorrect-password text, while "no_user_found" with an email sets the email
            // error and puts the unknown-error text on the password field.
            setError(mPasswordTextContainer, mPassword, mPasswordError, getString(R.string.login_error_incorrect_password), mReveal, false);
        } else {
            setError(mPasswordTextContainer, mPassword, mPasswordError, BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, entity.getErrors()), mReveal, false);
        }

        // Only when an identity error was set is the model written back and step 1 requested; the
        // accessor copies both error fields, so that step can show them.
        if (!TextUtils.isEmpty(data._error_email) ||
                !TextUtils.isEmpty(data._error_phone)) {

            // set back activity data
            accessor.set(this, data);

            // return to step 1 where the issues are shown
            CommunityRepository.instance().getBus().post(new LoginTabsPagerAdapter.TransitionStepRequest(1));
        }
        return true;
    }

    /**
     * Sends a password reset for the email or phone in the shared model, with the same
     * connectivity and captcha gate as the login flow.
     */
    private void attemptRemind() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!Connectivity.hasAny(activity)) {

            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        CaptchaHelper.verify(activity, new DoneHandler<String>() {
            @Override
            public void onDone(String token) {

                final ResetPasswordContract data = new ResetPasswordContract();
                data.captcha_token = token;
                data.language = AppLanguage.getTwoLetter();

                // check for either email or phone number reset
                final LoginSession model = accessor.get(Login02PasswordFragment.this);
                if (model != null) {

                    data.email = model._email;
                    data.phone_country_code = model._phone_extension;
                    data.phone_number = model._phone_national_number;

                    // Returns silently, before progress is shown, when neither an email nor a
                    // phone number is present.
                    if (TextUtils.isEmpty(data.email) &&
                            TextUtils.isEmpty(data.phone_number)) {
                        return;
                    }
                } else {

                    return;
                }

                showProgress(true);
                Call<LoginResponse> call = mService.resetPassword(data);
                call.enqueue(new Callback<LoginResponse>() {

                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        if (!response.isSuccessful()) {

                            showProgress(false);

                            APIFabricLoggingInterceptor.logAPIException(call.request(), response);
                            showUnknownAPIError();
                            return;
                        }

                        LoginResponse entity = response.body();
                        if (entity == null) {

                            // null case
                            showProgress(false);
                            showUnknownAPIError();
                            return;
                        }

                        // A status of 1 is the only value treated as success.
                        if (entity.status != 1) {

                            // no success case
                            showProgress(false);
                            showUnknownAPIError();
                            return;
                        }

                        showProgress(false);
                        // The email message wins when both are present. The phone message joins
                        // the country code and the number directly, so "+1" and "5550100" become
                        // "+15550100".
                        if (!TextUtils.isEmpty(data.email)) {

                            Toast.makeText(activity, activity.getString(R.string.authentication_change_password_old_reset_email_success, data.email), Toast.LENGTH_LONG).show();
                        } else if (!TextUtils.isEmpty(data.phone_number)) {

                            Toast.makeText(activity, activity.getString(R.string.authentication_change_password_old_reset_phone_success, (data.phone_country_code + data.phone_number)), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {

                        showProgress(false);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                        showUnknownAPIError();
                    }
                });
            }

            // A captcha failure shows nothing, and no progress was started.
            @Override
            public void onFailure(Throwable cause) {

            }
        });
    }

    /**
     * Silent check used by updateValidationLayout, so NEXT is toggled without showing error text.
     */
    @Override
    public boolean validate() {

        return validate(true);
    }

    /**
     * Reads the typed password through getData rather than the activity model. It checks in order
     * for empty, fewer than 6 characters and more than 128, so "abc12" (5 characters) fails as too
     * short and lengths 6 to 128 pass. With silent true, setError changes nothing and only the
     * result counts.
     */
    public boolean validate(boolean silent) {

        // validate while silent or visual error display

        Context context = getContext();
        if (context == null) {

            return false;
        }

        // get activity data model
        LoginSession data = getData();
        if (data == null) {
            return false;
        }

        // Clears any shown error first, so a value that passes also hides the previous message.
        setError(mPasswordTextContainer, mPassword, mPasswordError, null, mReveal, silent);
        if (TextUtils.isEmpty(data._password)) {

            setError(mPasswordTextContainer, mPassword, mPasswordError, context.getString(R.string.validation_field_required), mReveal, silent);
            return false;
        } else if (data._password.length() < 6) {

            setError(mPasswordTextContainer, mPassword, mPasswordError, context.getString(R.string.validation_too_short), mReveal, silent);
            return false;
        } else if (data._password.length() > 128) {

            setError(mPasswordTextContainer, mPassword, mPasswordError, context.getString(R.string.validation_too_long), mReveal, silent);
            return false;
        }

        return true;
    }

    @Override
    public boolean isFooterVisible() {

        return true;
    }

    /**
     * Validates with visible errors and shakes the form on failure. True means a login attempt was
     * started, not that it succeeded.
     */
    @Override
    public boolean accept() {

        if (!validate(false)) {

            // shake the form to signal invalid input
            ViewHelper.shake(root);
            return false;
        }

        attemptLogin();
        return true;
    }

    /**
     * Fills only the password field; a null model or an empty password clears it.
     */
    public void setData(LoginSession data, boolean skipControls) {

        // set the actual data to the associated form controls

        mPassword.setText(data != null &&
                !TextUtils.isEmpty(data._password) ? data._password : "");
    }

    /**
     * Returns a new LoginSession with only _password set, which is null when the field is unbound.
     * Through accessor.set this also resets the shared error fields.
     */
    private LoginSession getData() {

        // get form control data to the activity model

        LoginSession data = new LoginSession();

        // fetch object data for preparation
        data._password = mPassword != null &&
                mPassword.getText() != null ? mPassword.getText().toString() : null;
        return data;
    }

    /**
     * Moves focus to the focus target, then hides the keyboard.
     */
    private void clearFocus() {

        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }
}
