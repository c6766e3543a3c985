/*
 * Runs the registration step where the user sets a home city, either by picking a geocoder
 * autocomplete suggestion or by tapping a locate button that fills the location from the device.
 * It writes city, country, latitude and longitude into the host activity's shared RegisterSession
 * through the accessor, and redraws the form from that session. accept validates the form, stores
 * it, then either saves the session profile to the backend (register, fill-missing and edit modes)
 * or starts a Facebook login (Facebook mode). A keyboard listener, attached in onResume and
 * detached in onPause, hides the header, info and footer views while the keyboard is up.
 */
package com.bravelin.view.fragment.user.register;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.BaseStatusResponse;
import com.bravelin.api.contracts.FacebookRegisterContract;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.chat.ChatService;
import com.bravelin.session.Session;
import com.bravelin.stats.analytics.FirebaseAnalyticsHelper;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookDoneHandler;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RuntimePermissions
public class LoginRegister04CityFragment extends LoginRegisterBaseFragment implements View.OnClickListener, APIActivity {
	
	/**
	 * get returns the activity's session object; set copies only the four location fields from the
	 * given value onto the current activity data before storing it, so any other field in the
	 * passed value is ignored.
	 */
	private final GetterSetterWithSource<RegisterSession, LoginRegister04CityFragment> accessor = new GetterSetterWithSource<RegisterSession, LoginRegister04CityFragment>() {
		@Override
		public RegisterSession get(LoginRegister04CityFragment source) {
			return source.getActivityData();
		}
		
		@Override
		public void set(LoginRegister04CityFragment source, RegisterSession value) {
			RegisterSession data = source.getActivityData();
			data._city = value._city;
			data._country = value._country;
			data._lon = value._lon;
			data._lat = value._lat;
			source.setActivityData(data);
		}
	};
	
	
	private View root;
	private View mTitle;
	private View mDescription;
	private View mFocus;
	private View mCityContainer;
	private View mCityTextContainer;
	private AutoCompleteTextView mCity;
	private ImageView mCityLocate;
	private TextView mCityError;
	private View mCountryContainer;
	private View mCountryTextContainer;
	private TextView mCountry;
	private TextView mCountryError;
	private View mInfoContainer;
	private View mInfoTitle;
	private ImageView mInfoTitleIcon;
	private View mInfo;
	private View mFill;
	private View mFooterContainer;
	
	private KeyboardLayoutListener mKeyboardListener;
	
	private boolean mLocationOverrideDelete;
	private AppicGeocoderAutocompleteCity mCityAutocomplete;
	
	/**
	 * An empty Bundle is always set because onCreateView returns only the bare inflated layout
	 * when arguments are null.
	 */
	public static LoginRegister04CityFragment instance() {
		LoginRegister04CityFragment frag = new LoginRegister04CityFragment();
		frag.setArguments(new Bundle());
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		
		root = inflater.inflate(R.layout.fragment_login_register_04_city, container, false);
		// Without an activity or arguments the views are never bound and no keyboard listener is
		// made; onResume and onPause check mKeyboardListener for null for this reason.
		if (activity == null) {
			return root;
		}
		
		Bundle args = getArguments();
		if (args == null) {
			return root;
		}
		
		mTitle = root.findViewById(R.id.title);
		mDescription = root.findViewById(R.id.description);
		mFocus = root.findViewById(R.id.focus_thief);
		mCityContainer = root.findViewById(R.id.city_container);
		mCityTextContainer = root.findViewById(R.id.city_text_container);
		mCity = root.findViewById(R.id.city);
		// Every edit of the city text refreshes the validation layout, including edits made by
		// setData and by the autocomplete.
		mCity.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateValidationLayout();
			}
		});
		mCityLocate = root.findViewById(R.id.locate_button);
		mCityError = root.findViewById(R.id.city_error_text);
		
		// When the city field loses focus and the autocomplete reports its text as typed by hand
		// rather than chosen, the text is wiped, so only a picked suggestion can stay in the
		// field.
		mCity.setOnFocusChangeListener((view, hasFocus) -> {
			if (!hasFocus) {
				if (mCityAutocomplete != null && mCityAutocomplete.isTextChangedByHand()) {
					mCity.setText("");
				}
			}
		});
		
		mCityAutocomplete = new AppicGeocoderAutocompleteCity(activity);
		// A null entry clears both fields; a real entry copies its city, country and coordinates
		// into the session and redraws the form.
		mCityAutocomplete.setPredictionHandler(new DoneHandler<AutocompleteCityEntry>() {
			@Override
			public void onDone(AutocompleteCityEntry city) {
				if (city == null) {
					ViewHelper.set(mCity, "");
					ViewHelper.set(mCountry, "");
					return;
				}
				
				// Focus is moved away before the chosen city is written, so any clearing done by
				// the focus listener above happens before setData sets the new text.
				clearFocus();
				
				RegisterSession data = accessor.get(LoginRegister04CityFragment.this);
				// If the activity has no session data, the choice is dropped and the form is left
				// as it is.
				if (data == null) return;
				data._city = city.city;
				data._country = city.country;
				data._lon = city.lon;
				data._lat = city.lat;
				accessor.set(LoginRegister04CityFragment.this, data);
				setData(data, true);
				updateValidationLayout();
			}
			
			@Override
			public void onFailure(Throwable throwable) {
			
			}
		});
		mCityAutocomplete.connect(mCity);
		
		mCountryContainer = root.findViewById(R.id.country_container);
		mCountryTextContainer = root.findViewById(R.id.country_text_container);
		mCountry = root.findViewById(R.id.country);
		mCountryError = root.findViewById(R.id.country_error_text);
		
		mInfoContainer = root.findViewById(R.id.info_container);
		mInfoTitle = root.findViewById(R.id.info_title);
		mInfoTitleIcon = root.findViewById(R.id.info_title_icon);
		mInfo = root.findViewById(R.id.info);
		
		// Fills the form from whatever location the session already holds, for example when the
		// user comes back to this step.
		setData(accessor.get(this), true);
		
		ViewHelper.setClickListener(this, mCountryContainer, mInfoTitle, mCityLocate);
		
		mFill = root.findViewById(R.id.fill);
		mFooterContainer = root.findViewById(R.id.footer);
		// The listener is only created here; it starts reacting to the keyboard when onResume
		// attaches it.
		mKeyboardListener = new KeyboardLayoutListener(root) {
			@Override
			protected void onKeyboardShown(int estimatedKeyboardHeight) {
				toggleKeyboardVisible(true);
			}
			
			@Override
			protected void onKeyboardHidden() {
				toggleKeyboardVisible(false);
			}
			
			private void toggleKeyboardVisible(boolean visible) {
				// Acts only on a change of state: with the keyboard shown (visible true) and the
				// title still visible, true != true is false, so the views are hidden; if the
				// title is already hidden it returns at once.
				if (ViewHelper.anyVisible(mTitle) != visible) {
					return;
				}
				ViewHelper.setVisible(mTitle, !visible);
				ViewHelper.setVisible(mDescription, !visible);
				ViewHelper.setVisible(mInfoContainer, !visible);
				ViewHelper.setVisible(mFill, !visible);
				ViewHelper.setVisible(mFooterContainer, !visible);
				toggleFooter(!visible);
			}
		};
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
		switch (v.getId()) {
			// The country row opens the city suggestion list, since the country is only ever set
			// together with a chosen city.
			case R.id.country_container: {
				if (mCity != null) {
					mCity.showDropDown();
				}
			}
			break;
			case R.id.locate_button: {
				// The permissions dispatcher calls locateAndSearch when both location permissions
				// are held; otherwise it asks for them and routes the outcome to the rationale,
				// denied or never-ask handlers below.
				LoginRegister04CityFragmentPermissionsDispatcher.locateAndSearchWithPermissionCheck(LoginRegister04CityFragment.this);
			}
			break;
			case R.id.info_title: {
				// Flips the info text between shown and hidden and swaps the chevron to match, up
				// when the text is open.
				boolean visible = !ViewHelper.anyVisible(mInfo);
				ViewHelper.setImageResource(mInfoTitleIcon, visible ? R.drawable.ic_login_chevron_up : R.drawable.ic_login_chevron_down);
				ViewHelper.setVisible(mInfo, visible);
			}
			break;
		}
	}
	
	
	
	@Override
	public boolean validate() {
		return validate(true);
	}
	
	/**
	 * Checks a copy of the session, not the text fields: both error labels are cleared first, then
	 * each empty field gets a required message. With an empty city and a non-empty country it
	 * returns false with only the city error shown; an empty country returns false at once,
	 * whatever the city holds.
	 */
	public boolean validate(boolean focus) {
		Context context = getContext();
		if (context == null) {
			return false;
		}
		
		RegisterSession data = getData();
		if (data == null) {
			return false;
		}
		
		boolean result = true;
		
		setError(mCityTextContainer, mCity, mCityError, null, mCityLocate, focus, null);
		setError(mCountryTextContainer, mCountry, mCountryError, null, null, focus, null);
		
		if (TextUtils.isEmpty(data._city)) {
			setError(mCityTextContainer, mCity, mCityError, context.getString(R.string.validation_field_required), mCityLocate, focus, null);
			result = false;
		}
		
		if (TextUtils.isEmpty(data._country)) {
			setError(mCountryTextContainer, mCountry, mCountryError, context.getString(R.string.validation_field_required), null, focus, null);
			return false;
		}
		
		return result;
	}
	
	@Override
	public boolean accept() {
		// Validates without moving focus; on failure the whole layout shakes and the step does not
		// advance.
		if (!validate(false)) {
			ViewHelper.shake(root);
			return false;
		}
		
		// Stores the validated copy back; through the accessor only the location fields are
		// written.
		accessor.set(this, getData());
		
		RegisterSession data = accessor.get(this);
		if (data == null) {
			return false;
		}
		
		// Register, fill-missing and edit modes save the profile, Facebook mode logs in with
		// Facebook; any other mode returns true without sending a request.
		if (data.isModeRegister() || data.isModeFillMissing() || data.isModeEdit()) {
			attemptRegister();
			return true;
		} else if (data.isModeFacebook()) {
			attemptFacebookLogin();
			return true;
		}
		
		return true;
	}
	
	
	
	/**
	 * A null session or empty values give empty fields, and the country is shown as the
	 * translation of its stored code. Text is only set when it differs, because setting identical
	 * text would still fire the TextWatcher and the autocomplete. The final validate() moves focus
	 * to an error field.
	 */
	private void setData(RegisterSession data, boolean setupCountry) {
		String city = data == null ? null : data._city;
		String country = data == null ? null : data._country;
		
		if (TextUtils.isEmpty(city)) city = "";
		if (TextUtils.isEmpty(country)) country = "";
		country = AutocompleteCityEntry.getCountryTranslation(country);
		
		if (!TextUtils.equals(ViewHelper.getText(mCity), city)) {
			ViewHelper.set(mCity, city);
		}
		if (!TextUtils.equals(ViewHelper.getText(mCountry), country)) {
			ViewHelper.set(mCountry, country);
		}
		
		validate();
	}
	
	/**
	 * Returns a fresh object holding only the location fields, so validation never edits the
	 * shared session; with no session it yields empty strings and null coordinates.
	 */
	private RegisterSession getData() {
		RegisterSession data = accessor.get(LoginRegister04CityFragment.this);
		
		RegisterSession result = new RegisterSession();
		result._city = data == null ? "" : data._city;
		result._country = data == null ? "" : data._country;
		result._lon = data == null ? null : data._lon;
		result._lat = data == null ? null : data._lat;
		return result;
	}

	/**
	 * Parks focus on a dedicated focus-stealing view so no input field keeps it while the keyboard
	 * is closed.
	 */
	private void clearFocus() {
		// clear focus
		mFocus.requestFocus();
		BaseActivity.hideKeyboard(getActivity());
	}



	/**
	 * Builds the request on the current logged-in profile from Session, overwriting its personal
	 * fields with the session values; _birthday must be non-null, since its time is formatted with
	 * APIClient.DateFormat.
	 */
	public void attemptRegister() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		showProgress(true);
		
		RegisterSession mRegisterSession = accessor.get(LoginRegister04CityFragment.this);
		if (mRegisterSession == null) {
			return;
		}
		
		LoginResponse profile = Session.instance().get();
		profile.language = AppLanguage.getTwoLetter();
		profile.first_name = mRegisterSession._first_name;
		profile.last_name = mRegisterSession._last_name;
		profile.nick_name = mRegisterSession._nick_name;
		profile.email = mRegisterSession._email;
		profile.birth_date = APIClient.DateFormat.format(mRegisterSession._birthday.getTime());
		profile.city = mRegisterSession._city;
		profile.country = mRegisterSession._country;
		profile.country_name = AutocompleteCityEntry.getCountryTranslation(mRegisterSession._country);
		profile.gender = mRegisterSession._gender;
		profile.setLat(mRegisterSession._lat == null ? null : mRegisterSession._lat);
		profile.setLon(mRegisterSession._lon == null ? null : mRegisterSession._lon);
		SettingsContract settings = profile.settings;
		settings.nick_name = profile.nick_name;
		if (settings.privacy == null) {
			settings.privacy = new SettingsContract.Privacy();
		}
		// display_name is 1 when the nickname is empty and 0 when one is set; for example a
		// nickname of "" gives 1.
		settings.privacy.display_name = TextUtils.isEmpty(settings.nick_name) ? 1 : 0;
		
		// Coordinates are looked up from the city name only when both are missing; a single known
		// coordinate blocks the lookup.
		if (profile.lon == null && profile.lat == null) {
			LocationHelper.fillLatLonFromCity(activity, profile);
		}

		// In Facebook mode a profile still lacking coordinates or a country gets a fixed fallback
		// country code and coordinates instead of an error.
		if (!profile.hasLonLat() || TextUtils.isEmpty(profile.country)) {
			if (mRegisterSession.isModeFacebook()) {
				profile.setCountry("NL");
				profile.setLon(5.0754254);
				profile.setLat(52.364025);
			}
		}
		
		// If location is still incomplete, progress stops and the city field shows a not-found
		// error without moving focus; no request is sent.
		if (!profile.hasLonLat() || TextUtils.isEmpty(profile.country)) {
			// not found
			showProgress(false);
			setError(mCityTextContainer, mCity, mCityError, getString(R.string.error_city_not_found), null, false, null);
			return;
		}

		// The service is created with the current session token, so the update is sent as the
		// logged-in user.
		AppicClient client = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

		profile.clearErrors();
		// Old errors are cleared and status is set to 1 right before sending, and app_update is
		// nulled so it is not part of the request.
		profile.status = 1;
		profile.app_update = null;
		
		// do the registration if we have everything
		client.setProfileDetails(profile).enqueue(new Callback<BaseStatusResponse>() {
			@Override
			public void onResponse(Call<BaseStatusResponse> call, Response<BaseStatusResponse> response) {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				
				showProgress(false);
				
				// A successful HTTP call can still carry backend errors in its body; only an
				// error-free body counts as a completed registration.
				if (response.isSuccessful()) {
					BaseStatusResponse body = response.body();
					if (body == null) {
						showUnknownAPIError();
						return;
					}
					
					if (body.hasAnyError()) {
						handleBackendValidationError(body);
						return;
					}
					
					// successfully registered
					Session.instance().set(profile);
					Session.instance().setSettings(settings);
					ChatService.sessionChanged(activity);
					CacheHelper.clearCache(activity);
					
					showProgress(true);
					// After the status check succeeds with a live session, the main activity
					// starts and finishAffinity closes every activity of the login flow behind it.
					LoginActivity.attemptCheckStatus(activity, new SuccessHandler() {
						@Override
						public void onSuccess() {
							if (activity == null || !Session.instance().exists()) {
								return;
							}
							
							showProgress(false);
							
							// all good!
							Intent intent = BaseActivity.getMainActivityIntent(activity, true, false);
							activity.startActivity(intent);
							ActivityCompat.finishAffinity(activity);
							
							// slide animation
							TransitionsHelper.setSlideFromRight(activity);
						}
						
						@Override
						public void onFailure() {
							showProgress(false);
						}
					});
					
					// Sign-up is logged as a phone sign-up when the profile has a phone number,
					// otherwise as an email sign-up.
					FirebaseAnalyticsHelper.logSignUp(TextUtils.isEmpty(profile.phone_number) ? FirebaseAnalyticsHelper.SignUpMethod.EMAIL : FirebaseAnalyticsHelper.SignUpMethod.PHONE);
				} else {
					// Non-2xx codes go to the login screen's shared handler first; only codes it
					// does not handle show the generic error.
					if (!LoginActivity.handleAPIErrors(activity, response.code(), false)) {
						showUnknownAPIError();
					}
				}
			}
			
			@Override
			public void onFailure(Call<BaseStatusResponse> call, Throwable t) {
				showProgress(false);
				APIFabricLoggingInterceptor.logAPIException(call.request(), t);
				showUnknownAPIError();
			}
		});
	}
	
	/**
	 * Fills the Facebook contract kept in the session's _data with the form values, then runs the
	 * same coordinate lookup and fallback as attemptRegister.
	 */
	public void attemptFacebookLogin() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		showProgress(true);
		
		RegisterSession mRegisterSession = accessor.get(LoginRegister04CityFragment.this);
		if (mRegisterSession == null) {
			return;
		}
		
		final FacebookRegisterContract profile = mRegisterSession._data;
		profile.setFirstName(mRegisterSession._first_name);
		profile.setLastName(mRegisterSession._last_name);
		profile.setEmail(mRegisterSession._email);
		profile.setBirthDate(APIClient.DateFormat.format(mRegisterSession._birthday.getTime()));
		// The birth date has just been stored as a formatted string, so the contract's calendar
		// form is cleared.
		profile.clearBirthDateCalendar();
		profile.setCity(mRegisterSession._city);
		profile.setCountry(mRegisterSession._country);
		profile.setCountry_name(AutocompleteCityEntry.getCountryTranslation(mRegisterSession._country));
		profile.setLat(mRegisterSession._lat == null ? null : mRegisterSession._lat);
		profile.setLon(mRegisterSession._lon == null ? null : mRegisterSession._lon);
		profile.setGender(mRegisterSession._gender);

		if (profile.getLat() == null && profile.getLon() == null) {
			LocationHelper.fillLatLonFromCity(activity, profile);
		}

		if (!profile.hasLonLat() || TextUtils.isEmpty(profile.getCountry())) {
			if (mRegisterSession.isModeFacebook()) {
				profile.setCountry("NL");
				profile.setLon(5.0754254);
				profile.setLat(52.364025);
			}
		}
		
		if (!profile.hasLonLat() || TextUtils.isEmpty(profile.getCountry())) {
			// not found
			showProgress(false);
			setError(mCityTextContainer, mCity, mCityError, getString(R.string.error_city_not_found), mCityLocate, false, null);
			return;
		}
		
		// Both the Facebook access token and id are required; if either is empty the Facebook
		// session is logged out and an error toast with a fixed code is shown.
		if (TextUtils.isEmpty(profile.fb_access_token) || TextUtils.isEmpty(profile.fb_id)) {
			showProgress(false);
			FacebookHelper.callFacebookLogout();
			Toast.makeText(activity, BaseActivity.getStringWithCode(activity, R.string.error_api_facebook, "004"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// On success the main activity replaces the whole task, sliding in from the left this
		// time.
		LoginFacebookActivity.attemptFacebookLogin(LoginRegister04CityFragment.this, profile, new FacebookDoneHandler() {
			@Override
			public void onSuccess(LoginResponse response) {
				// all good!
				FirebaseAnalyticsHelper.logSignUp(FirebaseAnalyticsHelper.SignUpMethod.FACEBOOK);
				if (activity == null || !Session.instance().exists()) {
					return;
				}
				Intent intent = BaseActivity.getMainActivityIntent(activity, true, false);
				activity.startActivity(intent);
				ActivityCompat.finishAffinity(activity);
				
				// slide animation
				TransitionsHelper.setSlideFromLeft(activity);
			}
			
			// On failure the returned contract is merged into the session and the form is redrawn
			// and validated without stealing focus.
			@Override
			public void onFailure(FacebookRegisterContract contract) {
				RegisterSession data = accessor.get(LoginRegister04CityFragment.this);
				if (data != null) {
					data.setFacebook(contract);
					accessor.set(LoginRegister04CityFragment.this, data);
				}
				setData(data, false);
				validate(false);
			}
		});
	}
	
	/**
	 * Maps backend error codes to user feedback in priority order: the two email codes store a
	 * message in the session's _error_email, a captcha error shows a toast, and anything else
	 * shows a toast with all error codes appended.
	 */
	protected void handleBackendValidationError(BaseResponse response) {
		if (response == null) {
			return;
		}
		
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		RegisterSession mRegisterSession = accessor.get(LoginRegister04CityFragment.this);
		if (mRegisterSession == null) {
			return;
		}
		
		// Reset first so an email error from an earlier attempt does not survive a response with
		// different errors.
		mRegisterSession._error_email = null;
		
		if (response.hasErrors("error_validation_202") || response.hasFieldError("error_validation_202")) {
			mRegisterSession._error_email = getString(R.string.register_error_invalid_email);
		} else if (response.hasErrors("error_validation_203") || response.hasFieldError("error_validation_203")) {
			mRegisterSession._error_email = getString(R.string.register_error_email_exists);
		} else if (response.hasErrors("captcha_invalid")) {
			Toast.makeText(activity, R.string.error_captcha_unrecognized, Toast.LENGTH_LONG).show();
		} else {
			// toast with app code and debug information
			Toast.makeText(activity, BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, response.getAllErrors()), Toast.LENGTH_LONG).show();
		}
		
		// Only email errors reach this step: the session is stored again and the message is also
		// shown as a toast.
		if (!TextUtils.isEmpty(mRegisterSession._error_email)) {
			accessor.set(LoginRegister04CityFragment.this, mRegisterSession);
			Toast.makeText(activity, mRegisterSession._error_email, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void showAPIError(String debugMessage) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		Toast.makeText(activity, debugMessage, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void showAPIError(String toastText, String debugMessage) {
		// do nothing
	}
	
	@Override
	public void showAPIError(int subtitleResId, int messageResId) {
		// do nothing
	}
	
	@Override
	public void setProgressText(int subtitleResId) {
		// do nothing
	}
	
	@Override
	public boolean isFooterVisible() {
		// This step always keeps the shared footer shown, except while the keyboard listener hides
		// it.
		return true;
	}
	
	
	// locate
	
	@NeedsPermission({ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
	public void locateAndSearch() {
		// Clears the stored location before filling it from the device, so a failed lookup does
		// not leave the old city behind.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		BaseActivity.hideKeyboard(activity);
		
		RegisterSession mRegisterSession = accessor.get(LoginRegister04CityFragment.this);
		if (mRegisterSession == null) {
			return;
		}
		
		mRegisterSession._city = null;
		mRegisterSession._country = null;
		mRegisterSession._lat = null;
		mRegisterSession._lon = null;
		
		boolean showLoading = true;
		// fillLocation returning false is reported as GPS being off, and the session is not stored
		// or redrawn.
		if (!LocationHelper.fillLocation(activity, showLoading, mRegisterSession)) {
			Toast.makeText(activity, R.string.error_gps_off, Toast.LENGTH_SHORT).show();
			return;
		}
		
		accessor.set(LoginRegister04CityFragment.this, mRegisterSession);
		
		setData(mRegisterSession, true);
	}
	

	
	
	// permissions
	
	@OnShowRationale({ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
	public void showRationaleForLocation(PermissionRequest request) {
		((BaseActivity) getActivity()).showRationaleForLocation(request);
	}
	
	/**
	 * Each permission callback hands the dialog or message to the hosting BaseActivity, so this
	 * fragment must be shown inside one.
	 */
	@OnPermissionDenied({ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
	public void showDeniedForLocation() {
		((BaseActivity) getActivity()).showDeniedForLocation();
	}
	
	@OnNeverAskAgain({ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
	public void showNeverAskForLocation() {
		((BaseActivity) getActivity()).showNeverAskForLocation();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result to the dispatcher so that locateAndSearch or the denied handlers run
		// after the system permission dialog closes.
		LoginRegister04CityFragmentPermissionsDispatcher.onRequestPermissionsResult(LoginRegister04CityFragment.this, requestCode, grantResults);
	}
	
}
