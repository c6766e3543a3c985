/*
 * Runs the first login screen, where the user signs in with an email address or a phone number,
 * chosen by two tabs, plus a password. Submitting goes through accept, a local validate(false),
 * then attemptValidateLogin, which gets a captcha token and asks the backend whether the email or
 * phone belongs to an account, and only then attemptLogin, which gets a second token, sends the
 * credentials, opens the session and moves to the main screen after an account status check.
 * Entered values and backend error messages are kept in the host activity's LoginSession, reached
 * through the accessor; errors are parked there as _error_email or _error_phone and shown, then
 * cleared, by the next validate call. The current tab is read from which input container is
 * visible, so setTab must run before getData, getTab or validate give useful answers. A separate
 * forgot-password path checks only the identifier and sends a reset request.
 */
package com.bravelin.view.fragment.user.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.PrizesActivityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.EmailValidationContract;
import com.bravelin.api.contracts.EmailValidationResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginSession;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.contracts.PhoneValidationContract;
import com.bravelin.api.contracts.PhoneValidationResponse;
import com.bravelin.api.contracts.ResetPasswordContract;
import com.bravelin.api.data.UITheme;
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
import com.bravelin.tracker.TrackerManager;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginPreregisterActivity;
import com.bravelin.view.dialog.PhoneRegionsDialog;
import com.fredporciuncula.phonemoji.PhonemojiTextInputEditText;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Login step fragment. onCreateView binds every view field, and most methods then use those fields
 * without null checks; when there is no activity or no arguments the layout is only inflated and
 * every field stays null.
 */
public class Login01EmailFragment extends LoginBaseFragment implements View.OnClickListener {

    /**
     * Theme currently applied. setUI compares its dark flag with a freshly built theme to decide
     * whether to restyle, and setTab reads its colors, so setUI must have run before setTab.
     */
    private UITheme mUI;

    /**
     * Inflated layout. It receives the theme background, is the view the keyboard listener
     * watches, and is shaken when accept fails validation.
     */
    private View root;

    private TextView mTitle;
    private View mInfo;
    /**
     * Focusable view with no input role; clearFocus moves focus here so that neither text field
     * keeps the cursor.
     */
    private View mFocus;
    private View mTabsUnderline;
    private View mEmailTab;
    private TextView mEmailTabText;
    private View mEmailTabUnderline;
    private View mPhoneTab;
    private TextView mPhoneTabText;
    private View mPhoneTabUnderline;
    private View mEmailContainer;
    private View mEmailTextContainer;
    private EditText mEmail;
    private TextView mEmailError;
    private View mPhoneContainer;
    private View mPhoneTextContainer;
    private PhonemojiTextInputEditText mPhone;
    private TextView mPhoneError;
    /**
     * Clicking it opens the region picker, which sets the phone field's country code.
     */
    private View mPhoneFlag;
    /**
     * Password visibility toggle. onClick reads its current state from a boolean tag on this view,
     * defaulting to false.
     */
    private ImageView mReveal;
    private View mPasswordContainer;
    private View mPasswordTextContainer;
    private EditText mPassword;
    private TextView mPasswordError;
    private TextView mForgotButton;
    private TextView mDescription;
    private View mFill;
    private View mFooterContainer;

    /**
     * Client for the four backend calls made here: login, validateEmail, validatePhone and
     * resetPassword. It is created in onCreateView only when the full setup runs.
     */
    private AppicClient mService;

    //region [Getter / Setter]

    private final GetterSetterWithSource<LoginSession, Login01EmailFragment> accessor = new GetterSetterWithSource<LoginSession, Login01EmailFragment>() {

        // Returns the host activity's LoginSession, which can be null; callers check for that
        // before using it.
        @Override
        public LoginSession get(Login01EmailFragment fragment) {
            return fragment.getActivityData();
        }

        // Copies only the five credential fields (email, full phone, phone extension, national
        // number, password) into the activity's own instance. The error fields and already-exists
        // flags are not copied here. If the activity holds no instance, nothing is stored and the
        // call returns quietly.
        @Override
        public void set(Login01EmailFragment fragment, LoginSession data) {
            LoginSession instance = fragment.getActivityData();
            if (instance == null) {
                return;
            }
            instance._email = data._email;
            instance._phone = data._phone;
            instance._phone_extension = data._phone_extension;
            instance._phone_national_number = data._phone_national_number;
            instance._password = data._password;
            fragment.setActivityData(instance);
        }
    };

    //endregion

    private KeyboardLayoutListener mKeyboardListener;

    /**
     * Wraps the platform autofill manager. It is created with the full view setup, registered in
     * onResume, unregistered in onPause, and committed only after a login that reaches the main
     * screen.
     */
    private AutofillHandler mAutofillHandler;
    private AutofillManager.AutofillCallback mAutofillCallback;

    //region [Constructors]

    public Login01EmailFragment() {
        // Required empty public constructor
    }

    /**
     * Always attaches a Bundle, even an empty one, because onCreateView skips all view binding
     * when getArguments() is null.
     */
    public static Login01EmailFragment instance() {
        Login01EmailFragment instance = new Login01EmailFragment();

        Bundle arguments = new Bundle();
        instance.setArguments(arguments);

        return instance;
    }

    /**
     * The two early branches return a bare layout with no bound fields, no client and no
     * listeners. Only the last branch wires the text watchers, editor actions, keyboard listener,
     * autofill handler, theme, initial data and click listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            root = inflater.inflate(R.layout.fragment_login_01_email, container, false);
            return root;
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            root = inflater.inflate(R.layout.fragment_login_01_email, container, false);
            return root;
        }

        root = inflater.inflate(R.layout.fragment_login_01_email, container, false);

        // One client instance serves every request this fragment sends, so it has to exist before
        // accept or attemptRemind can run.
        mService = AppicServiceGenerator.createService(AppicClient.class, null);

        mTitle = root.findViewById(R.id.title);
        mInfo = root.findViewById(R.id.info);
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
        // Each edit of the email text calls the inherited updateValidationLayout, so the
        // validation display follows typing rather than waiting for submit.
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                updateValidationLayout();
            }
        });
        // The keyboard's Next action, or IME_NULL from a hardware Enter key, moves focus to the
        // password field; returning true consumes the action so the default focus search does not
        // also run.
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
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                updateValidationLayout();
            }
        });
        // Same Next or Enter handling as the email field: both identifiers lead to the password
        // field.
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
        mPasswordContainer = root.findViewById(R.id.password_container);
        mPasswordTextContainer = root.findViewById(R.id.password_text_container);
        mPassword = root.findViewById(R.id.password);
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                updateValidationLayout();
            }
        });
        // Done, or IME_NULL from a hardware Enter, submits the form. A hardware key calls this
        // listener for both key-down and key-up, so accept runs only when the event is null (soft
        // keyboard) or is the down event; otherwise one press would submit twice. True is returned
        // in both cases so the up event is consumed as well.
        mPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    clearFocus();
                    accept();
                }
                return true;
            }
            return false;
        });
        mPasswordError = root.findViewById(R.id.password_error_text);
        mForgotButton = root.findViewById(R.id.action_forgot_password);
        mDescription = root.findViewById(R.id.login_description);
        mFill = root.findViewById(R.id.fill);
        mFooterContainer = root.findViewById(R.id.footer);

        // Gives the inputs more room while the soft keyboard is open by hiding the title, info,
        // description, filler and footer, then restoring them when it closes. It is attached in
        // onResume and detached in onPause, so it only reacts while the fragment is resumed.
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                // Nothing to do when the header is already in the wanted state.
                if (ViewHelper.anyVisible(mTitle) != visible) {
                    return;
                }
                // The title's visibility acts as the stored state. Example: keyboard shown with
                // the title visible gives true == true, so all five views are hidden; a second
                // shown event then sees the title hidden, false != true, and returns early. A
                // hidden event with the title hidden gives false == false and restores them.
                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mInfo, !visible);
                ViewHelper.setVisible(mDescription, !visible);
                ViewHelper.setVisible(mFill, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);
                // Also tells the inherited footer logic the new visibility, opposite to the
                // keyboard's.
                toggleFooter(!visible);
            }
        };

        // The success handler passed here is empty; the autofill wrapper matters only through its
        // onResume, onPause and commit calls.
        mAutofillHandler = new AutofillHandler(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {

            }
        });

        // Clearing the theme makes the next setUI call restyle every view, even when the dark-mode
        // flag matches a theme kept from an earlier view of this fragment.
        this.mUI = null;
        setUI();
        // Fills the inputs from the shared session and picks the starting tab, using the tab saved
        // in the bundle when it still matches a non-empty value.
        setData(accessor.get(this), true, savedInstanceState);

        // These five views share the fragment's single onClick, which dispatches on view id.
        ViewHelper.setClickListener(this, mEmailTab, mPhoneTab, mPhoneFlag, mReveal, mForgotButton);

        return root;
    }

    /**
     * Builds the default theme for the current dark-mode setting and restyles views only on the
     * first call or when dark and light have flipped. It runs again in onResume, so a mode change
     * made while the fragment was paused is applied on return. mUI is replaced even when no
     * restyle happens.
     */
    private void setUI() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        UITheme ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        // Example: the first call has mUI null, so refresh is true; a later onResume with the same
        // mode gives false and returns right after storing the new theme; switching to dark mode
        // gives true and repaints.
        boolean refresh = this.mUI == null || this.mUI.isDark() != ui.isDark();

        this.mUI = ui;

        if (!refresh) {
            return;
        }

        ViewHelper.setBackgroundColorInt(root, ui.getBackgroundColor());
        ViewHelper.setTextColorInt(mTitle, ui.getBackgroundTextColor());

        // The tab strip's base line uses fixed gray resources, while both tab underlines take the
        // theme's primary color.
        ViewHelper.setBackgroundTint(mTabsUnderline, mUI.isDark() ? R.color.gray_22 : R.color.gray_f7);
        ViewHelper.setBackgroundColorInt(mEmailTabUnderline, mUI.getPrimaryColor());
        ViewHelper.setBackgroundColorInt(mPhoneTabUnderline, mUI.getPrimaryColor());

        ViewHelper.setBackgroundResource(mEmail, ui.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
        ViewHelper.setTextColorInt(mEmail, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmailError, ui.getPrimaryColor());

        ViewHelper.setBackgroundResource(mPhone, ui.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
        ViewHelper.setTextColorInt(mPhone, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPhoneError, ui.getPrimaryColor());

        // The condition is written negated here but selects the same drawables as for the email
        // and phone inputs.
        ViewHelper.setBackgroundResource(mPassword, !ui.isDark() ? R.drawable.bg_input_v5_light : R.drawable.bg_input_v5_dark, true);
        ViewHelper.setTextColorInt(mPassword, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPasswordError, ui.getPrimaryColor());

        ViewHelper.setTextColorInt(mForgotButton, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mDescription, ui.getBackgroundTextColor());
    }

    /**
     * The null checks cover the case where onCreateView returned early without creating the
     * autofill handler or the keyboard listener.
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
     * Stops the keyboard listener and the autofill callback before the superclass pause, the
     * reverse of onResume.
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

    /**
     * Keeps the visible tab's view id so that setData can reopen the same tab after the fragment
     * is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState == null) {
            return;
        }

        outState.putInt("com.bravelin.extra.TAB", getTab());
    }

    /**
     * Clicks that arrive while the fragment has no activity are ignored, since the dialog,
     * keyboard calls and activity launches below all need one.
     */
    @Override
    public void onClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (view.getId()) {

            //region [Phone Flag]

            case R.id.phone_flag: {
                // Show dialog:
                final PhoneRegionsDialog dialog = new PhoneRegionsDialog(activity);
                // After a region is picked, its code is turned into a country calling code with
                // the phone number library and set on the phone field, which changes how its text
                // is parsed.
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

            //endregion

            //region [Tab Email]

            case R.id.tab_email: {
                // Shows the email tab, puts the cursor at the end of any existing text, opens the
                // keyboard, and runs a live validation so errors for the newly shown field appear
                // at once.
                setTab(view.getId());
                mEmail.requestFocus();
                ViewHelper.selectEnd(mEmail);
                BaseActivity.showKeyboard(activity);
                validate();

                break;
            }

            //endregion

            //region [Tab Phone]

            case R.id.tab_phone: {
                // Same sequence as the email tab, applied to the phone field.
                setTab(view.getId());
                mPhone.requestFocus();
                ViewHelper.selectEnd(mPhone);
                BaseActivity.showKeyboard(activity);
                validate();

                break;
            }

            //endregion

            //region [Password Reveal]

            case R.id.text_reveal: {
                // The tag's current value, false by default, is negated and passed as the new
                // reveal state, along with the two icons to show for each state.
                ViewHelper.togglePassword(mPassword, mReveal, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(mReveal, false));
                break;
            }

            //endregion

            //region [Remind Password]

            case R.id.action_forgot_password: {
                // Focus is cleared after the request starts, which also hides the keyboard so the
                // result toast stays visible.
                attemptRemind();

                clearFocus();

                break;
            }

            //endregion
        }
    }

    //endregion

    //region [Validation]

    @Override
    public boolean validate() {
        // The no-argument form always validates in live mode.
        return validate(true);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: clear all three error slots, show
     * any pending backend error for email then phone, check the identifier of the visible tab,
     * then check the password. It returns true only when every check passes. The live flag goes to
     * setError and also decides whether phone parse failures are sent to the crash helper.
     */
    public boolean validate(boolean live) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        // Clearing first means that any message left from an earlier run disappears, and at most
        // one new message is set below.
        setError(mEmailTextContainer, mEmail, mEmailError, null, null, live, mUI);
        setError(mPhoneTextContainer, mPhone, mPhoneError, null, null, live, mUI);
        setError(mPasswordTextContainer, mPassword, mPasswordError, null, mReveal, live, mUI);

        // Show pending backend errors for email/phone first.

        LoginSession session = accessor.get(this);
        // A pending backend error is shown only once: after display it is cleared on the session
        // and written back, so the next call runs the normal local checks. The tab is switched so
        // the field holding the error is visible, and false blocks submission.
        if (session != null) {
            if (!TextUtils.isEmpty(session._error_email)) {
                setError(mEmailTextContainer, mEmail, mEmailError, session._error_email, null, false, mUI);
                // This flag is set by attemptValidateLogin when the backend reports the address as
                // valid but not registered. The registration wording inside the error text becomes
                // a clickable span in the app color that opens the pre-register screen with the
                // entered email and phone and finishes this activity.
                if (session._error_email_already_exists) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return false;
                    }
                    ViewHelper.setTextOccurrences(
                            mEmailError,
                            new SpanClickable(
                                    view -> {
                                        if (activity == null) {
                                            return;
                                        }
                                        LoginPreregisterActivity.startActivity(activity, session._email, session._phone, null);
                                        activity.finish();
                                    },
                                    ContextCompat.getColor(activity, R.color.appic),
                                    true
                            ),
                            activity.getString(R.string.login_error_email_not_exists_register)
                    );
                }
                session._error_email = null; // Reset error
                session._error_email_already_exists = false;
                // Only the credential fields are copied by the accessor; the error fields were
                // already cleared directly on the session object above.
                accessor.set(this, session);

                setTab(R.id.tab_email);

                return false;
            }

            if (!TextUtils.isEmpty(session._error_phone)) {
                setError(mPhoneTextContainer, mPhone, mPhoneError, session._error_phone, null, false, mUI);
                if (session._error_phone_already_exists) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return false;
                    }
                    ViewHelper.setTextOccurrences(
                            mPhoneError,
                            new SpanClickable(
                                    view -> {
                                        if (activity == null) {
                                            return;
                                        }
                                        LoginPreregisterActivity.startActivity(activity, session._email, session._phone, null);
                                        activity.finish();
                                    },
                                    ContextCompat.getColor(activity, R.color.appic),
                                    true
                            ),
                            activity.getString(R.string.login_error_phone_not_exists_register)
                    );
                }
                session._error_phone = null; // Reset error
                session._error_phone_already_exists = false;
                accessor.set(this, session);

                setTab(R.id.tab_phone);

                return false;
            }
        }

        // Local checks use the current contents of the views, through getData, and not the values
        // stored in the shared session.
        LoginSession data = getData();
        if (data == null) {
            return false;
        }

        // Only the identifier on the visible tab is checked; text left in the hidden field is
        // ignored.
        if (ViewHelper.anyVisible(mEmailContainer)) {
            // Email validation:
            if (TextUtils.isEmpty(data._email)) {
                setError(mEmailTextContainer, mEmail, mEmailError, context.getString(R.string.validation_field_required), null, live, mUI);
                return false;
            }
            // Email rules run in order: required, at most 75 characters, then the format check.
            // Example: a 76-character address fails as too long before its format is looked at.
            if (data._email.length() > 75) {
                setError(mEmailTextContainer, mEmail, mEmailError, context.getString(R.string.validation_too_long), null, live, mUI);
                return false;
            }
            if (!Tools.validateEmail(data._email)) {
                setError(mEmailTextContainer, mEmail, mEmailError, context.getString(R.string.validation_invalid_email), null, live, mUI);
                return false;
            }
        }

        if (ViewHelper.anyVisible(mPhoneContainer)) {
            // Phone validation:
            if (TextUtils.isEmpty(data._phone) || data._phone.length() == 1) {
                setError(mPhoneTextContainer, mPhone, mPhoneError, context.getString(R.string.validation_field_required), null, live, mUI);
                return false;
            }

            // Starting at true means a parse exception counts as an invalid number. A number typed
            // without a leading plus sign is parsed in the region of the field's initial country
            // code.
            boolean wrong = true;
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtilProvider.instance();

                String initialRegionCode = phoneUtil.getRegionCodeForCountryCode(mPhone.getInitialCountryCode());
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(data._phone, initialRegionCode);
                boolean isValid = phoneUtil.isValidNumber(numberProto);

                wrong = !isValid;
            } catch (Throwable e) {
                Timber.e(e);
                // Only non-live validation records the typed number and the exception with the
                // crash helper; live checks just log it.
                if (!live) {

                    FirebaseCrashlyticsHelper.setLongString("input_phone", data._phone);
                    FirebaseCrashlyticsHelper.recordException(e);
                }
            }
            if (wrong) {
                setError(mPhoneTextContainer, mPhone, mPhoneError, context.getString(R.string.validation_invalid_phone), null, live, mUI);
                return false;
            }
        }

        //
        // Password validation:
        //

        if (TextUtils.isEmpty(data._password)) {
            setError(mPasswordTextContainer, mPassword, mPasswordError, context.getString(R.string.validation_field_required), mReveal, live, mUI);
            return false;
        }
        if (data._password.length() < 6) {
            setError(mPasswordTextContainer, mPassword, mPasswordError, context.getString(R.string.validation_too_short), mReveal, live, mUI);
            return false;
        }
        if (data._password.length() > 128) {
            setError(mPasswordTextContainer, mPassword, mPasswordError, context.getString(R.string.validation_too_long), mReveal, live, mUI);
            return false;
        }

        return true;
    }

    /**
     * Used before a password reset. The password is not checked, pending backend errors are
     * neither shown nor cleared, and an email only has to be non-empty, with no length or format
     * check; the phone checks match validate.
     */
    public boolean validateForRemindPassword(boolean live) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        setError(mEmailTextContainer, mEmail, mEmailError, null, null, live, mUI);
        setError(mPhoneTextContainer, mPhone, mPhoneError, null, null, live, mUI);
        setError(mPasswordTextContainer, mPassword, mPasswordError, null, mReveal, live, mUI);

        LoginSession data = getData();
        if (data == null) {
            return false;
        }

        if (ViewHelper.anyVisible(mEmailContainer)) {
            if (TextUtils.isEmpty(data._email)) {
                setError(mEmailTextContainer, mEmail, mEmailError, context.getString(R.string.validation_field_required), null, live, mUI);
                return false;
            }
        }

        if (ViewHelper.anyVisible(mPhoneContainer)) {
            // Phone validation:
            if (TextUtils.isEmpty(data._phone) || data._phone.length() == 1) {
                setError(mPhoneTextContainer, mPhone, mPhoneError, context.getString(R.string.validation_field_required), null, live, mUI);
                return false;
            }

            boolean wrong = true;
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtilProvider.instance();

                String initialRegionCode = phoneUtil.getRegionCodeForCountryCode(mPhone.getInitialCountryCode());
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(data._phone, initialRegionCode);
                boolean isValid = phoneUtil.isValidNumber(numberProto);

                wrong = !isValid;
            } catch (Throwable e) {
                Timber.e(e);
                if (!live) {

                    FirebaseCrashlyticsHelper.setLongString("input_phone", data._phone);
                    FirebaseCrashlyticsHelper.recordException(e);
                }
            }
            if (wrong) {
                setError(mPhoneTextContainer, mPhone, mPhoneError, context.getString(R.string.validation_invalid_phone), null, live, mUI);
                return false;
            }
        }

        return true;
    }

    //endregion

    //region [Accept]

    @Override
    public boolean accept() {
        // A failed full validation shakes the layout and stops. Otherwise the result is that of
        // attemptValidateLogin, which reports whether the flow could start, not whether login
        // succeeded; the login request is sent only after the backend confirms the account exists.
        if (!validate(false)) {
            ViewHelper.shake(root);
            return false;
        }

        return attemptValidateLogin(new DoneHandler<Object>() {
            @Override
            public void onDone(Object o) {
                attemptLogin();
            }

            @Override
            public void onFailure(Throwable caught) {

            }
        });
    }

    /**
     * Returns true as soon as captcha verification has started; the login outcome arrives later
     * through the callbacks, and false only means no activity or no network.
     */
    private boolean attemptLogin() {
        // Sends the login request.

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // Check network:
        if (!Connectivity.hasAny(activity)) {
            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Obtain captcha token:
        CaptchaHelper.verify(activity, new DoneHandler<String>() {
            @Override
            public void onDone(String captcha_token) {
                // The current inputs are written into the shared session and then read back, so
                // the request carries the values the activity now holds.
                accessor.set(Login01EmailFragment.this, getData());

                LoginSession session = accessor.get(Login01EmailFragment.this);
                if (session == null) {
                    return;
                }

                // The progress indicator appears only after a captcha token is received; each
                // failure path below hides it again.
                showProgress(true);

                // Prepare request data:
                LoginV2Contract data = new LoginV2Contract();
                data.captcha_token = captcha_token;
                data.language = AppLanguage.getTwoLetter();
                data.email = session._email;
                data.password = session._password;
                data.phone_country_code = session._phone_extension;
                data.phone_number = session._phone_national_number;

                mService.login(data).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        // If the fragment has been detached by the time the response arrives,
                        // nothing here is shown or updated.
                        Activity hostActivity = getActivity();
                        if (hostActivity == null) {
                            return;
                        }
                        // Error responses are tried in three steps: status-code handling in
                        // LoginActivity, then the JSON body mapped to field errors, then a generic
                        // message when neither step handled it.
                        if (!response.isSuccessful()) {
                            // Handle error response:
                            boolean handled = LoginActivity.handleAPIErrors(hostActivity, response.code(), false);
                            if (!handled) {
                                // Handle backend JSON: Extract error message:
                                String bodyJSON = APIFabricLoggingInterceptor.bodyToString(response);
                                APIFabricLoggingInterceptor.logAPIException(call.request(), bodyJSON);
                                BaseResponse errorResponse = BaseResponse.fromJsonSafe(bodyJSON, BaseResponse.class);
                                handled = handleBackendValidationError(errorResponse);
                            }
                            if (!handled) {
                                // Show unknown error message:
                                showUnknownAPIError();
                            }
                            // Hide progress dialog:
                            showProgress(false);
                            return;
                        }
                        // Handle success response:
                        LoginResponse model = response.body();
                        if (model == null) {
                            showUnknownAPIError();
                            showProgress(false);
                            return;
                        }
                        // An HTTP success can still carry backend errors, or lack an auth token;
                        // both cases stop before a session is opened.
                        if (model.hasErrors()) {
                            handleBackendValidationError(model);
                            showProgress(false);
                            return;
                        }
                        if (TextUtils.isEmpty(model.auth_token)) {
                            showUnknownAPIError();
                            showProgress(false);
                            return;
                        }

                        // Set user session:
                        Session.instance().set(model); // <--- OPEN SESSION!

                        // Notify repositories and managers of the new session:
                        EventsRepository.instance().onSessionChanged(model);
                        CommunityRepository.instance().onSessionChanged(model);
                        DiscoverActivityRepository.instance().onSessionChanged(model, false);
                        PrizesActivityRepository.instance().onSessionChanged(model, false);
                        ChangesManager.instance().onSessionChanged(model);
                        CommunityStatusManager.instance().onSessionChanged(model);

                        CacheHelper.clearCache(hostActivity);

                        // Notify Chat there is a change in session.
                        ChatService.sessionChanged(hostActivity);

                        // Check account status and start home activity:
                        LoginActivity.attemptCheckStatus(hostActivity, new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (hostActivity == null || !Session.instance().exists()) {
                                    return;
                                }

                                // Start home activity (main)
                                Intent intent = BaseActivity.getMainActivityIntent(hostActivity, true, false);
                                hostActivity.startActivity(intent);

                                // Commit autofill save.
                                if (mAutofillHandler != null) {
                                    // Committing here, after a confirmed login, lets the platform
                                    // offer to save the credentials just entered.
                                    mAutofillHandler.commit();
                                }

                                // finishAffinity closes this activity and the others below it in
                                // the task, so Back from the main screen does not return to login.
                                ActivityCompat.finishAffinity(hostActivity);

                                TransitionsHelper.setSlideFromRight(hostActivity);
                            }

                            @Override
                            public void onFailure() {
                                // Hide progress dialog:
                                showProgress(false);
                            }
                        });

                        // Track user login:
                        TrackerManager.instance().onLogin();
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // Hide progress dialog:
                        showProgress(false);

                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                        // Show unknown error message:
                        showUnknownAPIError();
                    }
                });
            }

            @Override
            public void onFailure(Throwable caught) {
                // Hide progress dialog:
                showProgress(false);

                // Show unknown error message:
                showUnknownAPIError();
            }
        });

        return true;
    }

    /**
     * Maps a login error response to messages. The identifier error is set for the email when one
     * was entered, otherwise for the phone, and only for the four listed codes. The password
     * always gets a message: the incorrect-password text for error_auth_102 or incorrect_password,
     * otherwise the unknown-error text with the response's errors. It returns true whenever
     * response, activity and session are all present, so the caller's generic fallback is then
     * skipped.
     */
    private boolean handleBackendValidationError(BaseResponse response) {
        if (response == null) {
            return false;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        LoginSession session = accessor.get(this);
        if (session == null) {
            return false;
        }

        // Reset error information:
        session._error_email = null;
        // Both identifier errors are reset first; the already-exists flags are left as they are.
        session._error_phone = null;

        // Example: an email was entered and the response lists no_user_found. The email gets the
        // invalid-email text, and since the password codes are absent the password gets the
        // unknown-error text carrying the codes.
        if (!TextUtils.isEmpty(session._email)) {
            if (response.hasErrors("error_auth_101")) {
                session._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (response.hasErrors("error_auth_100")) {
                session._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (response.hasErrors("Enter a valid email address.")) {
                session._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (response.hasErrors("no_user_found")) {
                session._error_email = activity.getString(R.string.login_error_invalid_email);
            }
        } else if (!TextUtils.isEmpty(session._phone)) {
            if (response.hasErrors("error_auth_101")) {
                session._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (response.hasErrors("error_auth_100")) {
                session._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (response.hasErrors("Enter a valid email address.")) {
                session._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (response.hasErrors("no_user_found")) {
                session._error_phone = activity.getString(R.string.register_error_invalid_phone);
            }
        }
        if (response.hasErrors("error_auth_102") || response.hasErrors("incorrect_password")) {
            setError(mPasswordTextContainer, mPassword, mPasswordError, getString(R.string.login_error_incorrect_password), mReveal, false, mUI);
        } else {
            setError(mPasswordTextContainer, mPassword, mPasswordError, BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, response.getErrors()), mReveal, false, mUI);
        }

        // Only when an identifier error was found is the session written back and the step request
        // with value 1 posted on the community repository's bus; the next validate then shows the
        // stored error.
        if (!TextUtils.isEmpty(session._error_email) || !TextUtils.isEmpty(session._error_phone)) {
            accessor.set(this, session);
            CommunityRepository.instance().getBus().post(new LoginTabsPagerAdapter.TransitionStepRequest(1));
        }
        return true;
    }

    /**
     * Checks that the entered email or phone belongs to an account before login. Each path needs a
     * network connection, stores the inputs, gets a captcha token and posts a validation request
     * with mode "login". The backend code "user_exists" continues through the handler; any other
     * code stores an error for validate to display. It returns false only with no activity or no
     * network, and true once a request has been started or the handler has run.
     */
    private boolean attemptValidateLogin(DoneHandler<Object> handler) {
        // Checks whether the email/phone is known on the backend;
        // if so, continues with login.

        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // getData always returns a new object, so session is never null here; the email tab leaves
        // _phone null and the phone tab leaves _email null, which picks the branch below.
        LoginSession session = getData();

        // Validate / Check email:
        if (!TextUtils.isEmpty(session._email)) {
            // Check network:
            if (!Connectivity.hasAny(activity)) {
                Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
                return false;
            }

            // Storing the inputs before the captcha keeps the shared session equal to what is
            // about to be checked.
            accessor.set(this, session);

            CaptchaHelper.verify(activity, new DoneHandler<String>() {
                @Override
                public void onDone(String captcha_token) {
                    if (activity == null) {
                        return;
                    }

                    showProgress(true);

                    // Prepare request data:
                    EmailValidationContract data = new EmailValidationContract();
                    data.mode = "login";
                    data.email = session._email;
                    data.captcha_token = captcha_token;

                    mService.validateEmail(data).enqueue(new Callback<EmailValidationResponse>() {
                        @Override
                        public void onResponse(Call<EmailValidationResponse> call, Response<EmailValidationResponse> response) {
                            Activity hostActivity = getActivity();
                            if (hostActivity == null) {
                                return;
                            }
                            if (!response.isSuccessful()) {
                                // Handle error response:
                                boolean handled = LoginActivity.handleAPIErrors(hostActivity, response.code(), false);
                                if (!handled) {
                                    // Handle backend JSON: Extract error message:
                                    String bodyJSON = APIFabricLoggingInterceptor.bodyToString(response);
                                    APIFabricLoggingInterceptor.logAPIException(call.request(), bodyJSON);
                                    BaseResponse errorResponse = BaseResponse.fromJsonSafe(bodyJSON, BaseResponse.class);
                                    handled = handleBackendEmailValidationError(errorResponse);
                                }
                                if (!handled) {
                                    // Show unknown error message:
                                    showUnknownAPIError();
                                }
                                // Hide progress dialog:
                                showProgress(false);
                                return;
                            }
                            // Handle success response:
                            EmailValidationResponse model = response.body();
                            if (model == null) {
                                showUnknownAPIError();
                                showProgress(false);
                                return;
                            }
                            // Every code other than user_exists clears all four error fields and
                            // sets one message: a valid but unknown address gets the
                            // not-registered text with the flag that turns on the register link,
                            // not_deliverable gets the invalid-email text, and anything else gets
                            // the unknown-error text with the code. validate(false) then shows
                            // that message at once and clears it from the session.
                            if (!model.isCode("user_exists")) {
                                LoginSession holder = accessor.get(Login01EmailFragment.this);
                                if (holder != null) {
                                    holder._error_phone = null;
                                    holder._error_email = null;
                                    holder._error_phone_already_exists = false;
                                    holder._error_email_already_exists = false;

                                    if (model.isValid()) {
                                        // Unknown email.
                                        holder._error_email = getString(R.string.login_error_email_not_exists);
                                        holder._error_email_already_exists = true; // Allows to register new account from Login Activity.
                                    } else if (model.isCode("not_deliverable")) {
                                        // Invalid email.
                                        holder._error_email = getString(R.string.validation_invalid_email);
                                    } else {
                                        // Unknown error.
                                        holder._error_email = BaseActivity.getStringWithCode(hostActivity, R.string.error_api_unknown, model.code);
                                    }
                                }
                                validate(false);
                                showProgress(false);
                                return;
                            }

                            // Continue:
                            if (handler != null) {
                                // Progress stays on while the handler continues into attemptLogin,
                                // which turns it on again after its own captcha.
                                handler.onDone(null);
                            }
                        }

                        @Override
                        public void onFailure(Call<EmailValidationResponse> call, Throwable t) {
                            // Hide progress dialog:
                            showProgress(false);

                            APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                            // Show unknown error message:
                            showUnknownAPIError();
                        }
                    });
                }

                @Override
                public void onFailure(Throwable caught) {

                }
            });
        }

        // Validate / Check phone:
        else if (!TextUtils.isEmpty(session._phone)) {
            // The phone path repeats the email path, sending the country code and national number
            // parsed by getData instead of the raw text.
            if (!Connectivity.hasAny(activity)) {
                Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
                return false;
            }

            accessor.set(this, session);

            CaptchaHelper.verify(activity, new DoneHandler<String>() {
                @Override
                public void onDone(String captcha_token) {
                    if (activity == null) {
                        return;
                    }

                    showProgress(true);

                    // Prepare request data:
                    PhoneValidationContract data = new PhoneValidationContract();
                    data.mode = "login";
                    data.phone_country_code = session._phone_extension;
                    data.phone_number = session._phone_national_number;
                    data.captcha_token = captcha_token;

                    mService.validatePhone(data).enqueue(new Callback<PhoneValidationResponse>() {
                        @Override
                        public void onResponse(Call<PhoneValidationResponse> call, Response<PhoneValidationResponse> response) {
                            Activity hostActivity = getActivity();
                            if (hostActivity == null) {
                                return;
                            }
                            if (!response.isSuccessful()) {
                                // Handle error response:
                                boolean handled = LoginActivity.handleAPIErrors(hostActivity, response.code(), false);
                                if (!handled) {
                                    // Handle backend JSON: Extract error message:
                                    String bodyJSON = APIFabricLoggingInterceptor.bodyToString(response);
                                    APIFabricLoggingInterceptor.logAPIException(call.request(), bodyJSON);
                                    BaseResponse errorResponse = BaseResponse.fromJsonSafe(bodyJSON, BaseResponse.class);
                                    // The shared mapper sets phone errors here because the session
                                    // holds a non-empty phone and an empty email.
                                    handled = handleBackendEmailValidationError(errorResponse);
                                }
                                if (!handled) {
                                    // Show unknown error message:
                                    showUnknownAPIError();
                                }
                                // Hide progress dialog:
                                showProgress(false);
                                return;
                            }
                            // Handle success response:
                            PhoneValidationResponse model = response.body();
                            if (model == null) {
                                showUnknownAPIError();
                                showProgress(false);
                                return;
                            }
                            // Any code other than user_exists clears the errors and sets a phone
                            // message with the same three-way choice as the email path, then shows
                            // it through validate(false).
                            if (!model.isCode("user_exists")) {
                                LoginSession holder = accessor.get(Login01EmailFragment.this);
                                if (holder != null) {
                                    holder._error_phone = null;
                                    holder._error_email = null;
                                    holder._error_phone_already_exists = false;
                                    holder._error_email_already_exists = false;

                                    if (model.isValid()) {
                                        // Unknown phone.
                                        holder._error_phone = getString(R.string.login_error_phone_not_exists);
                                        holder._error_phone_already_exists = true; // Allows to register new account from Login Activity.
                                    } else if (model.isCode("not_deliverable")) {
                                        // Invalid phone.
                                        holder._error_phone = getString(R.string.validation_invalid_email);
                                    } else {
                                        // Unknown error.
                                        holder._error_phone = BaseActivity.getStringWithCode(hostActivity, R.string.error_api_unknown, model.code);
                                    }
                                }

                                validate(false);

                                showProgress(false);

                                return;
                            }

                            // Continue:
                            if (handler != null) {
                                handler.onDone(null);
                            }
                        }

                        @Override
                        public void onFailure(Call<PhoneValidationResponse> call, Throwable t) {
                            // Hide progress dialog:
                            showProgress(false);

                            APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                            // Show unknown error message:
                            showUnknownAPIError();
                        }
                    });
                }

                @Override
                public void onFailure(Throwable caught) {

                }
            });
        } else {
            // With neither identifier present, no backend check is made and the handler runs
            // straight away.
            accessor.set(this, session);
            if (handler != null) {
                handler.onDone(null);
            }
        }
        return true;
    }

    /**
     * Maps an error body from an email or phone check. Unlike the login mapper, it also looks at
     * field errors, resets the already-exists flags, tests email and phone separately, and leaves
     * the password alone. It returns true only when an identifier error was found; the message is
     * then shown at once through validate(false), and otherwise the caller falls back to a generic
     * error.
     */
    private boolean handleBackendEmailValidationError(BaseResponse response) {
        if (response == null) {
            return false;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        LoginSession session = accessor.get(this);
        if (session == null) {
            return false;
        }

        // Reset error information:
        session._error_email = null;
        session._error_phone = null;
        session._error_phone_already_exists = false;
        session._error_email_already_exists = false;

        if (!TextUtils.isEmpty(session._email)) {
            if (response.hasErrors("error_auth_101") || response.hasFieldError("error_auth_101")) {
                session._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (response.hasErrors("error_auth_100") || response.hasFieldError("error_auth_100")) {
                session._error_email = activity.getString(R.string.login_error_invalid_email);
            } else if (response.hasErrors("Enter a valid email address.") || response.hasFieldError("Enter a valid email address.")) {
                session._error_email = activity.getString(R.string.login_error_invalid_email);
            }
        }

        if (!TextUtils.isEmpty(session._phone)) {
            if (response.hasErrors("error_auth_101") || response.hasFieldError("error_auth_101")) {
                session._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (response.hasErrors("error_auth_100") || response.hasFieldError("error_auth_100")) {
                session._error_phone = activity.getString(R.string.register_error_invalid_phone);
            } else if (response.hasErrors("Enter a valid email address.") || response.hasFieldError("Enter a valid email address.")) {
                session._error_phone = activity.getString(R.string.register_error_invalid_phone);
            }
        }

        if (!TextUtils.isEmpty(session._error_email) || !TextUtils.isEmpty(session._error_phone)) {
            accessor.set(this, session);
            validate(false);

            return true;
        }

        return false;
    }

    //endregion

    //region [Remind Password]

    private void attemptRemind() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Check network:
        if (!Connectivity.hasAny(activity)) {
            Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // Validate:
        if (!validateForRemindPassword(false)) {
            return;
        }

        // Send request:

        // Obtain captcha token:
        CaptchaHelper.verify(activity, new DoneHandler<String>() {
            @Override
            public void onDone(String captcha_token) {
                // Prepare request data:
                ResetPasswordContract data = new ResetPasswordContract();
                data.captcha_token = captcha_token;
                data.language = AppLanguage.getTwoLetter();
                // The inputs are read again after the captcha, so the reset uses the fields as
                // they are at that moment.
                LoginSession session = getData();
                if (session == null) {
                    return;
                }
                data.email = session._email;
                data.phone_country_code = session._phone_extension;
                data.phone_number = session._phone_national_number;

                // A phone number that could not be parsed leaves the national number null, so with
                // no email this returns before showing progress or sending anything.
                if (TextUtils.isEmpty(data.email) && TextUtils.isEmpty(data.phone_number)) {
                    return;
                }

                showProgress(true);

                mService.resetPassword(data).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        Activity hostActivity = getActivity();
                        if (hostActivity == null) {
                            return;
                        }
                        // Handle error response:
                        if (!response.isSuccessful()) {
                            // Hide progress dialog:
                            showProgress(false);

                            APIFabricLoggingInterceptor.logAPIException(call.request(), response);

                            // Show unknown error message:
                            showUnknownAPIError();

                            return;
                        }
                        LoginResponse model = response.body();
                        // Success requires a body whose status is exactly 1; anything else shows
                        // the generic error.
                        if (model == null || model.status.intValue() != 1) {
                            // Hide progress dialog:
                            showProgress(false);

                            // Show unknown error message:
                            showUnknownAPIError();

                            return;
                        }

                        // Hide progress dialog:
                        showProgress(false);

                        // Show success message:
                        if (!TextUtils.isEmpty(data.email)) {
                            Toast.makeText(hostActivity, hostActivity.getString(R.string.authentication_change_password_old_reset_email_success, data.email), Toast.LENGTH_LONG).show();
                        } else if (!TextUtils.isEmpty(data.phone_number)) {
                            // Example: extension "+1" and national number "2125550100" are joined
                            // without a space, so the toast shows "+12125550100".
                            Toast.makeText(hostActivity, hostActivity.getString(R.string.authentication_change_password_old_reset_phone_success, data.phone_country_code + data.phone_number), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // Hide progress dialog:
                        showProgress(false);

                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                        // Show unknown error message:
                        showUnknownAPIError();
                    }
                });
            }

            @Override
            public void onFailure(Throwable caught) {

            }
        });
    }

    //endregion

    //region [Tab Methods]

    /** Set visible tab. */
    private void setTab(int id) {
        ViewHelper.setVisibleOrInvisible(mEmailTabUnderline, id == R.id.tab_email);
        ViewHelper.setTextColorInt(mEmailTabText, id == R.id.tab_email ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());

        ViewHelper.setVisibleOrInvisible(mPhoneTabUnderline, id == R.id.tab_phone);
        ViewHelper.setTextColorInt(mPhoneTabText, id == R.id.tab_phone ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());

        ViewHelper.setVisible(mEmailContainer, id == R.id.tab_email);
        ViewHelper.setVisible(mPhoneContainer, id == R.id.tab_phone);
    }

    /** Returns visible tab. */
    private int getTab() {
        if (ViewHelper.anyVisible(mEmailContainer)) {
            return R.id.tab_email;
        }
        return R.id.tab_phone;
    }

    //endregion

    //region [Inputs]

    /** Set given data. */
    public void setData(LoginSession data, boolean live, Bundle savedInstanceState) {
        String email = data != null ? data._email : null;
        String phone = data != null ? data._phone : null;
        String password = data != null ? data._password : null;

        // Populate email/phone/password, set mode (tab):
        email = TextUtils.isEmpty(email) ? "" : email;
        phone = TextUtils.isEmpty(phone) ? "" : phone;
        password = TextUtils.isEmpty(password) ? "" : password;

        mEmail.setText(email);
        mPassword.setText(password);

        // Setting an invalid phone number may throw a NullPointerException.
        if (!TextUtils.isEmpty(phone)) {
            try {
                mPhone.setInternationalPhoneNumber(phone);
            } catch (NullPointerException e) {
                // Ignore error.
            }
        }

        // R.id.empty marks that no usable saved tab exists, both for a missing bundle and for a
        // missing key.
        int tabIfPreserved = savedInstanceState == null ? R.id.empty : savedInstanceState.getInt("com.bravelin.extra.TAB", R.id.empty);

        int tab = R.id.tab_email; // Default.
        if (tabIfPreserved != R.id.empty) {
            // && binds tighter than ||, so this reads as (phone tab saved and no phone) or (email
            // tab saved and no email). Example: email tab saved, email empty, phone present: the
            // saved tab is dropped and the phone tab is used.
            if (tabIfPreserved == R.id.tab_phone && TextUtils.isEmpty(phone)
                    || tabIfPreserved == R.id.tab_email && TextUtils.isEmpty(email)) {
                tabIfPreserved = R.id.empty;
            }
        }
        if (tabIfPreserved == R.id.empty) {
            // With no saved tab a stored phone wins, so when both email and phone are present the
            // phone tab opens.
            tab = !TextUtils.isEmpty(phone) ? R.id.tab_phone : tab;
        } else {
            tab = tabIfPreserved; // Continue from preserved mode.
        }
        setTab(tab);
    }

    //endregion

    //region [Outputs]

    /** Returns email/phone/password input data. */
    private LoginSession getData() {
        // Builds a new session from the views on every call. Only the visible tab's identifier is
        // filled and the other identifier fields are null; when neither container is visible only
        // the password is set. Email and phone are trimmed, the password is taken as typed.
        LoginSession data = new LoginSession();

        if (ViewHelper.anyVisible(mEmailContainer)) {
            data._email = mEmail == null || mEmail.getText() == null ? null : mEmail.getText().toString().trim();
            data._phone = null;
            data._phone_extension = null;
            data._phone_national_number = null;
        } else if (ViewHelper.anyVisible(mPhoneContainer)) {
            data._email = null;
            data._phone = mPhone == null || mPhone.getText() == null ? null : mPhone.getText().toString().trim();
            // The parsed number is split into "+" plus the country code and the national number as
            // digits. Example: "+1 212 555 0100" gives "+1" and "2125550100". A parse failure
            // leaves both parts null while _phone keeps the raw text.
            if (!TextUtils.isEmpty(data._phone)) {
                try {
                    String initialRegionCode = PhoneNumberUtilProvider.instance().getRegionCodeForCountryCode(mPhone.getInitialCountryCode());
                    Phonenumber.PhoneNumber numberProto = PhoneNumberUtilProvider.instance().parse(data._phone, initialRegionCode);

                    data._phone_extension = "+" + numberProto.getCountryCode();
                    data._phone_national_number = "" + numberProto.getNationalNumber();
                } catch (Throwable e) {
                    // Ignore error.
                }
            }
        }

        data._password = mPassword == null || mPassword.getText() == null ? null : mPassword.getText().toString();

        return data;
    }

    //endregion

    //region [Helpers]

    private void clearFocus() {
        // Focus moves to the focus view before the keyboard is hidden, so no input stays focused.
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    //endregion

    @Override
    public boolean isFooterVisible() {
        // Always reports the footer as visible for this step.
        return true;
    }

    /**
     * Thin wrapper over the platform autofill manager, which exists from API 26 (O). Each method
     * looks up the manager again and does nothing below that level, without an activity, or when
     * the service is missing.
     */
    public static class AutofillHandler {

        private final Activity activity;

        private AutofillManager.AutofillCallback mAutofillCallback;

        public AutofillHandler(Activity activity, SuccessHandler handler) {
            this.activity = activity;

            // The callback is created only from API 26; onResume and onPause use the same version
            // check, so they never register a callback that was not created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mAutofillCallback = new AutofillManager.AutofillCallback() {
                    @Override
                    public void onAutofillEvent(View view, int event) {
                        super.onAutofillEvent(view, event);
                    }
                };
            }
        }

        public void onResume() {
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AutofillManager autofillManager = activity.getSystemService(AutofillManager.class);
                if (autofillManager != null) {
                    autofillManager.registerCallback(mAutofillCallback);
                }
            }
        }

        public void onPause() {
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AutofillManager autofillManager = activity.getSystemService(AutofillManager.class);
                if (autofillManager != null) {
                    autofillManager.unregisterCallback(mAutofillCallback);
                }
            }
        }

        public void commit() {
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AutofillManager autofillManager = activity.getSystemService(AutofillManager.class);
                if (autofillManager != null) {
                    // Marks the current autofill context as finished, which lets the platform
                    // offer to save the values that were entered.
                    autofillManager.commit();
                }
            }
        }
    }
}
