/*
 * Lets a signed-in user edit profile fields (first and last name, birth date, city and country,
 * gender), checks them locally and sends them to the service. onCreateView binds the views, builds
 * the service client with the session token, wires the city autocomplete and keyboard listener,
 * and ends with setUI. onViewCreated then fills the form from the session with setData and runs
 * validate. Clicks go through onClick, and the ok button leads to attemptSubmit, which posts the
 * values and, on success, stores them back in the session and closes the host activity. setUI must
 * run before setData because toggleGender and setError do nothing while mUI is null.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.BaseStatusResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.view.activity.PageProfileActivity;
import com.bravelin.view.activity.PrivacyActivity;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the form, as the APIActivity target for progress and error
 * reporting, and as the date picker's result listener.
 */
public class PageProfileFragment extends BaseFragment implements View.OnClickListener, APIActivity, DatePickerDialog.OnDateSetListener {

    /**
     * Returns a new fragment with no arguments; all form state is loaded later from the session in
     * onViewCreated.
     */
    public static PageProfileFragment instance(Bundle args) {
        return new PageProfileFragment();
    }

    /**
     * Attached in onResume and detached in onPause, so keyboard events reach it only while the
     * fragment is resumed.
     */
    private KeyboardLayoutListener mKeyboardListener;

    private View mRoot;
    private ImageView mBackgroundGradient;
    private TextView mTitle;

    private ProgressButtonWidget mProgressButton;

    /**
     * Given focus after a city is picked, which moves focus off the city field and so runs that
     * field's focus-change listener.
     */
    private View mFocusThief;
    private EditText mFirstNameText;
    private View mFirstNameTextContainer;
    private View mFirstNameContainer;
    private ImageView mFirstNameErrorIcon;
    private TextView mFirstNameErrorText;
    private EditText mLastNameText;
    private View mLastNameTextContainer;
    private View mLastNameContainer;
    private ImageView mLastNameErrorIcon;
    private TextView mLastNameErrorText;

    private TextView mGenderMale, mGenderOther, mGenderFemale;
    private TextView mGenderErrorText;
    /**
     * Holds one of the RegisterSession.Genders values; updateGender recomputes it from the tags on
     * the three gender buttons, and attemptSubmit sends it.
     */
    private int mGender;
    private TextView mBirthdateText;
    private View mBirthDateTextContainer;
    private View mBirthdateContainer;
    private ImageView mBirthdateErrorIcon;
    private TextView mBirthdateErrorText;

    private View mCountryContainer;
    private View mCountryTextContainer;
    private TextView mCountryText;
    private ImageView mCountryErrorIcon;
    private TextView mCountryErrorText;
    private View mCityContainer;
    private View mCityTextContainer;
    private AutoCompleteTextView mCityText;
    private ImageView mCityErrorIcon;
    private TextView mCityErrorText;

    private AppicGeocoderAutocompleteCity mCityAutocomplete;

    private TextView mInfoText;

    /**
     * Profile loaded from the session in setData; attemptSubmit edits it in place, and it is
     * stored back into the session only after a successful response.
     */
    private LoginResponse mData;
    /**
     * Built in onCreateView with the current session token; attemptSubmit uses it for the profile
     * request.
     */
    private AppicClient mService;
    /**
     * Current theme, null until setUI runs with a context; toggleGender and setError return early
     * while it is null.
     */
    private UITheme mUI;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the early returns so a view is handed back even when the form is left
        // unbound.
        View root = inflater.inflate(R.layout.fragment_page_profile, container, false);

        Activity activity = getActivity();
        if (activity == null)
            return root;

        // With no session the host activity is closed and the form views stay unbound.
        if (!Session.instance().exists()) {
            activity.finish();
            return root;
        }

        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        mRoot = root.findViewById(R.id.root);
        mBackgroundGradient = root.findViewById(R.id.bg2);
        mTitle = root.findViewById(R.id.title);

        mFocusThief = root.findViewById(R.id.focus_thief);

        mFirstNameContainer = root.findViewById(R.id.first_name_container);
        mFirstNameTextContainer = root.findViewById(R.id.first_name_text_container);
        mFirstNameText = root.findViewById(R.id.first_name);
        mFirstNameErrorIcon = root.findViewById(R.id.first_name_error_icon);
        mFirstNameErrorText = root.findViewById(R.id.first_name_error_text);

        mLastNameContainer = root.findViewById(R.id.last_name_container);
        mLastNameTextContainer = root.findViewById(R.id.last_name_text_container);
        mLastNameText = root.findViewById(R.id.last_name);
        mLastNameErrorIcon = root.findViewById(R.id.last_name_error_icon);
        mLastNameErrorText = root.findViewById(R.id.last_name_error_text);

        mBirthdateContainer = root.findViewById(R.id.birthdate_container);
        mBirthDateTextContainer = root.findViewById(R.id.birthdate_text_container);
        mBirthdateText = root.findViewById(R.id.birthdate);
        mBirthdateErrorIcon = root.findViewById(R.id.birthdate_error_icon);
        mBirthdateErrorText = root.findViewById(R.id.birthdate_error_text);

        mCityContainer = root.findViewById(R.id.city_container);
        mCityTextContainer = root.findViewById(R.id.city_text_container);
        mCityText = root.findViewById(R.id.city);
        mCityErrorIcon = root.findViewById(R.id.city_error_icon);
        mCityErrorText = root.findViewById(R.id.city_error_text);
        // When the city field loses focus and the autocomplete reports its text as changed by
        // hand, the text is cleared, and validate will then flag the city as required.
        mCityText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (mCityAutocomplete != null && mCityAutocomplete.isTextChangedByHand()) {
                    mCityText.setText("");
                }
            }
        });

        mCityAutocomplete = new AppicGeocoderAutocompleteCity(activity);
        // A null prediction clears both city and country text, so validate marks both fields as
        // missing; a real entry updates the stored location and both fields through
        // setDataLocation.
        mCityAutocomplete.setPredictionHandler(new DoneHandler<AutocompleteCityEntry>() {
            @Override
            public void onDone(AutocompleteCityEntry result) {
                if (result == null) {
                    ViewHelper.set(mCityText, "");
                    ViewHelper.set(mCountryText, "");
                    return;
                }

                // Focus is moved first so the city field's focus listener runs before the picked
                // values are written.
                mFocusThief.requestFocus();
                setDataLocation(result.city, result.country, result.lon, result.lat);
            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
        // Binds the autocomplete to the city field, which then supplies its predictions to the
        // handler above.
        mCityAutocomplete.connect(mCityText);

        mCountryContainer = root.findViewById(R.id.country_container);
        mCountryTextContainer = root.findViewById(R.id.country_text_container);
        mCountryText = root.findViewById(R.id.country);
        mCountryErrorIcon = root.findViewById(R.id.country_error_icon);
        mCountryErrorText = root.findViewById(R.id.country_error_text);

        mGenderFemale = root.findViewById(R.id.gender_female_text);
        mGenderMale = root.findViewById(R.id.gender_male_text);
        mGenderOther = root.findViewById(R.id.gender_other_text);
        mGenderErrorText = root.findViewById(R.id.gender_error_text);

        mInfoText = root.findViewById(R.id.info);

        // The ok button is not in this list; it is handed to ProgressButtonWidget together with
        // this fragment, and onClick handles its R.id.ok case.
        ViewHelper.setClickListener(this,
                mBirthdateText,
                mCountryContainer,
                mGenderFemale,
                mGenderMale,
                mGenderOther);

        mProgressButton = new ProgressButtonWidget(root.findViewById(R.id.ok), this);

        // Hides the progress button while the soft keyboard is up and shows it again when the
        // keyboard closes.
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean show) {
                if (activity == null)
                    return;

                if (mProgressButton == null)
                    return;

                // Acts only when a change is needed. For example, keyboard shown (show true) with
                // the button visible gives true != true, which is false, so it goes on and hides
                // the button; if the button is already hidden, false != true returns early.
                if (ViewHelper.anyVisible(mProgressButton.getRoot()) != show)
                    return;

                ViewHelper.setVisible(mProgressButton.getRoot(), !show);
            }
        };

        // Called last so every view it themes has been bound.
        setUI();

        return root;
    }

    /**
     * Turns the clickable phrase inside the info text into a span in the theme's primary color
     * that opens PrivacyActivity; setUI calls it again when the theme changes so the link color
     * follows.
     */
    private void setInfoText() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        ViewHelper.setTextOccurrences(mInfoText, new SpanClickable(view -> {
                if (activity == null)
                    return;
                PrivacyActivity.startActivity(activity);
            }, mUI.getPrimaryColor(), true),
                    activity.getString(R.string.edit_profile_info_text_clickable));
    }

    /**
     * Builds the default theme for the current dark-mode state and repaints only when no theme was
     * set yet or the dark flag changed. For example, the first call has mUI null and repaints, a
     * later onResume in the same mode skips, and switching to dark mode repaints. mUI is replaced
     * in every case.
     */
    private void setUI() {
        Context context = getContext();
        if (context == null)
            return;

        UITheme wanted = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        boolean invalidate = mUI == null || mUI.isDark() != wanted.isDark();
        mUI = wanted;
        if (invalidate) {
            UITheme ui = wanted;

            ViewHelper.setBackgroundColorInt(mRoot, ui.getBackgroundColor());
            ViewHelper.setTextColorInt(mTitle, ui.getBackgroundTextColor());
            ViewHelper.setOrHide(mBackgroundGradient, mUI.isDark() ?
                    R.drawable.bg_gradient_vertical_transparent_black_center_0 : R.drawable.bg_gradient_vertical_transparent_white_center_0);

            ViewHelper.setBackgroundResource(mFirstNameText, ui.isDark() ?
                    R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mFirstNameText, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mFirstNameErrorText, ui.getPrimaryColor());
            ViewHelper.setTintInt(mFirstNameErrorIcon, ui.getPrimaryColor());

            ViewHelper.setBackgroundResource(mLastNameText, ui.isDark() ?
                    R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mLastNameText, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mLastNameErrorText, ui.getPrimaryColor());
            ViewHelper.setTintInt(mLastNameErrorIcon, ui.getPrimaryColor());

            ViewHelper.setBackgroundResource(mBirthdateText, ui.isDark() ?
                    R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mBirthdateText, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mBirthdateErrorText, ui.getPrimaryColor());
            ViewHelper.setTintInt(mBirthdateErrorIcon, ui.getPrimaryColor());

            ViewHelper.setBackgroundResource(mCityText, ui.isDark() ?
                    R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mCityText, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mCityErrorText, ui.getPrimaryColor());
            ViewHelper.setTintInt(mCityErrorIcon, ui.getPrimaryColor());

            ViewHelper.setBackgroundResource(mCountryText, ui.isDark() ?
                    R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mCountryText, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mCountryErrorText, ui.getPrimaryColor());
            ViewHelper.setTintInt(mCountryErrorIcon, ui.getPrimaryColor());

            ViewHelper.setTextColorInt(mGenderErrorText, ui.getPrimaryColor());

            ViewHelper.setTextColorInt(mInfoText, mUI.getBackgroundTextColor());
            setInfoText();

            // Null checks keep this safe when setUI runs from onResume after onCreateView returned
            // early.
            if (mProgressButton != null) {
                mProgressButton.setBackgroundResource(mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp);
            }

            if (mCityAutocomplete != null) {
                mCityAutocomplete.setUI(ui);
            }
        }
    }

    /**
     * Applies the theme again in case dark mode changed while the fragment was paused, then starts
     * listening for keyboard changes.
     */
    @Override
    public void onResume() {
        super.onResume();

        setUI();

        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
    }

    @Override
    public void onPause() {
        // Detached before super.onPause so no keyboard callback reaches a paused fragment.
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }

        super.onPause();
    }

    /**
     * Runs after onCreateView, so mUI is already set; validate right after setData marks empty
     * fields as soon as the form appears.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setData();
        validate();
    }

    /**
     * Fills the form from the session profile. A gender that is neither female nor male selects
     * the Other button, and updateGender then derives mGender from the button tags.
     */
    private void setData() {
        mData = Session.instance().get();
        if (mData == null)
            return;

        ViewHelper.set(mFirstNameText, mData.first_name);
        ViewHelper.set(mLastNameText, mData.last_name);
        setDataBirthdate(mData.getBirthDateCalendar());
        setDataLocation(mData.city, mData.country, mData.getLon(),  mData.getLat());
        toggleGender(mGenderFemale, mData.gender == RegisterSession.Genders.GenderFemale);
        toggleGender(mGenderMale, mData.gender == RegisterSession.Genders.GenderMale);
        toggleGender(mGenderOther, mData.gender != RegisterSession.Genders.GenderFemale && mData.gender != RegisterSession.Genders.GenderMale);
        updateGender();
    }

    /**
     * Location chosen by setDataLocation, from either the session or an autocomplete pick, and
     * copied into the profile on submit.
     */
    private Double mLon, mLat;
    private String mCountryCode;
    private String mCity;

    /**
     * Shows the date in BaseApplication.PlaneDateFormat; getBirthdate parses the text back with
     * the same format.
     */
    private void setDataBirthdate(Calendar birthdate) {
        ViewHelper.set(mBirthdateText, birthdate, BaseApplication.PlaneDateFormat, "");
    }

    /**
     * Stores the raw location for submit but shows a translated country name, so the country text
     * differs from the code that is sent.
     */
    private void setDataLocation(String city, String countryCode, Double lon, Double lat) {
        mCity = city;
        mCountryCode = countryCode;
        mLon = lon;
        mLat = lat;

        String country = AutocompleteCityEntry.getCountryTranslation(countryCode);

        // Text is written only when it differs, which avoids firing text-change handling on the
        // autocomplete field for an unchanged value.
        if (!TextUtils.equals(ViewHelper.getText(mCityText), city))
            ViewHelper.set(mCityText, city);

        if (!TextUtils.equals(ViewHelper.getText(mCountryText), country))
            ViewHelper.set(mCountryText, country);
    }

    /**
     * Paints the button as selected or unselected and stores the state as a boolean tag; that tag,
     * not the look, is what updateGender reads.
     */
    private void toggleGender(TextView bt, boolean checked) {
        if (mUI == null) return;

        ViewHelper.setBackgroundResource(bt, checked ? (mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp) : (mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp));
        ViewHelper.setTextColorInt(bt, checked ? mUI.getPrimaryTextColor() : mUI.getBackgroundTextColor());
        ViewHelper.setTag(checked, bt);
    }

    /**
     * Female is checked first, then male, and anything else gives Other. For example, after
     * tapping Male the female tag is false and the male tag is true, so mGender becomes
     * GenderMale.
     */
    private void updateGender() {
        mGender = ViewHelper.getTagBoolean(mGenderFemale, true) ? RegisterSession.Genders.GenderFemale :
                (ViewHelper.getTagBoolean(mGenderMale, true) ? RegisterSession.Genders.GenderMale : RegisterSession.Genders.GenderOther);
    }

    /**
     * Checks the known error codes in order and shows only the first match. Every message,
     * including the fallback that appends all server errors to the unknown-error text, appears
     * under the first name field, which then takes focus.
     */
    private void showValidationAPIError(BaseStatusResponse response) {

        if (response.hasErrors("error_validation_202") || response.hasFieldError("error_validation_202")) {
            String message = getString(R.string.register_error_invalid_email);
            setError(mFirstNameContainer, mFirstNameText, mFirstNameErrorText, message, mFirstNameErrorIcon);
            if (mFirstNameText != null)
                mFirstNameText.requestFocus();
            return;
        }

        if (response.hasErrors("error_validation_203") || response.hasFieldError("error_validation_203")) {
            String message = getString(R.string.error_email_exists);
            setError(mFirstNameContainer, mFirstNameText, mFirstNameErrorText, message, mFirstNameErrorIcon);
            if (mFirstNameText != null)
                mFirstNameText.requestFocus();
            return;
        }

        if (response.hasErrors("captcha_invalid")) {
            String message = getString(R.string.error_captcha_unrecognized);
            setError(mFirstNameContainer, mFirstNameText, mFirstNameErrorText, message, mFirstNameErrorIcon);
            if (mFirstNameText != null)
                mFirstNameText.requestFocus();
            return;
        }

        String message = getString(R.string.error_api_unknown) + " (" + response.getAllErrors() + ")";
        setError(mFirstNameContainer, mFirstNameText, mFirstNameErrorText, message, mFirstNameErrorIcon);
        if (mFirstNameText != null)
            mFirstNameText.requestFocus();
    }

    /**
     * Returns true when at least one field fails, and attemptSubmit stops on true. It clears all
     * errors first, then checks the fields in screen order, and only the first failing field takes
     * focus because toFocus is set only while it is null.
     */
    private boolean validate() {
        View toFocus = null;
        boolean hasError = false;

        setError(mFirstNameContainer, mFirstNameText, mFirstNameErrorText, null, mFirstNameErrorIcon);
        setError(mLastNameContainer, mLastNameText, mLastNameErrorText, null, mLastNameErrorIcon);
        setError(mBirthdateContainer, mBirthdateText, mBirthdateErrorText, null, mBirthdateErrorIcon);
        setError(mCityContainer, mCityText, mCityErrorText, null, mCityErrorIcon);
        setError(mCountryContainer, mCountryText, mCountryErrorText, null, mCountryErrorIcon);
        setError(null, null, mGenderErrorText, null, null);

        if (TextUtils.isEmpty(ViewHelper.getText(mFirstNameText))) {
            setError(mFirstNameContainer, mFirstNameText, mFirstNameErrorText, getString(R.string.validation_field_required), mFirstNameErrorIcon);
            if (toFocus == null)
                toFocus = mFirstNameText;
            hasError = true;
        }

        if (TextUtils.isEmpty(ViewHelper.getText(mLastNameText))) {
            setError(mLastNameContainer, mLastNameText, mLastNameErrorText, getString(R.string.validation_field_required), mLastNameErrorIcon);
            if (toFocus == null)
                toFocus = mLastNameText;
            hasError = true;
        }

        if (TextUtils.isEmpty(ViewHelper.getText(mBirthdateText))) {
            setError(mBirthdateContainer, mBirthdateText, mBirthdateErrorText, getString(R.string.validation_field_required), mBirthdateErrorIcon);
            if (toFocus == null)
                toFocus = mBirthdateText;
            hasError = true;
        } else {
            // Non-empty text that does not parse is reported as required, and a parsed date later
            // than the current moment gets the future-date message.
            Calendar birthdate = getBirthdate();
            if (birthdate == null) {
                setError(mBirthdateContainer, mBirthdateText, mBirthdateErrorText, getString(R.string.validation_field_required), mBirthdateErrorIcon);
                if (toFocus == null)
                    toFocus = mBirthdateText;
                hasError = true;
            } else if (birthdate.getTime().after(Calendar.getInstance().getTime())) {
                setError(mBirthdateContainer, mBirthdateText, mBirthdateErrorText, getString(R.string.validation_date_future), mBirthdateErrorIcon);
                if (toFocus == null)
                    toFocus = mBirthdateText;
                hasError = true;
            }
        }

        if (TextUtils.isEmpty(ViewHelper.getText(mCityText))) {
            setError(mCityContainer, mCityText, mCityErrorText, getString(R.string.validation_field_required), mCityErrorIcon);
            if (toFocus == null)
                toFocus = mCityText;
            hasError = true;
        }

        if (TextUtils.isEmpty(ViewHelper.getText(mCountryText))) {
            setError(mCountryContainer, mCountryText, mCountryErrorText, getString(R.string.validation_field_required), mCountryErrorIcon);
            if (toFocus == null)
                toFocus = mCountryText;
            hasError = true;
        }

        // No button selected leaves mGender outside the accepted values, and the error shows on
        // the gender row only, which has no container, text or icon.
        if (mGender != LoginResponse.GenderMale && mGender != LoginResponse.GenderFemale && mGender != LoginResponse.GenderOther) {
            setError(null, null, mGenderErrorText, getString(R.string.validation_field_required), null);
            if (toFocus == null)
                toFocus = mGenderErrorText;
            hasError = true;
        }

        if (toFocus != null) {
            toFocus.requestFocus();
        }

        return hasError;
    }

    /**
     * A null error hides the message and icon and restores normal text and hint colors; a message
     * shows them and switches to the primary colors. Whether an error is shown is decided by what
     * setOrHide returns for the message.
     */
    public void setError(View container, TextView text, TextView errorText, String error, ImageView errorImage) {
        if (mUI == null)
            return;

        boolean hasError = ViewHelper.setOrHide(errorText, error);
        ViewHelper.setVisible(errorImage, hasError);
        ViewHelper.setErrorState(container, hasError);
        ViewHelper.setTextColorInt(text, hasError ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());
        ViewHelper.setHintColorInt(text, hasError ? mUI.getPrimaryColorDesaturated() : mUI.getBackgroundTextColorOpaque());
    }

    /**
     * Switches the ok button between its normal and in-progress states around the request.
     */
    @Override
    public void showProgress(boolean show) {
        if (mProgressButton != null)
            mProgressButton.toggleProgress(show);
    }

    @Override
    public void setProgressText(int resourceID) {
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String text) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resourceID) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, resourceID, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both string resources are resolved and passed to the string overload below.
     */
    @Override
    public void showAPIError(int errorMsgId, int actionResultMsgId) {
        showAPIError(getString(errorMsgId), getString(actionResultMsgId));
    }

    @Override
    public void showAPIError(String errorMsg, String actionResultMsg) {
        // Joins the two parts with a space into one toast. For example, "Error." and "Try again."
        // become "Error. Try again.".
        showAPIError(Tools.join(" ", new String[]{errorMsg, actionResultMsg}));
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after the fragment is detached are ignored.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        switch (v.getId()) {
            case R.id.birthdate: {
                // The picker opens at the current birth date, or at InitialValue when the text
                // does not parse.
                Calendar calendar = getBirthdate();
                if (calendar == null)
                    calendar = InitialValue;

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setThemeDark(mUI.isDark());
                datePickerDialog.setAccentColor(mUI.getPrimaryColor());
                datePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);
                // Shows the year list first.
                datePickerDialog.showYearPickerFirst(true);
                datePickerDialog.show(getActivity().getSupportFragmentManager(), "date");
            }
            break;
            // The country is derived from the chosen city, so tapping it opens the city
            // suggestions instead.
            case R.id.country_container:
                if (mCityText != null)
                    mCityText.showDropDown();
                break;
            case R.id.gender_female_text:
            case R.id.gender_male_text:
            case R.id.gender_other_text:
                // Exactly one of the three buttons ends up tagged true: the one whose id matches
                // the click.
                toggleGender(mGenderFemale, v.getId() == R.id.gender_female_text);
                toggleGender(mGenderMale, v.getId() == R.id.gender_male_text);
                toggleGender(mGenderOther, v.getId() == R.id.gender_other_text);
                updateGender();
                break;
            case R.id.ok:
                attemptSubmit(activity);
                break;
        }
    }

    /**
     * Created once when the class loads and shared by all instances; onDateSet writes the picked
     * date into it when no birth date parses, so a later fallback opens at that date.
     */
    private static Calendar InitialValue = Calendar.getInstance();

    /**
     * monthOfYear is passed straight into Calendar.MONTH, which is also zero-based. For example,
     * 1990, 4, 15 becomes 15 May 1990, and that date is then formatted into the field.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = getBirthdate();
        if (calendar == null)
            calendar = InitialValue;

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        setDataBirthdate(calendar);
    }

    /**
     * Parses the field with the same format used to display it; text that does not parse raises
     * ParseException and yields null, which callers treat as no date.
     */
    private Calendar getBirthdate() {
        try {
            Calendar result = Calendar.getInstance();
            Date resultDate = BaseApplication.PlaneDateFormat.parse(ViewHelper.getText(mBirthdateText));
            if (resultDate == null)
                return null;
            result.setTime(resultDate);
            return result;
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * Does nothing without an activity or a loaded profile, and returns early when validate
     * reports an error.
     */
    private void attemptSubmit(Activity activity) {
        if (activity == null || mData == null)
            return;

        if (validate())
            return;

        showProgress(true);

        // The edits go into mData before the request so that it can be stored in the session on
        // success.
        mData.first_name = ViewHelper.getText(mFirstNameText);
        mData.last_name = ViewHelper.getText(mLastNameText);
        mData.setBirthdateCalendar(getBirthdate());
        mData.city = mCity;
        mData.country = mCountryCode;
        mData.lon = mLon;
        mData.lat = mLat;
        mData.gender = mGender;

        mData.fields_errors = null;
        mData.errors = null;

        // A separate object carries only the editable fields, with their errors cleared, so the
        // request body holds just these values.
        LoginResponse data = new LoginResponse();
        data.first_name = mData.first_name;
        data.last_name = mData.last_name;
        // Read after setBirthdateCalendar, so it holds the converted date of the chosen birth
        // date.
        data.birth_date = mData.birth_date;
        data.city = mData.city;
        data.country = mData.country;
        data.lon = mData.lon;
        data.lat = mData.lat;
        data.gender = mData.gender;
        data.clearErrors();

        mService.setProfileDetails(data).enqueue(new Callback<BaseStatusResponse>() {
            @Override
            public void onResponse(Call<BaseStatusResponse> call, Response<BaseStatusResponse> response) {
                // A response that arrives after the fragment is detached is dropped.
                if (getActivity() == null)
                    return;

                showProgress(false);

                if (response == null) {
                    showUnknownAPIError();
                    return;
                }

                if (!response.isSuccessful()) {
                    showUnknownAPIError();
                    return;
                }

                BaseStatusResponse data = response.body();
                if (data == null) {
                    showUnknownAPIError();
                    return;
                }

                // Field or general errors in the body are shown before the status is checked; only
                // a status of 1 counts as success.
                if (data.hasAnyError()) {
                    showValidationAPIError(data);
                    return;
                }

                if (data.status != 1) {
                    showUnknownAPIError();
                    return;
                }

                // The session is updated only after success, and the host is cast to
                // PageProfileActivity to return the updated profile, so the fragment must be
                // hosted by that activity.
                Session.instance().set(mData);
                Toast.makeText(activity, R.string.preference_saved, Toast.LENGTH_SHORT).show();
                ((PageProfileActivity) activity).finishWithResult(mData);
            }

            @Override
            public void onFailure(Call<BaseStatusResponse> call, Throwable t) {
                // Network or conversion failures reset the button, log the request together with
                // the exception, and show the generic error.
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    public void onResult(Object result) {

    }
}
