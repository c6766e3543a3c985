/*
 * Runs the first step of a signup flow. The user enters an email address or a phone number, picked
 * by two tabs, together with a password. The input is checked locally, and then, after a captcha,
 * the backend is asked whether that email or phone can be used. If it can, an account is
 * registered, the returned session is stored and the main screen opens. Input is kept in a
 * PreregisterSession held by the host activity and reached through `accessor`. Network callbacks
 * write server errors into that session's error fields, and `validate` later shows them and clears
 * them. Which tab's container is visible decides which field `getData` reads.
 */
package com.bravelin.view.fragment.user.preregister;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginPreregisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.EmailValidationContract;
import com.bravelin.api.contracts.EmailValidationResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.PhoneValidationContract;
import com.bravelin.api.contracts.PhoneValidationResponse;
import com.bravelin.api.contracts.PreregisterSession;
import com.bravelin.api.contracts.RegisterV2Contract;
import com.bravelin.api.contracts.ResetPasswordContract;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.chat.ChatService;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.phone.PhoneNumberUtilProvider;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.tools.validator.Validator;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.PhoneRegionsDialog;
import com.bravelin.view.fragment.user.login.Login01EmailFragment;
import com.fredporciuncula.phonemoji.PhonemojiTextInputEditText;

import io.michaelrocks.libphonenumber.android.Phonenumber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import static android.text.TextUtils.isEmpty;
import static com.bravelin.api.contracts.BaseResponse.fromJsonSafe;
import static com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor.bodyToString;
import static com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor.logAPIException;
import static com.bravelin.tools.CaptchaHelper.verify;
import static com.bravelin.tools.ViewHelper.anyVisible;
import static com.bravelin.tools.ViewHelper.isDarkMode;
import static com.bravelin.tools.ViewHelper.setBackgroundColorInt;
import static com.bravelin.tools.ViewHelper.setBackgroundResource;
import static com.bravelin.tools.ViewHelper.setBackgroundTint;
import static com.bravelin.tools.ViewHelper.setImageResource;
import static com.bravelin.tools.ViewHelper.setTextColorInt;
import static com.bravelin.tools.ViewHelper.setTextOccurrences;
import static com.bravelin.tools.ViewHelper.setTintInt;
import static com.bravelin.tools.ViewHelper.setVisible;
import static com.bravelin.tools.ViewHelper.setVisibleOrInvisible;
import static com.bravelin.tools.ViewHelper.shake;
import static com.bravelin.view.activity.BaseActivity.hideKeyboard;
import static com.bravelin.view.activity.BaseActivity.showKeyboard;
import static com.bravelin.view.activity.user.LoginActivity.attemptCheckStatus;

/**
 * Screen for the email-or-phone signup step. Clicks on the two tabs, the phone flag and the reveal
 * icon are routed to `onClick`. It relies on inherited helpers for the shared session, progress
 * display, error styling and the footer.
 */
public class LoginPreregister01EmailFragment extends LoginPreregisterBaseFragment implements View.OnClickListener {

    /**
     * API client created in `onCreateView` and used for the email, phone and password-reset
     * requests; `attemptRegister` builds its own client instead.
     */
    private AppicClient mService;
    /**
     * Receives resume and pause calls from the fragment lifecycle, and `commit` only after a
     * registration has fully succeeded.
     */
    private Login01EmailFragment.AutofillHandler mAutofillHandler;
    /**
     * Attached in `onResume` and detached in `onPause`, so keyboard events are only handled while
     * the fragment is in the foreground.
     */
    private KeyboardLayoutListener mKeyboardListener;

    /**
     * Last applied theme. `null` forces `setUI` to restyle every view, which `onCreateView` relies
     * on after inflating fresh views.
     */
    private UITheme mUI;
    /**
     * Colours for met and unmet password requirements. `colorInvalid` starts as a gray resource
     * but `setUI` replaces it with the theme's text colour.
     */
    private int colorValid, colorInvalid;

    private View root, mInfo, mPasswordContainer, mPasswordTextContainer,
            mTabsUnderline, mEmailTabUnderline, mPhoneTabUnderline, mEmailTab, mPhoneTab, mEmailContainer, mEmailTextContainer, mPhoneContainer, mPhoneTextContainer, mFill, mFooterContainer;
    private EditText mEmail, mPassword;
    private TextView mTitle, mInfoTitle, mRequirementUpText, mRequirementLoText, mRequirementNuText, mRequirementSpText, mRequirementChText, mEmailTabText, mPhoneTabText, mEmailError, mPasswordError, mPhoneError;
    private ImageView mRequirementUpImage, mRequirementLoImage, mRequirementNuImage, mRequirementSpImage, mRequirementChImage, mReveal;
    /**
     * `mFocus` is a view that only takes focus in `clearFocus`, so that no input keeps focus or
     * the keyboard after submitting.
     */
    private View mFocus, mPhoneFlag;

    private PhonemojiTextInputEditText mPhone;

    /**
     * Reads and writes the PreregisterSession owned by the activity. `set` copies only the five
     * input fields (email, phone, extension, national number, password) onto the activity's object
     * and writes it back. Error fields are never copied, so code that changes errors edits the
     * object returned by `get` and then passes that same object to `set`.
     */
    private final GetterSetterWithSource<PreregisterSession, LoginPreregister01EmailFragment> accessor = new GetterSetterWithSource<PreregisterSession, LoginPreregister01EmailFragment>() {
        @Override
        public PreregisterSession get(final LoginPreregister01EmailFragment source) {
            return source.getActivityData();
        }

        @Override
        public void set(final LoginPreregister01EmailFragment source, final PreregisterSession value) {
            // The activity's existing object is updated instead of being replaced, so its error
            // fields and anything else it holds survive a call made with a freshly built value
            // from `getData`.
            final PreregisterSession data = source.getActivityData();
            data._email = value._email;
            data._phone = value._phone;
            data._phone_extension = value._phone_extension;
            data._phone_national_number = value._phone_national_number;
            data._password = value._password;
            source.setActivityData(data);
        }
    };

    /**
     * Sets an empty argument Bundle because `onCreateView` returns an unconfigured view when the
     * arguments are null.
     */
    public static LoginPreregister01EmailFragment instance() {
        final LoginPreregister01EmailFragment fragment = new LoginPreregister01EmailFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // With no activity or no arguments, the inflated layout is returned as is and every view
        // field stays null.
        final FragmentActivity activity = getActivity();
        root = inflater.inflate(R.layout.fragment_login_preregister_01_email, container, false);
        if (activity == null) return root;

        final Bundle bundle = getArguments();
        if (bundle == null) return root;

        colorValid = ContextCompat.getColor(activity, R.color.green);
        colorInvalid = ContextCompat.getColor(activity, R.color.gray_22);
        // One client per view creation; the callbacks below reuse it.
        mService = AppicServiceGenerator.createService(AppicClient.class, null);

        mTitle = root.findViewById(R.id.title);
        mInfo = root.findViewById(R.id.info);
        mInfoTitle = root.findViewById(R.id.info_title);

        mFocus = root.findViewById(R.id.focus_thief);

        mTabsUnderline = root.findViewById(R.id.tabs_underline);
        mEmailTab = root.findViewById(R.id.tab_email);
        mEmailTabText = root.findViewById(R.id.tab_email_text);
        mEmailTabUnderline = root.findViewById(R.id.tab_email_underline);
        mPhoneTab = root.findViewById(R.id.tab_phone);
        mPhoneTabText = root.findViewById(R.id.tab_phone_text);
        mPhoneTabUnderline = root.findViewById(R.id.tab_phone_underline);

        mEmailContainer = root.findViewById(R.id.email_container);
        mEmailTextContainer = root.findViewById(R.id.email_text_container);
        mEmail = root.findViewById(R.id.email);
        // Each edit calls `updateValidationLayout`, and the same is done for the phone and
        // password fields below.
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
            @Override
            public void afterTextChanged(final Editable s) {
                updateValidationLayout();
            }
        });
        // Next, or `IME_NULL` (sent for a hardware Enter), moves focus from email to password.
        // Returning true consumes the action so the default focus search does not also run.
        mEmail.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL) {
                mPassword.requestFocus();
                return true;
            }
            return false;
        });
        mEmailError = root.findViewById(R.id.email_error_text);
        mPhoneContainer = root.findViewById(R.id.phone_container);
        mPhoneTextContainer = root.findViewById(R.id.phone_text_container);
        mPhone = root.findViewById(R.id.phone);
        // The phone field gets the same watcher and editor-action wiring as the email field, so
        // both tabs behave alike.
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
            @Override
            public void afterTextChanged(final Editable s) {
                updateValidationLayout();
            }
        });
        mPhone.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL) {
                mPassword.requestFocus();
                return true;
            }
            return false;
        });
        mPhoneError = root.findViewById(R.id.phone_error_text);
        mPhoneFlag = root.findViewById(R.id.phone_flag);
        mReveal = root.findViewById(R.id.text_reveal);
        ViewHelper.setClickListener(mReveal, this);

        mPasswordContainer = root.findViewById(R.id.password_container);
        mPasswordTextContainer = root.findViewById(R.id.password_text_container);
        mPassword = root.findViewById(R.id.password);
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
            @Override
            public void afterTextChanged(final Editable s) {
                updateValidationLayout();
            }
        });
        // Done or Enter submits. For key events only `ACTION_DOWN` triggers, so a hardware key's
        // down and up events do not submit twice, and true is still returned to consume the up
        // event.
        mPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Focus and keyboard are cleared before `accept` so the keyboard listener
                    // restores the title and footer while the request runs.
                    clearFocus();
                    accept();
                }
                return true;
            }
            return false;
        });
        mPasswordError = root.findViewById(R.id.password_error_text);

        mRequirementChImage = root.findViewById(R.id.requirement_ch_icon);
        mRequirementChText = root.findViewById(R.id.requirement_ch_text);
        mRequirementUpImage = root.findViewById(R.id.requirement_up_icon);
        mRequirementUpText = root.findViewById(R.id.requirement_up_text);
        mRequirementLoImage = root.findViewById(R.id.requirement_lo_icon);
        mRequirementLoText = root.findViewById(R.id.requirement_lo_text);
        mRequirementNuImage = root.findViewById(R.id.requirement_nu_icon);
        mRequirementNuText = root.findViewById(R.id.requirement_nu_text);
        mRequirementSpImage = root.findViewById(R.id.requirement_sp_icon);
        mRequirementSpText = root.findViewById(R.id.requirement_sp_text);

        mFill = root.findViewById(R.id.fill);
        mFooterContainer = root.findViewById(R.id.footer);

        // While the soft keyboard is open, the title, filler and footer are hidden to leave room
        // for the inputs, and they come back when it closes.
        mKeyboardListener = new KeyboardLayoutListener(root) {

            @Override
            protected void onKeyboardShown(final int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            // The title's visibility stands for the current state. For example, with the title
            // visible and `show` true, `anyVisible` returns true, which equals `show`, so the
            // views are hidden. Calling again with the same `show` then returns early.
            private void toggleKeyboardVisible(final boolean show) {
                // Nothing to do when the title already reflects the keyboard state
                if (anyVisible(mTitle) != show) return;
                setVisible(mTitle, !show);
                setVisible(mFill, !show);
                setVisible(mFooterContainer, !show);
                toggleFooter(!show);
            }
        };

        // Runs when autofill completes. The password is read straight from the view, because the
        // session may not hold the autofilled value yet. It continues only when the password is
        // non-empty and the whole form passes `validate(true)`.
        mAutofillHandler = new Login01EmailFragment.AutofillHandler(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (root == null) return;
                final String password = ViewHelper.getText(root.findViewById(R.id.password), false);
                if (isEmpty(password)) return;
                if (!validate(true)) return;
                onAutofillPassword(password);
            }
        });

        // Clears the theme so the following `setUI` call restyles every newly inflated view.
        mUI = null;
        setUI();
        // Fills the inputs from the activity's session and restores the tab saved in
        // `savedInstanceState`. This must follow `setUI` because `setTab` reads colours from
        // `mUI`.
        setData(accessor.get(this), true, savedInstanceState);
        ViewHelper.setClickListener(this,  mEmailTab, mPhoneTab, mPhoneFlag, mReveal);

        return root;
    }

    /**
     * Builds the current light or dark theme and restyles views only on the first call or when the
     * dark flag changed since the last call. Because `onResume` also calls it, switching dark mode
     * while the screen is in the background is applied when it returns.
     */
    private void setUI() {
        final Context context = getContext();
        if (context == null) return;
        final UITheme ui = UITheme.buildDefault(context, isDarkMode(context, false));
        // `mUI` is updated before the early return so the next comparison is made against the
        // newest theme.
        final boolean recreate = mUI == null || mUI.isDark() != ui.isDark();
        mUI = ui;
        if (!recreate) return;

        setBackgroundColorInt(root, mUI.getBackgroundColor());
        setTextColorInt(mTitle, mUI.getBackgroundTextColor());

        setBackgroundTint(mTabsUnderline, mUI.isDark() ? R.color.gray_22 : R.color.gray_f7);
        setBackgroundColorInt(mEmailTabUnderline, mUI.getPrimaryColor());
        setBackgroundColorInt(mPhoneTabUnderline, mUI.getPrimaryColor());

        setBackgroundResource(mEmail, ui.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
        setTextColorInt(mEmail, ui.getBackgroundTextColor());
        setTextColorInt(mEmailError, ui.getPrimaryColor());

        setBackgroundResource(mPhone, ui.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
        setTextColorInt(mPhone, ui.getBackgroundTextColor());
        setTextColorInt(mPhoneError, ui.getPrimaryColor());

        setBackgroundResource(mPassword, !ui.isDark() ? R.drawable.bg_input_v5_light : R.drawable.bg_input_v5_dark, true);
        setTextColorInt(mPassword, ui.getBackgroundTextColor());
        setTextColorInt(mPasswordError, ui.getPrimaryColor());

        setTextColorInt(mInfoTitle, ui.getBackgroundTextColor());

        // Unmet requirements use the theme's text colour so they stay readable on both
        // backgrounds. The requirement rows are then redrawn so their tint and text pick up the
        // new colours at once.
        colorInvalid = mUI.getBackgroundTextColor();

        final PreregisterSession data = getData();
        validateRequirements(data == null ? "" : data._password);
    }

    /**
     * `setUI` runs first so a theme change is applied before the autofill and keyboard handlers
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUI();
        if (mAutofillHandler != null) {
            mAutofillHandler.onResume();
        }
        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
    }

    /**
     * Listeners are detached before `super.onPause`, mirroring the order used in `onResume`.
     */
    @Override
    public void onPause() {
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }
        if (mAutofillHandler != null) {
            mAutofillHandler.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) return;
        // Saves the id of the visible tab. `setData` reads it back under the same key when the
        // view is recreated.
        outState.putInt("com.bravelin.extra.TAB", getTab());
    }

    /**
     * Handles the four click targets. A missing activity ignores the click because the dialog and
     * the keyboard both need it.
     */
    @Override
    public void onClick(View v) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        switch (v.getId()) {
            // Opens the region picker. On selection, the region is turned into its calling code
            // through libphonenumber and set on the phone field.
            case R.id.phone_flag: {
                final PhoneRegionsDialog dialog = new PhoneRegionsDialog(activity);
                dialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (dialog == null) return;
                        if (mPhone == null) return;
                        mPhone.setCountryCode(PhoneNumberUtilProvider.instance().getCountryCodeForRegion(dialog.getSelection()));
                    }
                });
                dialog.show();
            }
            break;
            // Switches to the email tab, puts the cursor at the end of the text, shows the
            // keyboard and revalidates so error states match the field that is now visible. The
            // phone case below does the same for the phone field.
            case R.id.tab_email: {
                setTab(v.getId());
                mEmail.requestFocus();
                ViewHelper.selectEnd(mEmail);
                showKeyboard(activity);
                validate();
            }
            break;
            case R.id.tab_phone: {
                setTab(v.getId());
                mPhone.requestFocus();
                ViewHelper.selectEnd(mPhone);
                showKeyboard(activity);
                validate();
            }
            break;
            case R.id.text_reveal: {
                // The boolean tag stored on `mReveal` (false when unset) is negated and passed to
                // `togglePassword`, so the first tap passes true.
                ViewHelper.togglePassword(mPassword, mReveal, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(mReveal, false));
            }
            break;
        }
    }

    /**
     * The no-argument form always asks for error states to be set.
     */
    @Override
    public boolean validate() {
        return validate(true);
    }

    /**
     * Returns true only when the visible identifier and the password both pass. It first clears
     * the three field errors. It then shows at most one stored server error, email before phone,
     * clearing it from the session so it is shown once. Last come the local checks on whichever
     * container is visible. `setErrorState` is passed to the local error calls, while stored
     * server errors are always shown with false.
     */
    public boolean validate(final boolean setErrorState) {
        final Context context = getContext();
        if (context == null) return false;
        boolean result = true;

        setError(mEmailTextContainer, mEmail, mEmailError, null, null, setErrorState, mUI);
        setError(mPhoneTextContainer, mPhone, mPhoneError, null, null, setErrorState, mUI);
        setError(mPasswordTextContainer, mPassword, mPasswordError, null, mReveal, setErrorState, mUI);

        // `accessor.get` returns the activity's own session object, so the error fields cleared
        // below are cleared on the shared state.
        final PreregisterSession data = accessor.get(this);
        // A server-side email error from a validation or register response. It overrides local
        // checks for this call and switches to the email tab.
        if (data != null && !isEmpty(data._error_email)) {
            result = false;
            setError(mEmailTextContainer, mEmail, mEmailError, data._error_email, null, false, mUI);
            // For an email that is already registered, two parts of the error text become links:
            // one opens the login screen with the entered email or phone and closes this activity,
            // and the other starts a password reset through `attemptRemind`.
            if (data._error_email_already_exists) {
                final Activity activity = getActivity();
                // Returning here skips the clearing below, so the stored error stays in the
                // session for the next call.
                if (activity == null) return false;
                setTextOccurrences(mEmailError, new SpanClickable(view -> {
                    if (activity == null) return;
                    LoginActivity.startActivity(activity, data._email, data._phone, null);
                    activity.finish();
                }, ContextCompat.getColor(activity, R.color.appic), true), activity.getString(R.string.register_error_email_exists_login));
                setTextOccurrences(mEmailError, new SpanClickable(view -> attemptRemind(), ContextCompat.getColor(activity, R.color.appic), true),
                        activity.getString(R.string.register_error_email_exists_reset_password));
            }
            // Consumes the error so the next validation falls back to local checks.
            data._error_email = null;
            data._error_email_already_exists = false;
            accessor.set(this, data);
            setTab(R.id.tab_email);
        }
        // A stored phone error is shown only if no email error was shown in this call; otherwise
        // it stays stored for a later call.
        if (result && data != null && !isEmpty(data._error_phone)) {
            result = false;
            setError(mPhoneTextContainer, mPhone, mPhoneError, data._error_phone, null, false, mUI);
            if (data._error_phone_already_exists) {
                final Activity activity = getActivity();
                if (activity == null) return false;
                setTextOccurrences(mPhoneError, new SpanClickable(view -> {
                    if (activity == null) return;
                    LoginActivity.startActivity(activity, data._email, data._phone, null);
                    activity.finish();
                }, ContextCompat.getColor(activity, R.color.appic), true), activity.getString(R.string.register_error_phone_exists_login));
                setTextOccurrences(mPhoneError, new SpanClickable(view -> attemptRemind(), ContextCompat.getColor(activity, R.color.appic), true),
                        activity.getString(R.string.register_error_phone_exists_reset_password));
            }
            data._error_phone = null;
            data._error_phone_already_exists = false;
            accessor.set(this, data);
            setTab(R.id.tab_phone);
        }

        // A fresh snapshot of what the visible inputs contain, not the activity's session.
        final PreregisterSession value = getData();
        if (value == null) return false;

        // Email checks run in order and stop at the first failure: required, at most 75
        // characters, then format. For example, a well-formed address of 76 characters gets the
        // too-long message, not the format message.
        if (anyVisible(mEmailContainer)) {
            if (isEmpty(value._email)) {
                result = false;
                setError(mEmailTextContainer, mEmail, mEmailError, context.getString(R.string.validation_field_required), null, setErrorState, mUI);
            } else
            if (value._email.length() > 75) {
                result = false;
                setError(mEmailTextContainer, mEmail, mEmailError, context.getString(R.string.validation_too_long), null, setErrorState, mUI);
            } else
            if (!Tools.validateEmail(value._email)) {
                result = false;
                setError(mEmailTextContainer, mEmail, mEmailError, context.getString(R.string.validation_invalid_email), null, setErrorState, mUI);
            }
        }
        if (anyVisible(mPhoneContainer)) {
            // A phone value of zero or one character counts as missing.
            if (isEmpty(value._phone) || value._phone.length() == 1) {
                result = false;
                setError(mPhoneTextContainer, mPhone, mPhoneError, context.getString(R.string.validation_field_required), null, setErrorState, mUI);
            } else {
                boolean invalid;
                try {
                    // The number is parsed in the region of the field's initial country code, and
                    // the result must be a valid number according to libphonenumber.
                    final String region = PhoneNumberUtilProvider.instance().getRegionCodeForCountryCode(mPhone.getInitialCountryCode());
                    final Phonenumber.PhoneNumber phone = PhoneNumberUtilProvider.instance().parse(value._phone, region);
                    invalid = !PhoneNumberUtilProvider.instance().isValidNumber(phone);
                } catch (Throwable e) {
                    Timber.e(e);
                    // A parse exception is always logged. It goes to Crashlytics, with the raw
                    // input attached, only when `setErrorState` is false, as on submit or after a
                    // server response, so live typing does not report it. Any exception counts as
                    // an invalid number.
                    if (!setErrorState) {
                        FirebaseCrashlyticsHelper.setLongString("input_phone", value._phone);
                        FirebaseCrashlyticsHelper.recordException(e);
                    }
                    invalid = true;
                }
                if (invalid) {
                    result = false;
                    setError(mPhoneTextContainer, mPhone, mPhoneError, context.getString(R.string.validation_invalid_phone), null, setErrorState, mUI);
                }
            }
        }
        // `&=` always calls `validateRequirements`, so the requirement rows update even when the
        // identifier has already failed. An empty password fails on its own too.
        result &= validateRequirements(value._password);
        result &= !isEmpty(value._password);

        return result;
    }

    /**
     * Updates the four requirement rows, for length against 7, a lowercase letter, an uppercase
     * letter and a digit, and returns true only when all pass. Null becomes an empty string.
     * Because `&=` never short-circuits, every row is redrawn even after an earlier check fails.
     */
    private boolean validateRequirements(@Nullable final String password) {
        final String text = password == null || isEmpty(password) ? "" : password;
        final Validator validator = new Validator();
        boolean result = true;

        result &= toggleValid(mRequirementChImage, mRequirementChText, validator.isAtLeastLength(text, 7));
        result &= toggleValid(mRequirementLoImage, mRequirementLoText, validator.hasAtLeastOneLowercaseCharacter(text));
        result &= toggleValid(mRequirementUpImage, mRequirementUpText, validator.hasAtLeastOneUppercaseCharacter(text));

        result &= toggleValid(mRequirementNuImage, mRequirementNuText, validator.hasAtLeastOneDigit(text));

        return result;
    }

    /**
     * Switches the icon, tint and text colour of one requirement row, and returns `value` so
     * callers can fold it into a combined result.
     */
    private boolean toggleValid(final ImageView image, final TextView text, final boolean value) {
        setImageResource(image, value ? R.drawable.ic_requirement_on_24dp : R.drawable.ic_requirement_off_24dp);
        setTintInt(image, value ? colorValid : colorInvalid);
        setTextColorInt(text, value ? colorValid : colorInvalid);
        return value;
    }

    /**
     * Submits the step. Local validation runs with error reporting, and a failure shakes the
     * layout. On success the inputs are written to the activity's session, the email or phone is
     * checked with the backend, and registration follows only after that check passes. The
     * returned value says whether the check was started, not whether registration succeeded.
     */
    @Override
    public boolean accept() {
        if (!validate(false)) {
            shake(root);
            return false;
        }

        // Stores the inputs before any request, because `attemptRegister` reads them back from the
        // activity's session.
        accessor.set(this, getData());

        // The failure callback is empty because the validation code reports its own errors.
        return attemptValidateLogin(new DoneHandler<Object>() {
            @Override
            public void onDone(final Object data) {
                attemptRegister();
            }

            @Override
            public void onFailure(@NonNull final Throwable failure) {}
        });
    }

    /**
     * Checks with the backend that the entered identifier can be used for a new account. Email is
     * used when set, otherwise phone. Because `getData` fills only the visible tab's field, the
     * path follows the visible tab. With neither set, the handler runs at once. Returns false only
     * without an activity or a connection; otherwise true, even though the result arrives later
     * through the callbacks.
     */
    private boolean attemptValidateLogin(@Nullable final DoneHandler<Object> handler) {
        final Activity activity = getActivity();
        if (activity == null) return false;
        final PreregisterSession data = getData();
        if (!isEmpty(data._email)) {
            // Offline is reported with a toast before a captcha is requested.
            if (!Connectivity.hasAny(activity)) {
                Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
                return false;
            }
            accessor.set(this, data);
            // A captcha token is fetched first. If the captcha fails, nothing is shown and
            // progress is never started.
            verify(activity, new DoneHandler<String>() {
                @Override
                public void onDone(final String captcha_token) {
                    if (activity == null) return;
                    showProgress(true);

                    final EmailValidationContract contract = new EmailValidationContract();
                    // Sent as `register` mode, so the backend judges whether the email is free for
                    // a new account.
                    contract.mode = "register";
                    contract.email = data._email;
                    contract.captcha_token = captcha_token;
                    mService.validateEmail(contract).enqueue(new Callback<EmailValidationResponse>() {

                        @Override
                        public void onResponse(@NonNull final Call<EmailValidationResponse> call, @NonNull final Response<EmailValidationResponse> response) {
                            final Activity activity = getActivity();
                            if (activity == null) return;

                            // Error statuses go first to `handleAPIErrors` by status code.
                            // Otherwise the body is logged and parsed into a BaseResponse for
                            // field-level mapping, and only if both fail is the generic error
                            // shown. Progress is turned off on every error path.
                            if (!response.isSuccessful()) {
                                boolean handled = LoginActivity.handleAPIErrors(activity, response.code(), false);
                                if (!handled) {
                                    final String content = bodyToString(response);
                                    logAPIException(call.request(), content);
                                    final BaseResponse errorResponse = fromJsonSafe(content, BaseResponse.class);
                                    handled = handleBackendEmailValidationError(errorResponse);
                                }
                                if (!handled) {
                                    showUnknownAPIError();
                                }
                                showProgress(false);
                                return;
                            }

                            // A successful status with no body is treated as an unknown error.
                            final EmailValidationResponse result = response.body();
                            if (result == null) {
                                showUnknownAPIError();
                                showProgress(false);
                                return;
                            }

                            // The email is rejected. All four error fields are reset so no stale
                            // phone error remains. Then `user_exists` becomes the
                            // already-registered message with its links, `not_deliverable` the
                            // invalid-email message, and any other code a generic message
                            // containing that code. `validate(false)` shows the result at once.
                            if (!result.isValid()) {
                                final PreregisterSession activityData = accessor.get(LoginPreregister01EmailFragment.this);
                                if (activityData != null) {
                                    activityData._error_phone = null;
                                    activityData._error_email = null;
                                    activityData._error_phone_already_exists = false;
                                    activityData._error_email_already_exists = false;
                                    if (result.isCode("user_exists")) {
                                        activityData._error_email = getString(R.string.register_error_email_exists);
                                        activityData._error_email_already_exists = true;
                                    } else if (result.isCode("not_deliverable")) {
                                        activityData._error_email = getString(R.string.validation_invalid_email);
                                    } else {
                                        activityData._error_email = BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, result.code);
                                    }
                                }
                                validate(false);
                                showProgress(false);
                                return;
                            }

                            // On a valid email, progress stays visible because `attemptRegister`
                            // continues the same operation and manages it from here.
                            if (handler == null) return;
                            handler.onDone(null);
                        }

                        @Override
                        public void onFailure(@NonNull final Call<EmailValidationResponse> call, @NonNull final Throwable failure) {
                            showProgress(false);
                            logAPIException(call.request(), failure);
                            showUnknownAPIError();
                        }
                    });

                }

                @Override
                public void onFailure(@NonNull final Throwable failure) {}
            });
        } else
        if (!isEmpty(data._phone)) {
            // The phone path mirrors the email path. It sends the country-code extension and
            // national number that `getData` produced by parsing the phone field.
            if (!Connectivity.hasAny(activity)) {
                Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
                return false;
            }
            accessor.set(this, data);
            verify(activity, new DoneHandler<String>() {
                @Override
                public void onDone(final String captcha_token) {
                    if (activity == null) return;
                    showProgress(true);

                    final PhoneValidationContract contract = new PhoneValidationContract();
                    contract.mode = "register";
                    contract.phone_country_code = data._phone_extension;
                    contract.phone_number = data._phone_national_number;
                    contract.captcha_token = captcha_token;
                    mService.validatePhone(contract).enqueue(new Callback<PhoneValidationResponse>() {

                        @Override
                        public void onResponse(@NonNull final Call<PhoneValidationResponse> call, @NonNull final Response<PhoneValidationResponse> response) {
                            final Activity activity = getActivity();
                            if (activity == null) return;

                            if (!response.isSuccessful()) {
                                boolean handled = LoginActivity.handleAPIErrors(activity, response.code(), false);
                                if (!handled) {
                                    final String content = bodyToString(response);
                                    logAPIException(call.request(), content);
                                    final BaseResponse errorResponse = fromJsonSafe(content, BaseResponse.class);
                                    // The same mapping handles phone responses; it fills the phone
                                    // error whenever the session holds a phone.
                                    handled = handleBackendEmailValidationError(errorResponse);
                                }
                                if (!handled) {
                                    showUnknownAPIError();
                                }
                                showProgress(false);
                                return;
                            }

                            final PhoneValidationResponse result = response.body();
                            if (result == null) {
                                showUnknownAPIError();
                                showProgress(false);
                                return;
                            }

                            // Same error handling as the email branch, but the rejection fills the
                            // phone error and flag, using the phone messages.
                            if (!result.isValid()) {
                                final PreregisterSession activityData = accessor.get(LoginPreregister01EmailFragment.this);
                                if (activityData != null) {
                                    activityData._error_phone = null;
                                    activityData._error_email = null;
                                    activityData._error_phone_already_exists = false;
                                    activityData._error_email_already_exists = false;
                                    if (result.isCode("user_exists")) {
                                        activityData._error_phone = getString(R.string.register_error_phone_exists);
                                        activityData._error_phone_already_exists = true;
                                    } else if (result.isCode("not_deliverable")) {
                                        activityData._error_phone = getString(R.string.validation_invalid_phone);
                                    } else {
                                        activityData._error_phone = BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, result.code);
                                    }
                                }
                                validate(false);
                                showProgress(false);
                                return;
                            }

                            if (handler == null) return;
                            handler.onDone(null);
                        }

                        @Override
                        public void onFailure(@NonNull final Call<PhoneValidationResponse> call, @NonNull final Throwable failure) {
                            showProgress(false);
                            logAPIException(call.request(), failure);
                            showUnknownAPIError();
                        }
                    });

                }

                @Override
                public void onFailure(@NonNull final Throwable failure) {}
            });
        } else {
            // Neither identifier is set, so there is nothing to check remotely. The data is stored
            // and the handler runs at once.
            accessor.set(this, data);
            if (handler == null) return true;
            handler.onDone(null);
        }
        return true;
    }

    /**
     * Asks the backend to send a password reset to the email or phone that was reported as already
     * registered. It is started from the link in the error text.
     */
    private void attemptRemind() {
        final Activity activity = getActivity();
        if (activity == null) return;
        if (!Connectivity.hasAny(activity)) {
            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike registration, a captcha failure here shows nothing.
        verify(activity, new DoneHandler<String>() {
            @Override
            public void onDone(final String captcha_token) {
                final ResetPasswordContract data = new ResetPasswordContract();
                data.captcha_token = captcha_token;
                // The reset request carries the app's two-letter language code.
                data.language = AppLanguage.getTwoLetter();

                final PreregisterSession activityData = accessor.get(LoginPreregister01EmailFragment.this);
                if (activityData == null) return;
                data.email = activityData._email;
                data.phone_country_code = activityData._phone_extension;
                data.phone_number = activityData._phone_national_number;

                // Without an email or a national number there is nothing to reset, so no request
                // is sent and no progress is shown.
                if (isEmpty(data.email) && isEmpty(data.phone_number)) return;
                showProgress(true);
                mService.resetPassword(data).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(@NonNull final Call<LoginResponse> call, @NonNull final Response<LoginResponse> response) {
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        if (!response.isSuccessful()) {
                            showProgress(false);
                            logAPIException(call.request(), response);
                            showUnknownAPIError();
                            return;
                        }
                        final LoginResponse result = response.body();
                        // Success needs both a successful HTTP status and `status == 1` in the
                        // body; anything else is an unknown error.
                        if (result == null || result.status != 1) {
                            showProgress(false);
                            showUnknownAPIError();
                            return;
                        }
                        // All done
                        showProgress(false);
                        // The confirmation names the destination, with email preferred. For a
                        // phone it joins extension and number, so `+1` and `5550100` show as
                        // `+15550100`.
                        if (!isEmpty(data.email)) {
                            final String text = activity.getString(R.string.authentication_change_password_old_reset_email_success, data.email);
                            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                        } else
                        if (!isEmpty(data.phone_number)) {
                            final String text = activity.getString(R.string.authentication_change_password_old_reset_phone_success, data.phone_country_code + data.phone_number);
                            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull final Call<LoginResponse> call, @NonNull final Throwable failure) {
                        showProgress(false);
                        logAPIException(call.request(), failure);
                        showUnknownAPIError();
                    }
                });
            }

            @Override
            public void onFailure(@NonNull final Throwable failure) {}
        });
    }

    /**
     * Registers the account from the data stored in the activity's session. Captcha comes first,
     * then the register request. On success the session is stored and the account status is
     * checked, and the task is then replaced by the main screen. Returns false only without an
     * activity or a connection.
     */
    public boolean attemptRegister() {
        final Activity activity = getActivity();
        if (activity == null) return false;
        if (!Connectivity.hasAny(activity)) {
            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return false;

        }
        verify(activity, new DoneHandler<String>() {
            @Override
            public void onDone(final String captcha_token) {
                // Reads from the activity's session, which `accept` filled just before this step.
                final PreregisterSession data = accessor.get(LoginPreregister01EmailFragment.this);
                if (data == null) return;
                showProgress(true);

                final RegisterV2Contract contract = new RegisterV2Contract();
                contract.captcha_token = captcha_token;
                contract.language = AppLanguage.getTwoLetter();
                contract.email = data._email;
                contract.password = data._password;
                contract.phone_country_code = data._phone_extension;
                contract.phone_number = data._phone_national_number;

                // A separate client instance is created for this request instead of reusing
                // `mService`.
                final AppicClient service = AppicServiceGenerator.createService(AppicClient.class, null);
                service.register(contract).enqueue(new Callback<LoginResponse>() {

                    @Override
                    public void onResponse(@NonNull final Call<LoginResponse> call, @NonNull final Response<LoginResponse> response) {
                        final Activity currentActivity = getActivity();
                        if (currentActivity == null) return;

                        if (!response.isSuccessful()) {
                            // Errors follow the same order as in validation, but the body is
                            // mapped by `handleBackendValidationError`, which can also move the
                            // flow to another step.
                            boolean handled = LoginActivity.handleAPIErrors(currentActivity, response.code(), false);
                            if (!handled) {
                                final String content = bodyToString(response);
                                logAPIException(call.request(), content);
                                final BaseResponse errorResponse = fromJsonSafe(content, BaseResponse.class);
                                handled = handleBackendValidationError(errorResponse);
                            }
                            if (!handled) {
                                showUnknownAPIError();
                            }
                            showProgress(false);
                            return;
                        }

                        final LoginResponse result = response.body();
                        // Registration only counts as successful when an auth token is returned;
                        // an empty token is reported as an unknown error.
                        if (result == null || isEmpty(result.auth_token)) {
                            showUnknownAPIError();
                            showProgress(false);
                            return;
                        }

                        // The new session is stored before the chat service is told, and the HTTP
                        // cache is cleared so no responses cached for a previous session are
                        // reused.
                        Session.instance().set(result);
                        ChatService.sessionChanged(currentActivity);

                        CacheHelper.clearCache(currentActivity);

                        // Only after the account status check succeeds does the main screen open.
                        // On failure, progress is hidden and the user stays on this step.
                        attemptCheckStatus(currentActivity, new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (currentActivity == null) return;
                                // The session is checked again because the status check may have
                                // ended it.
                                if (!Session.instance().exists()) return;
                                final Intent redirect = BaseActivity.getMainActivityIntent(currentActivity, true, false);
                                currentActivity.startActivity(redirect);
                                // Autofill credentials are committed only here, after both
                                // registration and the status check have succeeded.
                                if (mAutofillHandler != null) {
                                    mAutofillHandler.commit();
                                }
                                // `finishAffinity` closes every activity in the task, so Back from
                                // the main screen cannot return to signup.
                                ActivityCompat.finishAffinity(currentActivity);
                                TransitionsHelper.setSlideFromRight(currentActivity);
                            }
                            @Override
                            public void onFailure() {
                                showProgress(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(@NonNull final Call<LoginResponse> call, @NonNull final Throwable failure) {
                        showProgress(false);
                        logAPIException(call.request(), failure);
                        showUnknownAPIError();
                    }
                });
            }

            // Unlike the other captcha requests, a captcha failure here hides progress and shows
            // an error, since progress may still be visible from the validation step.
            @Override
            public void onFailure(@NonNull final Throwable failure) {
                showProgress(false);
                showUnknownAPIError();
            }
        });
        return true;
    }

    /**
     * Turns a failed register response into session errors. It returns true when it handled the
     * response, so the caller does not also show the generic error. It returns false only when the
     * response, the activity or the session is missing.
     */
    protected boolean handleBackendValidationError(@Nullable final BaseResponse response) {
        if (response == null) return false;
        final Activity activity = getActivity();
        if (activity == null) return false;
        final PreregisterSession data = accessor.get(this);
        if (data == null) return false;
        // Errors from earlier attempts are cleared first so only this response's errors remain.
        data._error_email = null;
        data._error_phone = null;
        data._error_email_already_exists = false;
        data._error_phone_already_exists = false;

        // Only one identifier is checked, email before phone. Two known messages map to localized
        // texts. Any other error message from the server is shown as is.
        if (!isEmpty(data._email)) {
            if (response.hasErrors("Enter a valid email address.") || response.hasFieldError("Enter a valid email address.")) {
                data._error_email = getString(R.string.register_error_invalid_email);
            } else if (response.hasErrors("Login not available") || response.hasFieldError("Login not available")) {
                data._error_email = getString(R.string.register_error_email_exists);
                data._error_email_already_exists = true;
            } else if (response.error != null && !isEmpty(response.error.message)) {
                data._error_email = response.error.message;
            }
        } else
        if (!isEmpty(data._phone)) {
            if (response.hasErrors("Enter a valid phone number.") || response.hasFieldError("Enter a valid phone number.")) {
                data._error_phone = getString(R.string.register_error_invalid_phone);
            } else if (response.hasErrors("Login not available") || response.hasFieldError("Login not available")) {
                data._error_phone = getString(R.string.register_error_phone_exists);
                data._error_phone_already_exists = true;
            } else if (response.error != null && !isEmpty(response.error.message)) {
                data._error_phone = response.error.message;
            }
        }

        // When nothing maps to a field, a toast is shown instead: the captcha message for
        // `captcha_invalid`, otherwise a generic message listing all errors. The response still
        // counts as handled.
        if (isEmpty(data._error_phone) && isEmpty(data._error_email)) {
            if (response.hasErrors("captcha_invalid")) {
                Toast.makeText(activity, R.string.error_captcha_unrecognized, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, response.getAllErrors()), Toast.LENGTH_LONG).show();
            }
            return true;
        }
        accessor.set(this, data);
        // After storing the errors, a transition request with the value 1 is posted on the shared
        // bus.
        CommunityRepository.instance().getBus().post(new LoginPreregisterTabsPagerAdapter.TransitionStepRequest(1));
        return true;
    }

    /**
     * Turns a failed email or phone validation response into a field error. Three error markers
     * map to the invalid message for whichever identifier is set. Returns false when none matched,
     * so the caller shows the generic error. Otherwise it stores the errors and shows them at
     * once.
     */
    private boolean handleBackendEmailValidationError(@Nullable final BaseResponse response) {
        if (response == null) return false;
        final Activity activity = getActivity();
        if (activity == null) return false;
        final PreregisterSession data = accessor.get(this);
        if (data == null) return false;
        data._error_email = null;
        data._error_phone = null;
        data._error_phone_already_exists = false;
        data._error_email_already_exists = false;

        // Email and phone are checked independently, not as alternatives, so each identifier that
        // is set can get its own error.
        if (!isEmpty(data._email)) {
            if (response.hasErrors("error_auth_101") || response.hasFieldError("error_auth_101")) {
                data._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (response.hasErrors("error_auth_100") || response.hasFieldError("error_auth_100")) {
                data._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (response.hasErrors("Enter a valid email address.") || response.hasFieldError("Enter a valid email address.")) {
                data._error_email = activity.getString(R.string.login_error_invalid_email);
            }
        }
        if (!isEmpty(data._phone)) {
            if (response.hasErrors("error_auth_101") || response.hasFieldError("error_auth_101")) {
                data._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (response.hasErrors("error_auth_100") || response.hasFieldError("error_auth_100")) {
                data._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (response.hasErrors("Enter a valid email address.") || response.hasFieldError("Enter a valid email address.")) {
                data._error_phone = activity.getString(R.string.register_error_invalid_phone);
            }
        }

        // No mapped error means the response was not handled here.
        if (isEmpty(data._error_email) && isEmpty(data._error_phone)) return false;
        accessor.set(this, data);
        // `validate(false)` shows the stored error right away and consumes it.
        validate(false);
        return true;
    }

    /**
     * The footer stays visible on this step; the keyboard listener still hides it while typing.
     */
    @Override
    public boolean isFooterVisible() {
        return true;
    }

    /**
     * Shows the chosen tab's underline and container, and colours its label with the theme's
     * primary colour, leaving the other tab in text colour. Container visibility is the only
     * record of the current tab: `getTab`, `getData` and `validate` all read it. `mUI` must
     * already be set.
     */
    private void setTab(final int id) {
        setVisibleOrInvisible(mEmailTabUnderline, id == R.id.tab_email);
        setTextColorInt(mEmailTabText, (id == R.id.tab_email) ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());
        setVisibleOrInvisible(mPhoneTabUnderline, id == R.id.tab_phone);
        setTextColorInt(mPhoneTabText, (id == R.id.tab_phone) ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());
        setVisible(mEmailContainer, id == R.id.tab_email);
        setVisible(mPhoneContainer, id == R.id.tab_phone);
    }

    /**
     * Returns the phone tab whenever the email container is not visible, including when neither
     * is.
     */
    private int getTab() {
        return anyVisible(mEmailContainer) ? R.id.tab_email : R.id.tab_phone;
    }

    /**
     * Fills the inputs from a session, treating null or empty values as empty strings, then picks
     * the tab. The phone is set only when non-empty.
     */
    public void setData(@Nullable final PreregisterSession data, final boolean tryPassword, @Nullable final Bundle bundle) {
        String email = data != null ? data._email : null;
        String phone = data != null ? data._phone : null;
        String password = data != null ? data._password : null;
        if (isEmpty(email)) {
            email = "";
        }
        if (isEmpty(phone)) {
            phone = "";
        }
        if (isEmpty(password)) {
            password = "";
        }
        mEmail.setText(email);
        mPassword.setText(password);
        if (!isEmpty(phone)) {
            try {
                mPhone.setInternationalPhoneNumber(phone);
            } catch (NullPointerException e) {
                // setInternationalPhoneNumber may throw a NullPointerException; the number is then left unset
            }
        }

        int tab = bundle == null ? R.id.empty : bundle.getInt("com.bravelin.extra.TAB", R.id.empty);
        if ((tab == R.id.empty) || (tab == R.id.tab_phone && isEmpty(phone) || tab == R.id.tab_email && isEmpty(email))) {
            tab = !isEmpty(phone) ? R.id.tab_phone : R.id.tab_email;
        }
        setTab(tab);
    }

    /**
     * Builds a new snapshot from the views on each call; it never changes the activity's session.
     * Only the visible tab's identifier is filled and the other is set to null. With neither
     * container visible, the identifier fields are not assigned.
     */
    @NonNull
    private PreregisterSession getData() {
        final PreregisterSession data = new PreregisterSession();
        if (anyVisible(mEmailContainer)) {
            data._email = mEmail == null || mEmail.getText() == null ? null : mEmail.getText().toString().trim();
            // Clearing the phone parts makes a later `accessor.set` erase any phone kept from an
            // earlier tab switch.
            data._phone = null;
            data._phone_extension = null;
            data._phone_national_number = null;
        } else
        if (anyVisible(mPhoneContainer)) {
            data._email = null;
            // The phone text is trimmed but kept as typed. The parsed parts below are what the
            // requests send.
            data._phone = mPhone == null || mPhone.getText() == null ? null : mPhone.getText().toString().trim();
            if (!isEmpty(data._phone)) {
                try {
                    // Parses in the initial country code's region. For country code 44 and
                    // national number 2071234567, this gives extension `+44` and national number
                    // `2071234567`. A parse failure leaves both unassigned.
                    final String region = PhoneNumberUtilProvider.instance().getRegionCodeForCountryCode(mPhone.getInitialCountryCode());
                    final Phonenumber.PhoneNumber phone = PhoneNumberUtilProvider.instance().parse(data._phone, region);
                    data._phone_extension = "+" + phone.getCountryCode();
                    data._phone_national_number = "" + phone.getNationalNumber();
                } catch (Throwable e) {
                    // Nothing can be done
                }
            }
        }
        // The password is taken as typed, without trimming, unlike the email and phone.
        data._password = mPassword != null && mPassword.getText() != null ? mPassword.getText().toString() : null;
        return data;
    }

    /**
     * Moves focus to the focus-thief view before hiding the keyboard, so no input keeps focus and
     * reopens the keyboard.
     */
    private void clearFocus() {
        mFocus.requestFocus();
        hideKeyboard(getActivity());
    }
}
