/*
 * A login-code entry screen: the user types a code, or an SMS listener supplies one, and the code
 * is validated, written into the session held by the hosting activity, then posted to a verify
 * endpoint. The accessor reads the whole session from the activity but writes back only the code,
 * so email and phone stored elsewhere are kept. Bus subscriptions and the keyboard listener are
 * built in onCreateView but only attached between onResume and onPause, so events arrive only
 * while the screen is resumed. After a successful verification, the mode integer given to instance
 * decides where navigation goes.
 */
package com.bravelin.view.fragment.user.code;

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
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import com.bravelin.R;
import com.bravelin.api.contracts.CodeVerifyContract;
import com.bravelin.api.contracts.LoginCodeSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.chat.ChatService;
import com.bravelin.session.Session;
import com.bravelin.sms.CodeSmsBroadcastReceiver;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginCodeActivity;
import com.bravelin.view.activity.user.LoginsActivity;
import com.squareup.otto.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginCode01CodeFragment extends LoginCodeBaseFragment implements View.OnClickListener {
    /**
     * Mode read from the "com.bravelin.extra.MODE" argument: 1 routes to LoginsActivity after
     * verification, 2 switches the verify method to "contact_email" and just finishes the
     * activity, and any other value (default 0) goes to the main activity.
     */
    private int mOptional;

    private View root;

    private UITheme mUI;

    private TextView mTitle;
    private TextView mDescription;
    /**
     * A view that takes focus so the code field loses it, used by clearFocus before hiding the
     * keyboard.
     */
    private View mFocus;

    private View mCodeContainer;
    private View mCodeTextContainer;
    private EditText mCode;
    private TextView mCodeError;

    private View mFill;

    private View mFooterContainer;

    private KeyboardLayoutListener mKeyboardListener;

    /**
     * Anonymous Otto subscriber for SMS events; kept in a field so the same instance registered in
     * onResume can be unregistered in onPause.
     */
    private Object mObject;

    // Reads the session from the activity and writes back only the code
    private final GetterSetterWithSource<LoginCodeSession, LoginCode01CodeFragment> accessor = new GetterSetterWithSource<LoginCodeSession, LoginCode01CodeFragment>() {
        @Override
        public LoginCodeSession get(LoginCode01CodeFragment fragment) {
            return fragment.getActivityData();
        }

        @Override
        public void set(LoginCode01CodeFragment fragment, LoginCodeSession session) {
            // Only _code is copied from the passed session onto the activity's current session;
            // every other field of the argument is ignored.
            LoginCodeSession activityData = fragment.getActivityData();
            activityData._code = session._code;
            fragment.setActivityData(activityData);
        }
    };

    /**
     * The mode travels in the fragment arguments rather than a constructor, so it is available
     * again when the framework recreates the fragment.
     */
    public static LoginCode01CodeFragment instance(int optional) {
        LoginCode01CodeFragment fragment = new LoginCode01CodeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("com.bravelin.extra.MODE", optional);
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        root = inflater.inflate(R.layout.fragment_login_code_01_code, container, false);

        // When detached or missing arguments, the inflated layout is returned without any views
        // wired up.
        if (activity == null) {
            return root;
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            return root;
        }
        mOptional = arguments.getInt("com.bravelin.extra.MODE", 0);

        mTitle = root.findViewById(R.id.title);
        mDescription = root.findViewById(R.id.description);
        mFocus = root.findViewById(R.id.focus_thief);

        mCodeContainer = root.findViewById(R.id.code_container);
        mCodeTextContainer = root.findViewById(R.id.code_text_container);
        mCode = root.findViewById(R.id.code);
        mCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs validation through the base updateValidationLayout, which
                // enables the Next button only while the code passes validate().
                updateValidationLayout();
            }
        });
        mCode.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers a hardware Enter key; soft-keyboard actions arrive with a null
            // event, while hardware keys arrive as both down and up, so the ACTION_DOWN check
            // makes accept run once per press. Both events are still consumed by returning true.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    clearFocus();
                    accept();
                }
                return true;
            }
            return false;
        });
        mCodeError = root.findViewById(R.id.code_error_text);

        // Populate data
        setData(accessor.get(this), true);

        mFill = root.findViewById(R.id.fill);
        mFooterContainer = root.findViewById(R.id.footer);

        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int height) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                // The header is shown exactly when the keyboard is hidden, so nothing changes if
                // it already matches: keyboard shown (visible true) with the title visible (true)
                // passes through and hides it, but keyboard shown with the title already hidden
                // (false != true) returns early.
                if (ViewHelper.anyVisible(mTitle) != visible) {
                    return;
                }

                boolean not_visible = !visible;
                ViewHelper.setVisible(mTitle, not_visible);
                ViewHelper.setVisible(mDescription, not_visible);
                ViewHelper.setVisible(mFill, not_visible);

                ViewHelper.setVisible(mFooterContainer, not_visible);

                // Also asks the activity to hide or show its own footer in step with the header.
                toggleFooter(not_visible);
            }
        };

        mObject = new Object() {
            @Subscribe
            public void onSms(CodeSmsBroadcastReceiver.CodeFound event) {
                LoginCode01CodeFragment.this.onCode(event);
            }

            @Subscribe
            public void onSmsTimeout(CodeSmsBroadcastReceiver.CodeTimeout event) {
                // On timeout the SMS receiver is initialized again so listening continues.
                CodeSmsBroadcastReceiver.initialize(getActivity());
            }

            @Subscribe
            public void onSmsConsent(CodeSmsBroadcastReceiver.CodeConsent event) {
                Intent intent = event.getIntent();
                if (intent != null) {
                    Activity activity = LoginCode01CodeFragment.this.getActivity();
                    if (activity != null) {
                        // The consent intent is started from the activity with
                        // SMS_CONSENT_REQUEST, so its result is delivered to the activity's
                        // onActivityResult, not to this fragment.
                        activity.startActivityForResult(intent, LoginCodeActivity.SMS_CONSENT_REQUEST);
                    }
                }
            }
        };

        clearFocus();

        setUI();

        return root;
    }

    /******************************** Helpers ***********************************/
    private void setUI() {
        Context context = getContext();
        if (context != null) {
            // Restyles only on the first call or when dark mode flipped; mUI is replaced in both
            // cases. Called from onCreateView and onResume, so a theme change made while paused is
            // picked up on return.
            UITheme ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
            boolean needs_changing = (mUI == null
                    || mUI.isDark() != ui.isDark());
            mUI = ui;
            if (!needs_changing) {
                return;
            }

            // ROOT
            ViewHelper.setBackgroundColorInt(root, ui.getBackgroundColor());

            // MAIN
            ViewHelper.setTextColorInt(mTitle, ui.getBackgroundTextColor());

            // CODE
            ViewHelper.setBackgroundResource(mCode, ui.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mCode, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mCodeError, ui.getPrimaryColor());
            ViewHelper.setTextColorInt(mDescription, ui.getBackgroundTextColorOpaque());
        }
    }

    /********************************* Events ***********************************/
    @Override
    public void onResume() {
        super.onResume();

        setUI();

        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }

        // Register for SMS
        BusProvider.instance().register(mObject);
        // The receiver is initialized on every resume, paired with the bus registration above.
        CodeSmsBroadcastReceiver.initialize(getActivity());
    }

    @Override
    public void onPause() {
        // Remove SMS registration
        BusProvider.instance().unregister(mObject);

        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }

        super.onPause();
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        view.getId();
    }

    /******************************** Navigation ********************************/
    @Override
    public boolean isFooterVisible() {
        return true;
    }

    /******************************** Validation ********************************/
    @Override
    public boolean validate() {
        // Live validation is silent: setError returns at once when its clear flag is true, so
        // typing only updates the result and never shows messages.
        return validate(true);
    }

    public boolean validate(boolean silent) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        // With silent false this hides any earlier error and restores normal colors before the
        // checks; with silent true it does nothing.
        setError(mCodeTextContainer, mCode, mCodeError, null, silent, mUI);

        LoginCodeSession session = accessor.get(this);

        // A server-side error stored in the session is always shown, even in silent mode, then set
        // to null on the fetched session; validation fails here even if the typed code is
        // well-formed.
        if (session != null && !TextUtils.isEmpty(session._error_code)) {
            setError(mCodeTextContainer, mCode, mCodeError, session._error_code, false, mUI);

            session._error_code = null;
            accessor.set(this, session);

            return false;
        }

        LoginCodeSession data = getData();
        if (data == null) {
            return false;
        }

        // Only length is checked, and it must be exactly 6: "12345" is too short, "1234567" too
        // long, "123456" passes. Characters are not checked.
        if (TextUtils.isEmpty(data._code)) {
            setError(mCodeTextContainer, mCode, mCodeError, context.getString(R.string.validation_field_required), silent, mUI);
            return false;
        } else if (data._code.length() > 6) {
            setError(mCodeTextContainer, mCode, mCodeError, context.getString(R.string.validation_too_long), silent, mUI);
            return false;
        } else if (data._code.length() < 6) {
            setError(mCodeTextContainer, mCode, mCodeError, context.getString(R.string.validation_too_short), silent, mUI);
            return false;
        }

        return true;
    }

    @Override
    public boolean accept() {
        // Non-silent validation so the failure message appears, plus a shake. Returning true means
        // the request was started, not that the code was accepted.
        if (!validate(false)) {
            ViewHelper.shake(root);
            return false;
        }

        // Save to Activity data
        accessor.set(this, getData());

        // Attempt verification
        attemptVerify();

        return true;
    }

    private void attemptVerify() {
        LoginCodeSession session = accessor.get(this);
        if (session == null) {
            return;
        }

        showProgress(true);

        // Email wins when the session has one, otherwise "phone"; mode 2 overrides both with
        // "contact_email".
        String method = TextUtils.isEmpty(session._email) ? "phone" : "email";
        if (mOptional == 2) {
            method = "contact_email";
        }
        CodeVerifyContract api_args = new CodeVerifyContract();
        api_args.code = session._code;

        // Authenticated with the current Session token; the body carries only the code from the
        // session.
        Call<Void> call = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()).loginMethodVerify(method, api_args);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Activity activity = getActivity();
                // The callback can arrive after the fragment is detached; in that case it returns
                // before hiding progress.
                if (activity == null) {
                    return;
                }
                showProgress(false);

                if (response.isSuccessful()) {
                    // Service
                    ChatService.sessionChanged(activity);

                    // Invalidate API cache
                    CacheHelper.clearCache(activity);

                    // Start activity
                    LoginActivity.attemptCheckStatus(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            // Navigation only happens while a Session still exists after the
                            // status check.
                            if (activity == null) {
                                return;
                            } else if (!Session.instance().exists()) {
                                return;
                            }
                            if (mOptional == 1) {
                                Intent intent = LoginsActivity.getStartIntent(activity, true);
                                activity.startActivity(intent);
                                // finishAffinity clears the login screens from the task, so back
                                // does not return to them; the main-activity branch does the same.
                                ActivityCompat.finishAffinity(activity);
                                TransitionsHelper.setNone(activity);
                            } else if (mOptional == 2) {
                                activity.finish();
                                TransitionsHelper.setNone(activity);
                            } else {
                                Intent intent = BaseActivity.getMainActivityIntent(activity, true, false);
                                activity.startActivity(intent);
                                ActivityCompat.finishAffinity(activity);
                                TransitionsHelper.setSlideFromRight(activity);
                            }
                        }
                    });
                } else {
                    // The shared LoginActivity handler gets first chance at the status code; only
                    // unhandled codes are shown as an invalid-code error on the field.
                    boolean handled = LoginActivity.handleAPIErrors(activity, response.code(), false);
                    if (!handled) {
                        setError(mCodeTextContainer, mCode, mCodeError, getString(R.string.validation_invalid_code), false, mUI);
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Network or parsing failure: progress is hidden, the exception logged with the
                // request, and a generic toast shown. No activity check happens here, but the
                // toast helper returns when detached.
                showProgress(false);

                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                // Show unknown error
                showUnknownAPIError();
            }
        });
    }

    /******************************** Data **************************************/
    private void setData(LoginCodeSession session, boolean clear) {
        // Nulls and empty strings are both normalized to "", so has_email and has_phone only
        // reflect real values.
        String email = session != null ? session._email : null;
        String phone = session != null ? session._phone : null;
        String code = session != null ? session._code : null;

        if (TextUtils.isEmpty(email)) {
            email = "";
        }
        if (TextUtils.isEmpty(phone)) {
            phone = "";
        }
        if (TextUtils.isEmpty(code)) {
            code = "";
        }

        boolean has_email = !TextUtils.isEmpty(email);
        boolean has_phone = !TextUtils.isEmpty(phone);

        // Description
        int resId = has_email ? R.string.login_code_email_description_format : (has_phone ? R.string.login_code_phone_description_format : R.string.empty);
        ViewHelper.setOrHide(mDescription, resId, (has_email ? email : (has_phone ? phone : "")));

        // Code
        ViewHelper.set(mCode, code);
        // Autofill hint follows the same email-first choice as the description.
        ViewCompat.setAutofillHints(mCode, has_email ? "emailOTPCode" : "smsOTPCode");
    }

    private LoginCodeSession getData() {
        // A fresh session holding only the typed code, so validate and accept see no email or
        // phone here.
        LoginCodeSession session = new LoginCodeSession();
        session._code = ViewHelper.getText(mCode);
        return session;
    }

    /********************************* Misc *************************************/
    private void clearFocus() {
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    /******************************* SMS ****************************************/
    public void onCode(CodeSmsBroadcastReceiver.CodeFound code) {
        // Ignores empty codes and a detached fragment.
        if (code == null || TextUtils.isEmpty(code.code) || getContext() == null) {
            return;
        }

        LoginCodeSession session = accessor.get(this);
        if (session == null) {
            return;
        }

        session._code = code.code;
        accessor.set(this, session);

        setData(session, false);

        // The SMS code is verified straight away, without running validate.
        attemptVerify();
    }
}
