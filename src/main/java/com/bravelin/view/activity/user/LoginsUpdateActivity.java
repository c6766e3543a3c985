/*
 * Collects a replacement email or phone number for one existing login method, optionally followed
 * by a new password, and submits it with the token from the previous step. onCreate reads the
 * extras packed by getStartIntent, binds every view, attaches validators that run silently on each
 * keystroke and shows the email or phone step by method type. performNext validates whichever step
 * is visible and shakes it on failure; when a password is requested it first swaps to the password
 * step, otherwise attemptSet builds a LoginMethodsUpdateRequest and, on success, opens
 * LoginCodeActivity for the returned method. performBack undoes the swap to the password step.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.LoginMethodsResponse;
import com.bravelin.api.contracts.LoginMethodsTokenResponse;
import com.bravelin.api.contracts.LoginMethodsUpdateRequest;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.phone.PhoneNumberUtilProvider;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tools.validator.Validator;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.PhoneRegionsDialog;
import com.bravelin.view.fragment.user.LoginsFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.fredporciuncula.phonemoji.PhonemojiTextInputEditText;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import timber.log.Timber;

/**
 * Activity showing Manage logins update screen: lets the user enter a new email or phone
 * (and optionally a password) for a login method, validates it and sends the update request.
 */

public class LoginsUpdateActivity extends BaseActivity implements APIActivity, View.OnClickListener {

    /**
     * Created in onCreate, attached in onResume and detached in onPause, so footer toggling
     * follows the keyboard only while the screen is resumed.
     */
    private KeyboardLayoutListener mKeyboardListener;
    private View mRoot;
    private View mPrev;
    /**
     * Takes focus in clearFocus so no input field keeps the cursor once the keyboard is dismissed.
     */
    private View mFocus;
    private View mFooter;

    /**
     * Each step has a container whose visibility marks it as the current step and a separate view
     * that is shaken when that step fails validation.
     */
    private View mStepEmail;
    private View mStepEmailShake;
    private View mEmailContainer;
    private View mEmailTextContainer;
    private EditText mEmail;
    private TextView mEmailError;

    private View mStepPhone;
    private View mStepPhoneShake;
    private View mPhoneContainer;
    private View mPhoneTextContainer;
    private PhonemojiTextInputEditText mPhone;
    private TextView mPhoneError;
    private View mPhoneFlag;

    /**
     * Password step: two entries that must match, a reveal toggle for each, and icon/text pairs
     * per requirement that toggleValid recolors.
     */
    private View mStepPassword;
    private View mStepPasswordShake;
    private ImageView mReveal1;
    private ImageView mReveal2;
    private EditText mText1;
    private EditText mText2;
    private ImageView mRequirementChImage;
    private TextView mRequirementChText;
    private ImageView mRequirementUpImage;
    private TextView mRequirementUpText;
    private ImageView mRequirementLoImage;
    private TextView mRequirementLoText;
    private ImageView mRequirementNuImage;
    private TextView mRequirementNuText;
    private ImageView mRequirementSpImage;
    private TextView mRequirementSpText;
    /**
     * Resolved once in onCreate; toggleValid applies these directly as int colors.
     */
    private int colorValid;
    private int colorInvalid;

    /**
     * Read from the start intent; its method type decides which step is shown and which part of
     * the update request is filled.
     */
    private LoginMethodsResponse.LoginMethod mLoginMethod;
    /**
     * Only its token is used, copied into the update request.
     */
    private LoginMethodsTokenResponse mLoginToken;
    /**
     * When true, a valid email or phone leads to the password step, and the first password is sent
     * as set_password.
     */
    private boolean mLoginPassword;

    /**
     * Doubles as the busy flag: while it shows progress, performNext ignores input and performBack
     * swallows the back action.
     */
    private ProgressButtonWidget mNext;

    /**
     * Packs the three arguments under fixed extra keys that onCreate reads back; the method and
     * token travel as Serializable extras.
     */
    public static Intent getStartIntent(Context context, LoginMethodsResponse.LoginMethod loginMethod, LoginMethodsTokenResponse loginTokenResponse, boolean askForPassword) {
        Intent intent = new Intent(context, LoginsUpdateActivity.class);
        intent.putExtra("com.bravelin.extra.TEXT1", loginMethod);
        intent.putExtra("com.bravelin.extra.TEXT2", loginTokenResponse);
        intent.putExtra("com.bravelin.extra.TEXT3", askForPassword);
        return intent;
    }

    /**
     * Does nothing when the activity, method or token is null; otherwise the screen opens only
     * after LoginActivity.authorize succeeds, with no transition animation.
     */
    public static void startActivity(final Activity activity, final LoginMethodsResponse.LoginMethod loginMethod, final LoginMethodsTokenResponse loginTokenResponse, final boolean askForPassword) {
        if (activity == null || loginMethod == null || loginTokenResponse == null) {
            return;
        }
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) {
                    return;
                }
                activity.startActivity(getStartIntent(activity, loginMethod, loginTokenResponse, askForPassword));
                TransitionsHelper.setNone(activity);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = getActivity();
        if (activity == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_logins_update);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        mLoginMethod = (LoginMethodsResponse.LoginMethod) intent.getSerializableExtra("com.bravelin.extra.TEXT1");
        mLoginToken = (LoginMethodsTokenResponse) intent.getSerializableExtra("com.bravelin.extra.TEXT2");
        mLoginPassword = intent.getBooleanExtra("com.bravelin.extra.TEXT3", false);
        // A missing extra, or a method type other than phone or email, closes the screen at once,
        // so later code can rely on mLoginMethod and mLoginToken being set.
        if (mLoginMethod == null || mLoginToken == null) {
            finish();
            return;
        }
        if (!mLoginMethod.isMethodType("phone") && !mLoginMethod.isMethodType("email")) {
            finish();
            return;
        }

        // root
        mRoot = findViewById(R.id.root);
        mPrev = findViewById(R.id.back);
        mFocus = findViewById(R.id.focus_thief);
        mFooter = findViewById(R.id.footer);
        mNext = new ProgressButtonWidget(findViewById(R.id.next), this);

        mStepEmail = findViewById(R.id.logins_email_step);
        mStepEmailShake = findViewById(R.id.logins_email_step_shake);
        mEmailContainer = findViewById(R.id.email_container);
        mEmailTextContainer = findViewById(R.id.email_text_container);
        mEmail = findViewById(R.id.email);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit with errors suppressed; messages are drawn only when
                // performNext validates with the flag false.
                validateEmail(true);
            }
        });
        // Done on the keyboard, or Enter reported as IME_NULL, submits like the next button; the
        // ACTION_DOWN check keeps a hardware Enter from submitting twice for its down and up
        // events, and returning true consumes the action.
        mEmail.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    clearFocus();
                    performNext();
                }
                return true;
            }
            return false;
        });
        mEmailError = findViewById(R.id.email_error_text);

        mStepPhone = findViewById(R.id.logins_phone_step);
        mStepPhoneShake = findViewById(R.id.logins_phone_step_shake);
        mPhoneContainer = findViewById(R.id.phone_container);
        mPhoneTextContainer = findViewById(R.id.phone_text_container);
        mPhone = findViewById(R.id.phone);
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validatePhone(true);
            }
        });
        // Same submit-on-Done handling as the email field.
        mPhone.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    clearFocus();
                    performNext();
                }
                return true;
            }
            return false;
        });
        mPhoneError = findViewById(R.id.phone_error_text);
        mPhoneFlag = findViewById(R.id.phone_flag);

        mStepPassword = findViewById(R.id.logins_password_step);
        mStepPasswordShake = findViewById(R.id.logins_password_step_shake);
        mReveal1 = findViewById(R.id.text_1_reveal);
        mReveal2 = findViewById(R.id.text_2_reveal);
        mRequirementChImage = findViewById(R.id.requirement_ch_icon);
        mRequirementChText = findViewById(R.id.requirement_ch_text);
        mRequirementUpImage = findViewById(R.id.requirement_up_icon);
        mRequirementUpText = findViewById(R.id.requirement_up_text);
        mRequirementLoImage = findViewById(R.id.requirement_lo_icon);
        mRequirementLoText = findViewById(R.id.requirement_lo_text);
        mRequirementNuImage = findViewById(R.id.requirement_nu_icon);
        mRequirementNuText = findViewById(R.id.requirement_nu_text);
        mRequirementSpImage = findViewById(R.id.requirement_sp_icon);
        mRequirementSpText = findViewById(R.id.requirement_sp_text);
        colorValid = ContextCompat.getColor(activity, R.color.green);
        colorInvalid = ContextCompat.getColor(activity, R.color.gray_22);
        mText1 = findViewById(R.id.text_1);
        mText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the requirement indicators on every edit of either password field.
                validatePassword();
            }
        });
        mText2 = findViewById(R.id.text_2);
        mText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validatePassword();
            }
        });

        ViewHelper.setClickListener(this, mReveal1, mReveal2, mPrev, mPhoneFlag);

        // catching keyboard events
        mKeyboardListener = new KeyboardLayoutListener(mRoot) {
            @Override
            protected void onKeyboardShown(final int coveredSize) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            // Hides the footer while the keyboard is up and shows it again when the keyboard goes
            // away; the early return skips the call when the footer is already in the wanted
            // state, e.g. keyboard shown while the footer is already hidden.
            private void toggleKeyboardVisible(final boolean isVisible) {
                if (ViewHelper.anyVisible(mFooter) != isVisible) {
                    return;
                }
                toggleFooterVisible(!isVisible);
            }

        };

        setData();
    }

    /**
     * Hides all three steps, then reveals only the one matching the method type, so the password
     * step always starts hidden.
     */
    private void setData() {
        if (mLoginToken == null || mLoginMethod == null) {
            return;
        }
        ViewHelper.setVisible(mStepEmail, false);
        ViewHelper.setVisible(mStepPhone, false);
        ViewHelper.setVisible(mStepPassword, false);
        if (mLoginMethod.isMethodType("phone")) {
            ViewHelper.setVisible(mStepPhone, true);
        } else if (mLoginMethod.isMethodType("email")) {
            ViewHelper.setVisible(mStepEmail, true);
        }
    }

    /**
     * Checks in order: empty, longer than 75 characters, then format via Tools.validateEmail; the
     * first failing check wins, so a 90-character malformed address reports too long. With the
     * flag true it only returns the result and leaves the UI untouched.
     */
    public boolean validateEmail(boolean skipValidationErrors) {
        String container = ViewHelper.getText(mEmail, true);
        if (TextUtils.isEmpty(container)) {
            setError(mEmailTextContainer, mEmail, mEmailError, getString(R.string.validation_field_required), null, skipValidationErrors);
            return false;
        }
        if (container.length() > 75) {
            setError(mEmailTextContainer, mEmail, mEmailError, getString(R.string.validation_too_long), null, skipValidationErrors);
            return false;
        }
        if (!Tools.validateEmail(container)) {
            setError(mEmailTextContainer, mEmail, mEmailError, getString(R.string.validation_invalid_email), null, skipValidationErrors);
            return false;
        }
        return true;
    }

    /**
     * The last argument is a suppress flag: when true nothing is drawn. Otherwise the message goes
     * through setOrHide, and the field background, text color, hint color and optional icon tint
     * switch to error or normal styling according to whether errorText ended up visible, so the
     * styling matches what the user sees.
     */
    public void setError(View background, EditText text, TextView errorText, String error, ImageView icon, boolean setError) {
        if (setError) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ViewHelper.setOrHide(errorText, error);
        final boolean isError = ViewHelper.anyVisible(errorText);
        ViewHelper.setBackgroundResource(background, isError ? R.drawable.bg_error_outline_32dp : R.drawable.bg_input_v2);
        ViewHelper.setTextColor(text, isError ? R.color.appic : R.color.gray_22);
        ViewHelper.setHintColor(text, isError ? R.color.appic_light : R.color.gray_bc);
        ViewHelper.setTint(icon, isError ? R.color.appic_light : android.R.color.transparent);
    }

    /**
     * Parks focus on mFocus and hides the keyboard; performNext and performBack call it before
     * validating or navigating.
     */
    private void clearFocus() {
        if (mFocus != null) {
            mFocus.requestFocus();
        }
        BaseActivity.hideKeyboard(getActivity());
    }

    /**
     * A null field or text, an empty string or a single character is reported as required.
     * Otherwise the number is parsed with libphonenumber in the region of the field's initial
     * country code and checked with isValidNumber.
     */
    public boolean validatePhone(boolean silent) {
        String phone = null;
        if (mPhone != null && mPhone.getText() != null) {
            phone = mPhone.getText().toString().trim();
        }
        if (TextUtils.isEmpty(phone)
                || phone.length() == 1) {
            setError(mPhoneTextContainer, mPhone, mPhoneError, getString(R.string.validation_field_required), null, silent);
            return false;
        }

        // Starts true so any exception from parsing or lookup leaves the number reported as
        // invalid.
        boolean invalid = true;
        try {
            PhoneNumberUtil util = PhoneNumberUtilProvider.instance();
            invalid = !util.isValidNumber(
                    util.parse(
                            phone,
                            util.getRegionCodeForCountryCode(
                                    mPhone.getInitialCountryCode())));
        } catch (final Throwable t) {
            Timber.e(t);
            // Only explicit submits record the input and exception to Crashlytics; keystroke
            // validation just logs through Timber.
            if (!silent) {
                FirebaseCrashlyticsHelper.setLongString("input_phone", phone);
                FirebaseCrashlyticsHelper.recordException(t);
            }
        }
        if (invalid) {
            setError(mPhoneTextContainer, mPhone, mPhoneError, getString(R.string.validation_invalid_phone), null, silent);
            return false;
        }

        return true;
    }

    /**
     * Non-short-circuit & makes validateRequirements run even when the confirmation is empty, so
     * the indicators always refresh. Valid only when the first password meets every checked
     * requirement and the second is non-empty and identical, e.g. "Abcdef12" twice passes, while
     * "abcdef12" fails the uppercase check.
     */
    public boolean validatePassword() {
        final String pass1 = ViewHelper.getText(mText1, false);
        final String pass2 = ViewHelper.getText(mText2, false);

        return validateRequirements(pass1)
                & !TextUtils.isEmpty(pass2)
                & TextUtils.equals(pass1, pass2);
    }

    /**
     * An empty password returns false before any indicator is touched, so the indicators keep
     * their last state when the field is cleared.
     */
    private boolean validateRequirements(final String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        final Validator validator = new Validator();
        // non-short-circuit '&' so every requirement indicator gets updated
        return true
                & toggleValid(mRequirementChImage, mRequirementChText, validator.isAtLeastLength(password, 7))
                & toggleValid(mRequirementLoImage, mRequirementLoText, validator.hasAtLeastOneLowercaseCharacter(password))
                & toggleValid(mRequirementUpImage, mRequirementUpText, validator.hasAtLeastOneUppercaseCharacter(password))
                & toggleValid(mRequirementNuImage, mRequirementNuText, validator.hasAtLeastOneDigit(password));
    }

    /**
     * Sets one requirement's icon and text color and returns the flag unchanged so the calls can
     * be chained with &.
     */
    private boolean toggleValid(final ImageView image, final TextView text, final boolean valid) {
        ViewHelper.setImageResource(image, valid ? R.drawable.ic_requirement_on_24dp : R.drawable.ic_requirement_off_24dp);
        ViewHelper.setTextColorInt(text, valid ? colorValid : colorInvalid);
        return valid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
    }

    @Override
    protected void onPause() {
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first tries to leave the password step or is swallowed while a request runs; only
        // otherwise does the activity close.
        if (performBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.back:
                // The on-screen back arrow finishes directly when performBack has nothing to
                // consume.
                if (!performBack()) {
                    finish();
                }
                break;
            case R.id.next:
                performNext();
                break;
            case R.id.text_1_reveal:
                // Passes the negation of the reveal state kept in the icon's tag as the new state,
                // switching between the two eye icons.
                ViewHelper.togglePassword(mText1, mReveal1, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(mReveal1, false));
                break;
            case R.id.text_2_reveal:
                ViewHelper.togglePassword(mText2, mReveal2, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(mReveal2, false));
                break;
            case R.id.phone_flag:
                // Country picker: on selection the region chosen in the dialog is converted to its
                // calling code and applied to the phone field.
                final PhoneRegionsDialog dialog = new PhoneRegionsDialog(activity);
                dialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (dialog == null || mPhone == null) {
                            return;
                        }
                        mPhone.setCountryCode(PhoneNumberUtilProvider.instance().getCountryCodeForRegion(dialog.getSelection()));
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Ignored while a request is in progress. Checks only the visible step, so with the email step
     * shown the phone field is never validated. Returns true only when it advanced to the password
     * step; submitting returns false because the outcome arrives later through the handler.
     */
    public boolean performNext() {
        if (mNext.isProgress()) {
            return false;
        }
        clearFocus();
        if (ViewHelper.anyVisible(mStepEmail) && !validateEmail(false)) {
            ViewHelper.shake(mStepEmailShake);
            return false;
        }
        if (ViewHelper.anyVisible(mStepPhone) && !validatePhone(false)) {
            ViewHelper.shake(mStepPhoneShake);
            return false;
        }
        if (ViewHelper.anyVisible(mStepPassword) && !validatePassword()) {
            ViewHelper.shake(mStepPasswordShake);
            return false;
        }

        // First pass with a password requested: a valid email or phone only moves on to the
        // password step; the next pass, with the password step visible, falls through to submit.
        if (mLoginPassword
                && ViewHelper.anyVisible(mStepPhone, mStepEmail)) {
            ViewHelper.setVisible(mStepPhone, false);
            ViewHelper.setVisible(mStepEmail, false);
            ViewHelper.setVisible(mStepPassword, true);
            return true;
        }
        attemptSet();
        return false;
    }


    /**
     * Returns true when it consumed the back action: while a request is running, or when it left
     * the password step and restored the entry step for the method type.
     */
    public boolean performBack() {
        clearFocus();

        if (mNext != null && mNext.isProgress()) {
            return true;
        }

        if (ViewHelper.anyVisible(mStepPassword)) {
            ViewHelper.setVisible(mStepPhone, mLoginMethod != null && mLoginMethod.isMethodType("phone"));
            ViewHelper.setVisible(mStepEmail, mLoginMethod != null && mLoginMethod.isMethodType("email"));
            ViewHelper.setVisible(mStepPassword, false);
            return true;
        }

        return false;
    }

    /**
     * Builds the request from the token plus exactly one of email or phone, chosen by method type.
     */
    private void attemptSet() {
        if (mLoginToken == null || mLoginMethod == null) {
            return;
        }

        final LoginMethodsUpdateRequest method = new LoginMethodsUpdateRequest();
        method.token = mLoginToken.token;
        if (mLoginMethod.isMethodType("email")) {
            method.email = new LoginMethodsUpdateRequest.LoginMethodEmail();
            method.email.email = ViewHelper.getText(mEmail, true);
        } else if (mLoginMethod.isMethodType("phone")) {
            final String phone = ViewHelper.getText(mPhone, true);
            method.phone = new LoginMethodsUpdateRequest.LoginMethodPhone();
            if (!TextUtils.isEmpty(phone)) {
                try {
                    // The phone is parsed in the region of the field's initial country code and
                    // split, e.g. a number with country code 44 yields phone_country_code "+44"
                    // and the national digits; if parsing fails, the phone object is sent without
                    // either field assigned.
                    String regionCode = PhoneNumberUtilProvider.instance().getRegionCodeForCountryCode(mPhone.getInitialCountryCode());
                    final Phonenumber.PhoneNumber number = PhoneNumberUtilProvider.instance().parse(phone, regionCode);
                    method.phone.phone_country_code = "+" + number.getCountryCode();
                    method.phone.phone_number = "" + number.getNationalNumber();
                } catch (final Throwable ignored) {
                }
            }
        }

        if (mLoginPassword) {
            // Only the first password is sent; validatePassword already required the second to
            // match it.
            method.set_password = ViewHelper.getText(mText1, false);
        }

        // LoginsFragment.attemptSet sends the request with this activity as the APIActivity; the
        // handler below receives the outcome.
        LoginsFragment.attemptSet(this, method, new DoneHandler<LoginMethodsResponse>() {

            @Override
            public void onDone(LoginMethodsResponse response) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Finds the updated method in the response by the original method key and opens
                // code verification for its new value, passed as email or phone by type; the
                // screen finishes whether or not the method is found.
                final LoginMethodsResponse.LoginMethod method = response.getMethod(mLoginMethod.method);
                if (method != null) {
                    LoginCodeActivity.startActivity(activity, (method.isMethodType("email") ? method.value : null), (method.isMethodType("phone") ? method.value : null), 1);
                }
                activity.finish();
            }

            @Override
            public void onFailure(Throwable error) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // A failed update also closes the screen, leaving the user on the previous one.
                activity.finish();
            }
        });
    }


    public void toggleFooterVisible(boolean visible) {
        ViewHelper.setVisible(mFooter, visible);
    }

    public void toggleNextActive(boolean submittable) {
        // Only restyles the button background; it does not enable or disable the button.
        mNext.setBackgroundResource(submittable ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
    }

    @Override
    public String getStatEventName() {
        return "Manage logins";
    }

    @Override
    public String getChangesScreen() {
        return "me logins";
    }

    @Override
    public void showProgress(final boolean show) {
        // APIActivity hook: the progress state set here is what performNext and performBack read
        // as busy.
        if (mNext != null) {
            mNext.toggleProgress(show);
        }
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

}
