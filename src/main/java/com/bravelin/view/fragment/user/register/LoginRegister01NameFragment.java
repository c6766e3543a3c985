/*
 * Collects the first registration step: first and last name, an optional nickname, birth date,
 * city and country. onCreateView binds the widgets, and every text watcher calls
 * updateValidationLayout after each edit. Names and birth date are read from the widgets by
 * getData, while city, country and coordinates are read from the activity-held RegisterSession
 * through accessor. Location is written to that session only by the autocomplete pick or the
 * locate button, and each of these then refreshes the widgets through setData. accept validates,
 * copies the step's fields into the session and posts a transition request.
 */
package com.bravelin.view.fragment.user.register;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.util.Calendar;

import permissions.dispatcher.PermissionRequest;

/**
 * Shows what personal info to provide
 */

public class LoginRegister01NameFragment extends LoginRegisterBaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
    /**
     * Footer view, hidden together with the title and info texts while the soft keyboard is shown.
     */
    private View mFooterContainer;

    //<editor-fold desc="Data">
    private static Calendar InitialValue = Calendar.getInstance();
    /**
     * Bridges this step to the activity's RegisterSession. get returns getActivityData()
     * unchanged. set copies only this step's fields onto the activity's current session and stores
     * it back, so fields owned by other steps are kept.
     */
    private final GetterSetterWithSource<RegisterSession, LoginRegister01NameFragment> accessor = new GetterSetterWithSource<RegisterSession, LoginRegister01NameFragment>()
    {
        @Override
        public RegisterSession get(LoginRegister01NameFragment source)
        {
            return source.getActivityData();
        }

        @Override
        public void set(LoginRegister01NameFragment source, RegisterSession toValue)
        {
            // Starts from the activity's existing session rather than toValue, so only the eight
            // fields listed below are overwritten.
            RegisterSession toRegistered = source.getActivityData();
            toRegistered._first_name = toValue._first_name;
            toRegistered._last_name = toValue._last_name;
            toRegistered._nick_name = toValue._nick_name;
            toRegistered._birthday = toValue._birthday;
            toRegistered._city = toValue._city;
            toRegistered._country = toValue._country;
            toRegistered._lon = toValue._lon;
            toRegistered._lat = toValue._lat;
            source.setActivityData(toRegistered);
        }
    };

    /**
     * Last theme applied by setUI. It is null until the first call, and its dark flag is compared
     * against the current mode to decide whether to restyle.
     */
    private UITheme mUI;
    //endregion

    //<editor-fold desc="Views">
    private View root;
    private TextView mTitle;
    private View mDescription;
    /**
     * Focus target used by clearFocus to pull focus out of every input.
     */
    private View mFocus;
    private View mFirstNameContainer;
    private View mFirstNameTextContainer;
    private EditText mFirstName;

    private View mLastNameContainer;
    private View mNickNameContainer;
    private View mBirthDateContainer;

    private View mCountryContainer;

    private boolean mLocationOverrideDelete;

    private View mCityContainer;

    private ImageView mReveal;

    private View mDescription2;
    private View mLastNameTextContainer;
    private EditText mLastName;
    private View mNickNameCheckboxContainer;
    private TextView mNickNameCheckboxText;
    private SwitchCompat mNickNameCheckboxSwitch;
    private View mNickNameTextContainer;
    private EditText mNickName;
    private View mBirthDateTextContainer;
    private TextView mBirthDate;
    private TextView mBirthInfo;
    private View mCityTextContainer;
    private AutoCompleteTextView mCity;
    private TextView mCityError;
    private ImageView mCityLocate;
    private View mCountryTextContainer;
    private TextView mCountry;
    private TextView mCountryError;
    private TextView mCountryInfo;
    private TextView mNickNameError;
    private TextView mFirstNameError;
    private TextView mLastNameError;
    private TextView mBirthDateError;
    private KeyboardLayoutListener mKeyboardListener;
    /**
     * Connects geocoder city suggestions to mCity and reports the chosen entry to the prediction
     * handler set in onCreateView.
     */
    private AppicGeocoderAutocompleteCity mCityAutocomplete;
    private View mFill;

    //endregion

    //<editor-fold desc="Lifecycle">

    /**
     * Factory
     */
    public static LoginRegister01NameFragment instance()
    {
        // Arguments are set to an empty Bundle because onCreateView returns the bare layout when
        // getArguments() is null.
        final LoginRegister01NameFragment toResult = new LoginRegister01NameFragment();
        toResult.setArguments(new Bundle());
        return toResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without a host activity or arguments, the inflated layout is returned with no views
        // bound, no listeners and no data.
        final FragmentActivity toActivity = getActivity();
        root = inflater.inflate(R.layout.fragment_login_register_01_name, container, false);
        if (null == toActivity)
            return root;
        if (null == getArguments())
            return root;

        mTitle = root.findViewById(R.id.title);
        mDescription = root.findViewById(R.id.description);
        mFocus = root.findViewById(R.id.focus_thief);

        mFirstNameContainer = root.findViewById(R.id.first_name_container);
        mFirstNameTextContainer = root.findViewById(R.id.first_name_text_container);
        mFirstName = root.findViewById(R.id.first_name);
        // Runs after every change, including text written by setData, so error states follow both
        // typing and programmatic fills.
        mFirstName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                updateValidationLayout();
            }
        });
        // Next, or an unspecified action from keyboards that send none, moves to the last name.
        // Returning true consumes the action.
        mFirstName.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
            {
                mLastName.requestFocus();
                return true;
            }
            return false;
        });

        mFirstNameError = root.findViewById(R.id.first_name_error_text);

        mLastNameContainer = root.findViewById(R.id.last_name_container);

        mLastNameTextContainer = root.findViewById(R.id.last_name_text_container);
        mLastName = root.findViewById(R.id.last_name);
        mLastName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                updateValidationLayout();
            }
        });
        mLastName.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
            {
                // The birth date is a TextView rather than an input, so the keyboard chain opens
                // the date picker through onClick's birth_date branch.
                mBirthDate.performClick();
                return true;
            }
            return false;
        });

        mLastNameError = root.findViewById(R.id.last_name_error_text);

        mNickNameCheckboxContainer = root.findViewById(R.id.nick_name_checkbox_container);
        mNickNameCheckboxText = root.findViewById(R.id.nick_name_checkbox_text);
        mNickNameCheckboxSwitch = root.findViewById(R.id.nick_name_checkbox);

        mNickNameContainer = root.findViewById(R.id.nick_name_container);
        mNickNameTextContainer = root.findViewById(R.id.nick_name_text_container);
        mNickName = root.findViewById(R.id.nick_name);
        mNickName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                updateValidationLayout();
            }
        });
        // After the nickname, focus jumps to the city field.
        mNickName.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
            {
                mCity.requestFocus();
                return true;
            }
            return false;
        });

        mNickNameError = root.findViewById(R.id.nick_name_error_text);

        mBirthDateContainer = root.findViewById(R.id.birth_date_container);
        mBirthDateTextContainer = root.findViewById(R.id.birth_date_text_container);
        mBirthDate = root.findViewById(R.id.birth_date);
        // The birth date text changes only through setData, for example after onDateSet, and
        // revalidation follows from here.
        mBirthDate.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                updateValidationLayout();
            }
        });

        mBirthDateError = root.findViewById(R.id.birth_date_error_text);
        mBirthInfo = root.findViewById(R.id.birth_info);

        mCityContainer = root.findViewById(R.id.city_container);
        mCityTextContainer = root.findViewById(R.id.city_text_container);
        mCity = root.findViewById(R.id.city);
        mCity.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                updateValidationLayout();
            }
        });
        mCityLocate = root.findViewById(R.id.locate_button);

        mCityError = root.findViewById(R.id.city_error_text);
        // Leaving the city field with text the autocomplete reports as typed by hand clears it.
        // City therefore only shows values picked from suggestions. The stored _city in the
        // session is not touched here.
        mCity.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (!hasFocus)
            {
                if (null != mCityAutocomplete && mCityAutocomplete.isTextChangedByHand())
                    mCity.setText("");
            }
        });

        mCityAutocomplete = new AppicGeocoderAutocompleteCity(toActivity);
        // A null entry clears only the displayed city and country. Any other entry writes city,
        // country and coordinates to the activity session first, then redisplays.
        mCityAutocomplete.setPredictionHandler(new DoneHandler<AutocompleteCityEntry>()
        {
            @Override
            public void onDone(AutocompleteCityEntry data)
            {
                if (data == null)
                {
                    ViewHelper.set(mCity, "");
                    ViewHelper.set(mCountry, "");
                    return;
                }

                // Hides the keyboard and drops focus once a suggestion is picked.
                clearFocus();

                RegisterSession registrationData = accessor.get(LoginRegister01NameFragment.this);
                if (registrationData == null)
                    return;

                registrationData._city = data.city;
                registrationData._country = data.country;
                registrationData._lon = data.lon;
                registrationData._lat = data.lat;
                accessor.set(LoginRegister01NameFragment.this, registrationData);

                // getData keeps whatever names and date are currently typed and picks up the
                // location just stored, so setData redraws the form without losing unsaved input.
                RegisterSession registration = getData();
                registration._city = registrationData._city;
                registration._country = registrationData._country;
                registration._lat = registrationData._lat;
                registration._lon = registrationData._lon;
                setData(registration, true);

                updateValidationLayout();
            }

            @Override
            public void onFailure(Throwable exception)
            {
                // Lookup failures are ignored, and the fields keep their current values.
                return;
            }
        });
        // Attached after the handler is set, so the first suggestion already has a receiver.
        mCityAutocomplete.connect(mCity);

        mCountryContainer = root.findViewById(R.id.country_container);
        mCountryTextContainer = root.findViewById(R.id.country_text_container);
        mCountry = root.findViewById(R.id.country);
        mCountryError = root.findViewById(R.id.country_error_text);
        mCountryInfo = root.findViewById(R.id.country_info);

        // All four views share onClick, which dispatches on the view id.
        ViewHelper.setClickListener(this, mBirthDate, mCountryContainer, mCityLocate, mNickNameCheckboxContainer);

        // Initial fill from the activity session. A null session yields empty fields through
        // setData's null handling.
        setData(accessor.get(this), true);

        mFill = root.findViewById(R.id.fill);

        mFooterContainer = root.findViewById(R.id.footer);

        // Attached in onResume and detached in onPause. It frees vertical space for the inputs
        // while the keyboard is up.
        mKeyboardListener = new KeyboardLayoutListener(root)
        {
            @Override
            protected void onKeyboardShown(int keyboardHeight)
            {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden()
            {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean keyboardIsVisible)
            {
                // Skips when the title's visibility already matches the keyboard state. For
                // example, with the keyboard shown and the title already hidden, false != true
                // returns early, so repeated callbacks do nothing.
                if (ViewHelper.anyVisible(mTitle) != keyboardIsVisible)
                    return;

                ViewHelper.setVisible(mTitle, !keyboardIsVisible);
                ViewHelper.setVisible(mDescription, !keyboardIsVisible);
                ViewHelper.setVisible(mDescription2, !keyboardIsVisible);

                ViewHelper.setVisible(mFill, !keyboardIsVisible);
                ViewHelper.setVisible(mFooterContainer, !keyboardIsVisible);
                ViewHelper.setVisible(mBirthInfo, !keyboardIsVisible);
                ViewHelper.setVisible(mCountryInfo, !keyboardIsVisible);

                // Footer state follows the same rule as the other hidden views: visible only
                // without the keyboard.
                toggleFooter(!keyboardIsVisible);
            }
        };

        // Runs last, so every bound view exists when it is styled.
        setUI();

        return root;
    }

    /**
     * Builds the default theme for the current dark mode and restyles the views only when needed,
     * which keeps the call from onResume cheap.
     */
    private void setUI()
    {
        final Context toContext = getContext();
        if (null == toContext)
            return;

        final UITheme toTheme = UITheme.buildDefault(toContext, ViewHelper.isDarkMode(toContext, false));

        // Example: on the first call mUI is null, so the views are restyled. On a resume with the
        // same mode nothing changes. After the system switches to dark, isDark differs and every
        // view is restyled.
        final boolean tbRebuild = null == mUI || mUI.isDark() != toTheme.isDark();
        mUI = toTheme;

        if (tbRebuild)
        {
            ViewHelper.setBackgroundColorInt(root, toTheme.getBackgroundColor());

            ViewHelper.setTextColorInt(mTitle, toTheme.getBackgroundTextColor());

            ViewHelper.setBackgroundResource(mFirstName, toTheme.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mFirstName, toTheme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mFirstNameError, toTheme.getPrimaryColor());

            ViewHelper.setBackgroundResource(mLastName, toTheme.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mLastName, toTheme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mLastNameError, toTheme.getPrimaryColor());

            ViewHelper.setTextColorInt(mNickNameCheckboxText, toTheme.getBackgroundTextColor());
            ViewHelper.setTintInt(mNickNameCheckboxSwitch, toTheme.getBackgroundTextColorOpaque(), toTheme.getBackgroundColorBlended(), toTheme.getPrimaryColor());
            ViewHelper.setBackgroundResource(mNickName, toTheme.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mNickName, toTheme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mNickNameError, toTheme.getPrimaryColor());


            ViewHelper.setBackgroundResource(mBirthDate, toTheme.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mBirthDate, toTheme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mBirthDateError, toTheme.getPrimaryColor());
            ViewHelper.setTextColorInt(mBirthInfo, toTheme.getBackgroundTextColorOpaque());

            ViewHelper.setBackgroundResource(mCity, toTheme.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mCity, toTheme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mCityError, toTheme.getPrimaryColor());
            ViewHelper.setTintInt(mCityLocate, toTheme.getBackgroundTextColor());

            ViewHelper.setBackgroundResource(mCountry, toTheme.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
            ViewHelper.setTextColorInt(mCountry, toTheme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mCountryError, toTheme.getPrimaryColor());
            ViewHelper.setTextColorInt(mCountryInfo, toTheme.getBackgroundTextColorOpaque());

            // The suggestion dropdown receives the same theme as the form.
            if (mCityAutocomplete != null)
                mCityAutocomplete.setUI(toTheme);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Picks up a dark mode change that happened while the fragment was paused.
        setUI();

        if (null != mKeyboardListener)
            mKeyboardListener.attach();
    }

    @Override
    public void onPause()
    {
        // Detached before super.onPause, mirroring the attach in onResume.
        if (null != mKeyboardListener)
            mKeyboardListener.detach();

        super.onPause();
    }
    //endregion

    @Override
    public void onClick(View view)
    {
        // Clicks arriving after the fragment is detached are ignored.
        final FragmentActivity toActivity = getActivity();
        if (null == toActivity)
            return;

        switch (view.getId())
        {
            case R.id.nick_name_checkbox_container:
            {
                // Flips the switch and the nickname field's visibility. Hiding the field leaves
                // its text, and getData still reads that text.
                toggleNickname(!mNickNameCheckboxSwitch.isChecked());
                break;
            }
            case R.id.birth_date:
            {
                clearFocus();

                // getData parses the displayed date and returns null when it is empty or
                // unreadable. In that case the picker opens on InitialValue, the Calendar created
                // when the class was loaded.
                RegisterSession registrationData = getData();
                if (registrationData._birthday == null)
                    registrationData._birthday = InitialValue;

                // Calendar.MONTH is zero-based and is passed as is, matching the value onDateSet
                // receives back.
                DatePickerDialog dpd = DatePickerDialog.newInstance(this, registrationData._birthday.get(Calendar.YEAR), registrationData._birthday.get(Calendar.MONTH), registrationData._birthday.get(Calendar.DAY_OF_MONTH));
                dpd.setThemeDark(mUI.isDark());
                dpd.setAccentColor(mUI.getPrimaryColor());
                dpd.setFirstDayOfWeek(Calendar.MONDAY);
                // The year list opens first, which shortens the way to a birth year far in the
                // past.
                dpd.showYearPickerFirst(true);
                dpd.show(toActivity.getSupportFragmentManager(), "date");
                break;
            }
            case R.id.country_container:
            {
                // Country has no input of its own and arrives with a chosen city, so tapping it
                // opens the city suggestions.
                if (null != mCity)
                    mCity.showDropDown();
                break;
            }
            case R.id.locate_button:
            {
                clearFocus();
                // The permissions dispatcher checks location permission. It then calls
                // locateAndSearch, or one of the rationale, denied or never-ask methods below.
                LoginRegister01NameFragmentPermissionsDispatcher.locateAndSearchWithPermissionCheck(this);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth)
    {
        // The date lives only in the displayed text until accept, so the current form is read, the
        // date is changed and the result is written back. When no valid date was shown, a fresh
        // Calendar for now supplies the remaining fields.
        RegisterSession registration = getData();
        if (registration._birthday == null)
            registration._birthday = Calendar.getInstance();

        // Example: year 1990, monthOfYear 4 and dayOfMonth 12 set the date to 12 May 1990, because
        // month 4 is May in zero-based Calendar months.
        registration._birthday.set(Calendar.YEAR, year);
        registration._birthday.set(Calendar.MONTH, monthOfYear);
        registration._birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        setData(registration, false);
    }

    //<editor-fold desc="Public Methods">
    @Override
    public boolean isFooterVisible()
    {
        // The footer is shown on this step in every state.
        return true;
    }

    @Override
    public boolean validate()
    {
        // Validation triggered from outside shows error texts.
        return validate(true);
    }

    /**
     * Returns false when detached or when no data can be read. Otherwise every field is checked,
     * and the result is false if any check fails.
     */
    public boolean validate(boolean showErrors)
    {
        final Context context = getContext();
        if (null == context)
            return false;

        RegisterSession toData = getData();
        if (null == toData)
            return false;

        // All error states are cleared first, so errors fixed since the last check disappear. The
        // nickname is optional and is never checked.
        setError(mFirstNameTextContainer, mFirstName, mFirstNameError, null, null, showErrors, mUI);
        setError(mLastNameTextContainer, mLastName, mLastNameError, null, null, showErrors, mUI);
        setError(mBirthDateTextContainer, mBirthDate, mBirthDateError, null, null, showErrors, mUI);
        setError(mCityTextContainer, mCity, mCityError, null, mCityLocate, showErrors, mUI);
        setError(mCountryTextContainer, mCountry, mCountryError, null, null, showErrors, mUI);

        boolean result = true;

        if (TextUtils.isEmpty(toData._first_name))
        {
            setError(mFirstNameTextContainer, mFirstName, mFirstNameError, context.getString(R.string.validation_field_required), null, showErrors, mUI);
            result = false;
        }

        if (TextUtils.isEmpty(toData._last_name))
        {
            setError(mLastNameTextContainer, mLastName, mLastNameError, context.getString(R.string.validation_field_required), null, showErrors, mUI);
            result = false;
        }

        if (toData._birthday == null)
        {
            setError(mBirthDateTextContainer, mBirthDate, mBirthDateError, context.getString(R.string.validation_field_required), null, showErrors, mUI);

            result = false;
        }
        else if (toData._birthday.getTime().after(Calendar.getInstance().getTime()))
        {
            setError(mBirthDateTextContainer, mBirthDate, mBirthDateError, context.getString(R.string.validation_date_future), null, showErrors, mUI);

            result = false;
        }

        // City and country come from the activity session, not from the typed text. Typing a city
        // without picking a suggestion still fails here.
        if (TextUtils.isEmpty(toData._city))
        {
            setError(mCityTextContainer, mCity, mCityError, context.getString(R.string.validation_field_required), mCityLocate, showErrors, mUI);
            result = false;
        }

        if (TextUtils.isEmpty(toData._country))
        {
            setError(mCountryTextContainer, mCountry, mCountryError, context.getString(R.string.validation_field_required), null, showErrors, mUI);
            result = false;
        }

        return result;
    }

    /**
     * Validates with showErrors set to false and shakes the whole layout on failure. On success it
     * saves this step into the activity session and posts TransitionRequest(1) on the repository
     * bus.
     */
    @Override
    public boolean accept()
    {
        if (!validate(false))
        {
            ViewHelper.shake(root);
            return false;
        }

        final RegisterSession toValue = getData();
        accessor.set(this, toValue);
        CommunityRepository.instance()
                           .getBus().post(new LoginRegisterTabsPagerAdapter.TransitionRequest(1));
        return true;
    }

    /**
     * Writes a session into the widgets, treating a null session or null fields as empty. Each
     * setText fires the text watchers, and a final updateValidationLayout refreshes the form once
     * everything is set.
     */
    private void setData(RegisterSession registration, boolean updateCity)
    {
        String firstName = registration != null ? registration._first_name : null;
        String lastName = registration != null ? registration._last_name : null;
        String nickName = registration != null ? registration._nick_name : null;
        Calendar birthDate = registration != null ? registration._birthday : null;
        String city = registration != null ? registration._city : null;
        String country = registration != null ? registration._country : null;

        if (TextUtils.isEmpty(firstName))
            firstName = "";
        if (TextUtils.isEmpty(lastName))
            lastName = "";
        if (TextUtils.isEmpty(nickName))
            nickName = "";
        if (TextUtils.isEmpty(city))
            city = "";

        // The stored country is shown through getCountryTranslation. An empty country is
        // translated from "".
        country = TextUtils.isEmpty(country) ? "" : country;
        country = AutocompleteCityEntry.getCountryTranslation(country);

        mFirstName.setText(firstName);
        mLastName.setText(lastName);
        mNickName.setText(nickName);
        // Formatted with PlaneDateFormat, the same format getData parses, so the date round-trips
        // through the text.
        mBirthDate.setText(birthDate != null ? BaseApplication.PlaneDateFormat.format(birthDate.getTime()) : "");

        // City and country are written only when they differ from what is shown.
        if (!TextUtils.equals(ViewHelper.getText(mCity), city))
            ViewHelper.set(mCity, city);

        if (!TextUtils.equals(ViewHelper.getText(mCountry), country))
            ViewHelper.set(mCountry, country);

        // The nickname switch follows the data, so a session with a nickname shows the field
        // expanded.
        toggleNickname(!TextUtils.isEmpty(nickName));

        updateValidationLayout();
    }

    /**
     * Keeps the switch and the nickname field's visibility in step. The null check covers calls
     * made before the views are bound.
     */
    private void toggleNickname(boolean hasNickName)
    {
        if (mNickNameCheckboxSwitch != null)
            mNickNameCheckboxSwitch.setChecked(hasNickName);

        ViewHelper.setVisible(mNickNameContainer, hasNickName);
    }

    /**
     * Builds a new session from the form. Names are trimmed and empty names become null, so "  Ann
     * " gives "Ann" and "   " gives null.
     */
    private RegisterSession getData()
    {
        RegisterSession registration = new RegisterSession();

        registration._first_name = mFirstName == null || mFirstName.getText() == null ? null : mFirstName.getText().toString().trim();
        registration._last_name = mLastName == null || mLastName.getText() == null ? null : mLastName.getText().toString().trim();
        registration._nick_name = mNickName == null || mNickName.getText() == null ? null : mNickName.getText().toString().trim();

        if (TextUtils.isEmpty(registration._first_name))
            registration._first_name = null;
        if (TextUtils.isEmpty(registration._last_name))
            registration._last_name = null;
        if (TextUtils.isEmpty(registration._nick_name))
            registration._nick_name = null;

        // Unparsable or empty text throws ParseException, which leaves the birthday null. The raw
        // text is recorded in crash reports under the key "bd".
        String birthDate = ViewHelper.getText(mBirthDate, true);
        try
        {
            Calendar birthday = Calendar.getInstance();
            birthday.setTime(BaseApplication.PlaneDateFormat.parse(birthDate));
            registration._birthday = birthday;
        }
        catch (ParseException e)
        {
            FirebaseCrashlyticsHelper.setLongString("bd", birthDate);
            registration._birthday = null;
        }

        // Location is taken from the activity session, not the widgets. A null session gives empty
        // city and country and null coordinates.
        RegisterSession registrationData = accessor.get(LoginRegister01NameFragment.this);
        registration._city = registrationData == null ? "" : registrationData._city;
        registration._country = registrationData == null ? "" : registrationData._country;
        registration._lon = registrationData == null ? null : registrationData._lon;
        registration._lat = registrationData == null ? null : registrationData._lat;

        return registration;
    }
    //endregion

    //<editor-fold desc="Helpers">
    private void clearFocus()
    {
        // Moves focus to the focus thief view and hides the soft keyboard. It is used before the
        // date picker, before locating and after a suggestion is picked.
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }
    //endregion

    //<editor-fold desc="Implementation">
    public void locateAndSearch()
    {
        // Runs once location permission is granted. It resets the session's location and fills it
        // from the device position.
        final FragmentActivity activity = getActivity();
        if (null == activity)
            return;

        BaseActivity.hideKeyboard(activity);

        RegisterSession data = accessor.get(this);
        if (null == data)
            return;

        // Reset the stored location before filling it from the device position
        data._city = null;
        data._country = null;
        data._lat = null;
        data._lon = null;
        // When no position can be obtained, a toast reports that GPS is off and the display is
        // left unchanged.
        if (!LocationHelper.fillLocation(activity, true, data))
        {
            Toast.makeText(activity, R.string.error_gps_off, Toast.LENGTH_SHORT).show();
            return;
        }

        // Stores the found location in the activity session before the display is refreshed.
        accessor.set(this, data);

        // Also update display

        final RegisterSession registration = getData();
        // Copies the found location onto the form data read by getData, so the typed names and
        // date survive the refresh.
        registration._city = data._city;
        registration._country = data._country;
        registration._lat = data._lat;
        registration._lon = data._lon;
        setData(registration, false);
    }

    /**
     * Called by the permissions dispatcher when a rationale should be shown. It assumes the host
     * activity is a BaseActivity.
     */
    public void showRationaleForLocation(PermissionRequest request)
    {
        ((BaseActivity) getActivity()).showRationaleForLocation(request);
    }

    /**
     * Called when the user denies location permission, and handled by the host BaseActivity.
     */
    public void showDeniedForLocation()
    {
        ((BaseActivity) getActivity()).showDeniedForLocation();
    }

    /**
     * Called when the user has chosen never to be asked again, and handled by the host
     * BaseActivity.
     */
    public void showNeverAskForLocation()
    {
        ((BaseActivity) getActivity()).showNeverAskForLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the dispatcher, which calls locateAndSearch on a grant or the
        // matching denial method otherwise.
        LoginRegister01NameFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
    //endregion
}
