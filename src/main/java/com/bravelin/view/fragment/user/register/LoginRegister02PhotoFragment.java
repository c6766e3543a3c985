/*
 * Runs one registration step in which the user picks a gender and an optional profile photo, then
 * submits everything collected so far. The gender choice lives in boolean tags on three text
 * views. The accessor copies it into the activity-wide RegisterSession that every step shares. A
 * photo comes from the system photo picker, a document picker or an ImagePicker result. Picker
 * images are squared by UCrop, and each photo is stored on the session as a PhotoUpload. On
 * accept, the session mode chooses a profile-details request or a Facebook registration; after
 * success an optional photo upload runs, then the main screen opens with the task cleared.
 */
package com.bravelin.view.fragment.user.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.BaseStatusResponse;
import com.bravelin.api.contracts.FacebookRegisterContract;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.PhotoUpload;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.progress.ProgressFileRequestBody;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.chat.ChatService;
import com.bravelin.session.Session;
import com.bravelin.stats.analytics.FirebaseAnalyticsHelper;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.ImageResizeHelper;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookDoneHandler;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Serves as both a registration step and an APIActivity, so API helpers can report errors back
 * through the showAPIError overloads below.
 */
public class LoginRegister02PhotoFragment extends LoginRegisterBaseFragment implements View.OnClickListener, APIActivity {

    private View root;
    private TextView mTitle;
    private View mFocus, mPhotoBackground;
    private ImageView mPhotoPlaceholder, mPhoto, mPhotoIcon;
    /**
     * Pixel size of the square preview, taken from 206dp when the view is created; Picasso resizes
     * and center-crops the chosen file to this on both sides.
     */
    private int mPhotoDisplaySize;
    private TextView mSubtitle;
    private TextView mGenderMale, mGenderFemale, mGenderOther, mGenderInfo;

    private View mFill, mFooterContainer;
    private KeyboardLayoutListener mKeyboardListener;
    /**
     * Keeps a reference to each resize target that upload builds; a target is added just before
     * its done callback is invoked.
     */
    private ArrayList<ImageResizeHelper.ResizeTarget> mTargets = new ArrayList<>();
    /**
     * Current colour theme, null until setUI runs; setUI compares its dark flag with a freshly
     * built theme to decide whether the views need recolouring.
     */
    private UITheme mUI;

    /**
     * System photo picker result; a null URI means the user backed out, so the session is left as
     * it was, otherwise the image goes straight to the crop screen.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickImage =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri == null) {
                    return;
                }
                startCrop(uri);
            });

    /**
     * Used when the system photo picker is unavailable; only a RESULT_OK result that carries a
     * data URI reaches the crop step, and a cancel or empty result is dropped.
     */
    private final ActivityResultLauncher<Intent> pickImageFallback =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                Uri uri = result.getData().getData();
                if (uri == null) {
                    return;
                }
                startCrop(uri);
            });

    /**
     * Connects this fragment to the activity-wide RegisterSession, so each step reads and writes
     * the same registration data.
     */
    private final GetterSetterWithSource<RegisterSession, LoginRegister02PhotoFragment> accessor = new GetterSetterWithSource<RegisterSession, LoginRegister02PhotoFragment>() {

        @Override
        public RegisterSession get(LoginRegister02PhotoFragment source) {
            return source.getActivityData();
        }

        @Override
        public void set(LoginRegister02PhotoFragment source, RegisterSession data) {
            // Only the gender is copied from data; its photo and other fields are ignored, which
            // is why callers that change _photo modify the fetched session object itself before
            // passing it back.
            RegisterSession session = source.getActivityData();
            session._gender = data._gender;
            source.setActivityData(session);
        }
    };

    /**
     * Supplies an empty arguments bundle, because onCreateView returns the bare layout without
     * binding any views when the arguments are null.
     */
    public static LoginRegister02PhotoFragment instance() {
        LoginRegister02PhotoFragment fragment = new LoginRegister02PhotoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        root = inflater.inflate(R.layout.fragment_login_register_02_photo, container, false);
        // Without an activity or arguments the inflated layout is returned unbound, so every view
        // field stays null.
        if (activity == null) {
            return root;
        }
        Bundle args = getArguments();
        if (args == null) {
            return root;
        }

        mTitle = this.root.findViewById(R.id.title);
        mFocus = this.root.findViewById(R.id.focus_thief);
        mPhotoBackground = this.root.findViewById(R.id.photo_background);
        mPhotoPlaceholder = this.root.findViewById(R.id.photo_placeholder);
        mPhoto = this.root.findViewById(R.id.photo);
        mPhotoIcon = this.root.findViewById(R.id.photo_icon);
        mPhotoDisplaySize = Tools.dpToPx(206);
        mSubtitle = this.root.findViewById(R.id.subtitle);
        mGenderFemale = this.root.findViewById(R.id.gender_female_text);
        mGenderMale = this.root.findViewById(R.id.gender_male_text);
        mGenderOther = this.root.findViewById(R.id.gender_other_text);
        mGenderInfo = this.root.findViewById(R.id.gender_info);

        // One listener handles all six views; onClick tells them apart by view id.
        ViewHelper.setClickListener(this, mPhoto, mPhotoIcon, mPhotoPlaceholder, mGenderFemale, mGenderMale, mGenderOther);

        mFill = this.root.findViewById(R.id.fill);
        mFooterContainer = this.root.findViewById(R.id.footer);
        // While the soft keyboard is open this hides the title, filler, gender hint and footer,
        // and restores them when it closes; it is attached in onResume and detached in onPause.
        mKeyboardListener = new KeyboardLayoutListener(this.root) {
            @Override
            protected void onKeyboardShown(int heightDiff) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean keyboardVisible) {
                // Returns early when the title already has the wanted state: for example, keyboard
                // shown with the title already hidden gives false != true, so nothing is toggled
                // twice.
                if (ViewHelper.anyVisible(mTitle) != keyboardVisible) {
                    return;
                }
                ViewHelper.setVisible(mTitle, !keyboardVisible);
                ViewHelper.setVisible(mFill, !keyboardVisible);
                ViewHelper.setVisible(mGenderInfo, !keyboardVisible);
                ViewHelper.setVisible(mFooterContainer, !keyboardVisible);
                toggleFooter(!keyboardVisible);
            }
        };
        // Moves focus to the focus_thief view and hides the keyboard, so the step opens with no
        // field focused.
        clearFocus();

        // Resetting the theme makes setUI treat it as changed and colour every newly inflated
        // view, even if an older view instance had already set a theme.
        mUI = null;
        setUI();
        RegisterSession session = accessor.get(this);
        // Restores the gender selection and the photo preview from whatever earlier steps or a
        // recreated instance left in the session.
        setData(session, true);

        return root;
    }

    /**
     * Rebuilds the default theme for the current dark-mode state each time, but recolours views
     * only when there was no theme yet or the dark flag flipped, so repeated onResume calls with
     * the same mode do nothing visible.
     */
    private void setUI() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        boolean themeChanged;
        UITheme newTheme = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        themeChanged = (mUI == null || mUI.isDark() != newTheme.isDark());
        mUI = newTheme;
        if (!themeChanged) {
            return;
        }
        ViewHelper.setBackgroundColorInt(root, mUI.getBackgroundColor());
        ViewHelper.setTextColorInt(mTitle, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSubtitle, mUI.getBackgroundTextColor());
        ViewHelper.setBackgroundResource(mPhotoBackground, mUI.isDark() ? R.drawable.ic_register_photo_background_dark : R.drawable.ic_register_photo_background_light);
        ViewHelper.setTint(mPhotoPlaceholder, mUI.isDark() ? R.color.gray_22 : R.color.gray_c8c5ca);
        ViewHelper.setBackgroundTintInt(mPhotoIcon, mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(mGenderInfo, mUI.getBackgroundTextColorOpaque());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the theme in case dark mode changed while the fragment was paused.
        setUI();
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
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.gender_female_text:
            case R.id.gender_male_text:
            case R.id.gender_other_text:
                // Each call passes true only for the tapped view, so exactly one gender is
                // enabled; tapping male gives female false, male true, other false.
                toggleGender(mGenderFemale, v.getId() == R.id.gender_female_text);
                toggleGender(mGenderMale, v.getId() == R.id.gender_male_text);
                toggleGender(mGenderOther, v.getId() == R.id.gender_other_text);
                break;
            case R.id.photo:
            case R.id.photo_placeholder:
            case R.id.photo_icon:
                // The photo, its placeholder and its icon all open the same picker.
                openPhotoPicker();
                break;
        }
    }

    private void toggleGender(TextView textView, boolean enabled) {
        // Before a theme exists nothing is restyled, and the selection tag is also left unchanged.
        if (mUI == null) {
            return;
        }
        ViewHelper.setBackgroundResource(textView, enabled
                ? mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp
                : mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp);
        ViewHelper.setTextColorInt(textView, enabled ? mUI.getPrimaryTextColor() : mUI.getBackgroundTextColor());
        // This boolean tag is the only record of the selection; getData reads it back from the
        // views.
        ViewHelper.setTag(enabled, textView);
    }

    @Override
    public boolean validate() {
        return validate(true);
    }

    /**
     * With a context attached this returns true, because getData builds a new session on every
     * call.
     */
    public boolean validate(boolean applyHints) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        RegisterSession data = getData();
        return data != null;
    }

    /**
     * Shakes the root on failed validation; otherwise it writes the chosen gender into the shared
     * session and starts the request that matches the session mode. It returns true as soon as a
     * request starts, before any network result arrives.
     */
    @Override
    public boolean accept() {
        if (!validate(false)) {
            ViewHelper.shake(root);
            return false;
        }

        accessor.set(this, getData());
        RegisterSession session = accessor.get(this);
        if (session == null) {
            return false;
        }

        // Register, fill-missing and edit modes all send profile details, and the Facebook mode
        // sends a Facebook registration; for any other mode nothing is sent, yet true is still
        // returned.
        if (session.isModeRegister() || session.isModeFillMissing() || session.isModeEdit()) {
            attemptRegister();
        } else if (session.isModeFacebook()) {
            attemptFacebookLogin();
        }

        return true;
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    @Override
    public void setProgressText(int labelResourceId) {
        // nothing
    }

    /**
     * Applies a session to the screen: the preview is shown only when the session holds a photo
     * file, which Picasso loads resized and center-cropped to the display size.
     */
    private void setData(RegisterSession session, boolean first) {
        Integer gender = session != null ? session._gender : null;
        File photo = session != null && session._photo != null ? session._photo.file : null;

        // A missing session or gender falls back to female, so a fresh session with a null _gender
        // shows female selected and male and other off.
        if (gender == null) {
            gender = RegisterSession.Genders.GenderFemale;
        }

        toggleGender(mGenderFemale, gender != null && gender == RegisterSession.Genders.GenderFemale);
        toggleGender(mGenderMale, gender != null && gender == RegisterSession.Genders.GenderMale);
        // The other option is enabled for any gender value besides female and male.
        toggleGender(mGenderOther, gender == null || (gender != RegisterSession.Genders.GenderFemale && gender != RegisterSession.Genders.GenderMale));
        ViewHelper.setVisible(mPhoto, photo != null);
        if (photo != null) {
            Picasso.get()
                    .load(photo)
                    .resize(mPhotoDisplaySize, mPhotoDisplaySize)
                    .centerCrop()
                    .into(mPhoto);
        }
    }

    /**
     * Builds a new session holding only the gender from the view tags: female wins when its tag is
     * true, then male, else other; no photo is included, so callers that need one set _photo on
     * the result.
     */
    private RegisterSession getData() {
        RegisterSession session = new RegisterSession();
        session._gender = ViewHelper.getTagBoolean(mGenderFemale, true) ? RegisterSession.Genders.GenderFemale : (ViewHelper.getTagBoolean(mGenderMale, true) ? RegisterSession.Genders.GenderMale : RegisterSession.Genders.GenderOther);
        return session;
    }

    private void clearFocus() {
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    /**
     * Copies the collected registration into the login response from Session and sends it as
     * profile details. On a clean response it stores that response as the new session, uploads the
     * photo if there is one, then runs the status check before opening the main screen.
     */
    public void attemptRegister() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        showProgress(true);

        RegisterSession session = accessor.get(this);
        if (session == null) {
            return;
        }
        FirebaseDynamicLinksManager.storeInstallReasonInstallSource(activity, session);

        // This object is filled field by field here and passed to Session.set only after the
        // server accepts it.
        LoginResponse loginResponse = Session.instance().get();
        loginResponse.language = AppLanguage.getTwoLetter();
        loginResponse.first_name = session._first_name;
        loginResponse.last_name = session._last_name;
        loginResponse.nick_name = session._nick_name;
        loginResponse.email = session._email;
        // _birthday must be non-null by this step; it is sent as a string in the API date format.
        loginResponse.birth_date = APIClient.DateFormat.format(session._birthday.getTime());
        loginResponse.city = session._city;
        loginResponse.country = session._country;
        loginResponse.country_name = AutocompleteCityEntry.getCountryTranslation(session._country);
        loginResponse.gender = session._gender;
        loginResponse.setLat(session._lat == null ? null : session._lat);
        loginResponse.setLon(session._lon == null ? null : session._lon);
        // Errors, status and update data left from earlier responses are reset before the object
        // is sent and later stored.
        loginResponse.clearErrors();
        loginResponse.status = 1;
        loginResponse.app_update = null;
        SettingsContract settings = loginResponse.settings;
        settings.nick_name = loginResponse.nick_name;
        if (settings.privacy == null) {
            settings.privacy = new SettingsContract.Privacy();
        }
        // display_name is 1 when the nick name is empty and 0 otherwise; an empty nick name gives
        // 1.
        settings.privacy.display_name = (TextUtils.isEmpty(settings.nick_name) ? 1 : 0);

        // Coordinates are looked up from the city only when both are missing; a single set
        // coordinate is kept as it is.
        if (loginResponse.lon == null && loginResponse.lat == null) {
            LocationHelper.fillLatLonFromCity(activity, loginResponse);
        }

        // Only in the Facebook mode does a missing location or country fall back to a fixed
        // country code and fixed coordinates; other modes keep the gap and are stopped by the next
        // check.
        if (!loginResponse.hasLonLat() || TextUtils.isEmpty(loginResponse.country)) {
            if (session.isModeFacebook()) {
                loginResponse.setCountry("NL");
                loginResponse.setLon(5.0754254);
                loginResponse.setLat(52.3640250);
            }
        }

        // Without both coordinates and a country the request is not sent; progress is hidden and a
        // city-not-found message is shown.
        if (!loginResponse.hasLonLat() || TextUtils.isEmpty(loginResponse.country)) {
            showProgress(false);
            Toast.makeText(activity, R.string.error_city_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        // The service carries the current token and is reused below for the photo upload.
        AppicClient service = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        Call<BaseStatusResponse> call = service.setProfileDetails(loginResponse);
        call.enqueue(new Callback<BaseStatusResponse>() {

            @Override
            public void onResponse(Call<BaseStatusResponse> call, Response<BaseStatusResponse> response) {
                // A response that arrives after the fragment has detached is dropped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                showProgress(false);

                // A 2xx with no body or with errors stops here; for a non-2xx code
                // LoginActivity.handleAPIErrors gets the first try, and the generic error shows
                // only when it does not handle the code.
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
                } else {
                    if (!LoginActivity.handleAPIErrors(activity, response.code(), false)) {
                        showUnknownAPIError();
                    }
                    return;
                }

                // Only a clean response gets this far: the response and settings become the
                // session, the chat service is notified and the HTTP cache is cleared.
                Session.instance().set(loginResponse);
                Session.instance().setSettings(settings);
                ChatService.sessionChanged(activity);
                CacheHelper.clearCache(activity);

                // Upload success and upload failure both end in proceed, so a failed photo upload
                // shows a message but never blocks registration.
                DoneHandler<Photo> doneHandler = new DoneHandler<Photo>() {
                    private void proceed() {
                        showProgress(true);
                        LoginActivity.attemptCheckStatus(activity, new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null) {
                                    return;
                                }
                                // If the status check leaves no session, the main screen is not
                                // opened.
                                if (!Session.instance().exists()) {
                                    return;
                                }
                                showProgress(false);
                                Intent intent = BaseActivity.getMainActivityIntent(activity, true, false);
                                activity.startActivity(intent);
                                // finishAffinity closes every activity below in this task, so Back
                                // cannot return to the registration screens.
                                ActivityCompat.finishAffinity(activity);

                                TransitionsHelper.setSlideFromRight(activity);
                            }
                        });
                    }

                    @Override
                    public void onDone(Photo successData) {
                        proceed();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (activity == null) {
                            return;
                        }

                        int statusCode = 0;
                        if (throwable instanceof HttpException) {
                            statusCode = ((HttpException) throwable).code();
                        }
                        // An HttpException with code 413 shows the request-too-large message; any
                        // other code, or a non-HTTP throwable whose statusCode stays 0, shows the
                        // generic error.
                        if (statusCode != 413) {
                            Toast.makeText(activity, R.string.error_api_unknown, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, R.string.error_api_request_too_large, Toast.LENGTH_LONG).show();
                        }
                        proceed();
                    }
                };

                // Without a photo the handler runs at once with null and no upload is made.
                if (session._photo != null) {
                    upload(session._photo, service, doneHandler);
                } else {
                    doneHandler.onDone(null);
                }

                // Logged as a phone sign-up when the response has a phone number, else as email;
                // this runs right after the upload starts, not after it finishes.
                FirebaseAnalyticsHelper.logSignUp(TextUtils.isEmpty(loginResponse.phone_number) ? FirebaseAnalyticsHelper.SignUpMethod.EMAIL : FirebaseAnalyticsHelper.SignUpMethod.PHONE);
            }

            @Override
            public void onFailure(Call<BaseStatusResponse> call, Throwable t) {
                // Network-level failures hide progress, log the request with the exception and
                // show the generic error.
                showProgress(false);

                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                showUnknownAPIError();
            }
        });
    }

    /**
     * Fills the Facebook request stored on the session with the collected fields and applies the
     * same location fallback and check as attemptRegister. It needs an access token and id, then
     * passes the request to LoginFacebookActivity; on success the optional photo upload runs
     * before the main screen opens.
     */
    public void attemptFacebookLogin() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        showProgress(true);

        RegisterSession session = accessor.get(this);
        if (session == null) {
            return;
        }
        FirebaseDynamicLinksManager.storeInstallReasonInstallSource(activity, session);

        // The request held in session._data is modified directly, so fields it got in earlier
        // steps travel with it.
        FacebookRegisterContract facebookLoginRequest = session._data;
        facebookLoginRequest.setFirstName(session._first_name);
        facebookLoginRequest.setLastName(session._last_name);
        facebookLoginRequest.setEmail(session._email);
        facebookLoginRequest.setBirthDate(APIClient.DateFormat.format(session._birthday.getTime()));
        facebookLoginRequest.clearBirthDateCalendar();
        facebookLoginRequest.setCity(session._city);
        facebookLoginRequest.setCountry(session._country);
        facebookLoginRequest.setCountry_name(AutocompleteCityEntry.getCountryTranslation(session._country));
        facebookLoginRequest.setLat(session._lat == null ? null : session._lat);
        facebookLoginRequest.setLon(session._lon == null ? null : session._lon);
        facebookLoginRequest.setGender(session._gender);

        // As in attemptRegister, the city lookup runs only when both coordinates are null.
        if (facebookLoginRequest.getLat() == null && facebookLoginRequest.getLon() == null) {
            LocationHelper.fillLatLonFromCity(activity, facebookLoginRequest);
        }

        if (!facebookLoginRequest.hasLonLat() || TextUtils.isEmpty(facebookLoginRequest.getCountry())) {
            if (session.isModeFacebook()) {
                facebookLoginRequest.setCountry("NL");
                facebookLoginRequest.setLon(5.0754254);
                facebookLoginRequest.setLat(52.3640250);
            }
        }

        if (!facebookLoginRequest.hasLonLat() || TextUtils.isEmpty(facebookLoginRequest.getCountry())) {
            showProgress(false);
            Toast.makeText(activity, R.string.error_city_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        // Without a token or id this logs out of Facebook, shows the Facebook error with code
        // "004" and sends nothing.
        if (TextUtils.isEmpty(facebookLoginRequest.fb_access_token) || TextUtils.isEmpty(facebookLoginRequest.fb_id)) {
            showProgress(false);
            FacebookHelper.callFacebookLogout();
            Toast.makeText(activity, BaseActivity.getStringWithCode(activity, R.string.error_api_facebook, "004"), Toast.LENGTH_SHORT).show();
            return;
        }

        FacebookDoneHandler handler = new FacebookDoneHandler() {
            @Override
            public void onSuccess(LoginResponse successData) {
                // The sign-up is logged before the activity check, so it is recorded even if the
                // fragment has detached.
                FirebaseAnalyticsHelper.logSignUp(FirebaseAnalyticsHelper.SignUpMethod.FACEBOOK);

                if (activity == null) {
                    return;
                }

                DoneHandler<Photo> doneHandler = new DoneHandler<Photo>() {

                    // Unlike registration there is no status check here; the main screen opens
                    // only if a session exists, sliding in from the left.
                    private void proceed() {
                        if (Session.instance().exists()) {
                            Intent intent = BaseActivity.getMainActivityIntent(activity, true, false);
                            activity.startActivity(intent);
                            ActivityCompat.finishAffinity(activity);

                            TransitionsHelper.setSlideFromLeft(activity);
                        }
                    }

                    @Override
                    public void onDone(Photo successData) {
                        proceed();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (activity == null) {
                            return;
                        }

                        int statusCode = 0;
                        if (throwable instanceof HttpException) {
                            statusCode = ((HttpException) throwable).code();
                        }
                        if (statusCode != 413) {
                            Toast.makeText(activity, R.string.error_api_unknown, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, R.string.error_api_request_too_large, Toast.LENGTH_LONG).show();
                        }
                        proceed();
                    }
                };

                if (session._photo != null) {
                    // The service is built here because only now does Session hold the token from
                    // the Facebook login.
                    AppicClient service = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
                    upload(session._photo, service, doneHandler);
                } else {
                    doneHandler.onDone(null);
                }
            }

            // Data returned on failure is stored with setFacebook on the fetched session object,
            // written back, and the screen is refreshed from that session.
            @Override
            public void onFailure(FacebookRegisterContract data) {
                RegisterSession session = accessor.get(LoginRegister02PhotoFragment.this);
                if (session != null) {
                    session.setFacebook(data);
                    accessor.set(LoginRegister02PhotoFragment.this, session);
                }
                setData(session, false);
                validate(false);
            }
        };

        LoginFacebookActivity.attemptFacebookLogin(this, facebookLoginRequest, handler);
    }

    /**
     * Maps server error codes to messages: error_validation_202 means invalid email and
     * error_validation_203 means the email already exists. Both are stored as _error_email and
     * also shown as a toast. A captcha error gets its own toast, and any other error shows the
     * generic message with all error codes appended.
     */
    protected void handleBackendValidationError(BaseResponse response) {
        if (response == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        RegisterSession data = accessor.get(this);
        if (data == null) {
            return;
        }
        // Cleared first, so an email error from an earlier response does not stay on the session.
        data._error_email = null;
        if (response.hasErrors("error_validation_202") || response.hasFieldError("error_validation_202")) {
            data._error_email = getString(R.string.register_error_invalid_email);
        } else if (response.hasErrors("error_validation_203") || response.hasFieldError("error_validation_203")) {
            data._error_email = getString(R.string.register_error_email_exists);
        } else if (response.hasErrors("captcha_invalid")) {
            Toast.makeText(activity, R.string.error_captcha_unrecognized, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, response.getAllErrors()), Toast.LENGTH_LONG).show();
        }
        if (!TextUtils.isEmpty(data._error_email)) {
            accessor.set(this, data);
            Toast.makeText(activity, data._error_email, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The title-and-message overloads are ignored; only the message-only overload shows a toast.
     */
    @Override
    public void showAPIError(String title, String message) {
        // ignore
    }

    @Override
    public void showAPIError(String message) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAPIError(int titleResourceId, int messageResourceId) {
        // ignore
    }

    /**
     * Handles an ImagePicker result: the first image, or none, replaces the photo. The photo is
     * set on both the shared session and the fresh getData copy, because accessor.set copies only
     * the gender and getData carries no photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            Image image = ImagePicker.getFirstImageOrNull(data);

            RegisterSession session = accessor.get(this);
            if (session == null) {
                return;
            }

            if (image != null) {
                session._photo = new PhotoUpload();
                // The picker's long id is narrowed to an int for PhotoUpload.
                session._photo.id = (int) image.getId();
                session._photo.path = image.getPathWithFallback();
                session._photo.name = image.getName();
                session._photo.file = new File(session._photo.path);
            } else {
                session._photo = null;
            }
            accessor.set(this, session);
            session = getData();
            if (session == null) {
                return;
            }

            if (image != null) {
                session._photo = new PhotoUpload();
                session._photo.id = (int) image.getId();
                session._photo.path = image.getPathWithFallback();
                session._photo.name = image.getName();
                session._photo.file = new File(session._photo.path);
            } else {
                session._photo = null;
            }

            setData(session, false);
        }

        // Every result, handled or not, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a 1920 px JPEG resize target at quality 90 whose done callback sends photo.file as a
     * multipart part named "photo"; the target's onDone is called directly with the original file.
     * A 2xx result goes to doneHandler.onDone with the body; a non-2xx result is wrapped in an
     * HttpException for onFailure, where the 413 check reads its code.
     */
    private void upload(final PhotoUpload photo, final AppicClient service, final DoneHandler<Photo> doneHandler) {
        // The id is only passed to the progress request body, whose callbacks all do nothing.
        final long id = photo.getId();
        final ImageResizeHelper.ResizeTarget target = new ImageResizeHelper.ResizeTarget(1920, 1920, Bitmap.CompressFormat.JPEG, 90, new DoneHandler<File>() {

            @Override
            public void onDone(File successData) {
                ProgressFileRequestBody body = new ProgressFileRequestBody(photo.file, id, 0, "image", new ProgressFileRequestBody.UploadCallbacks() {
                    @Override
                    public void onProgressUpdate(long id, int percentage) {
                        // Ignore
                    }

                    @Override
                    public void onError(long id, Throwable throwable) {
                        // Ignore
                    }

                    @Override
                    public void onFinish(long id) {
                        // Ignore
                    }
                });

                MultipartBody.Part part = MultipartBody.Part.createFormData("photo", photo.name, body);
                service.photoProfileUpload(part).enqueue(new Callback<Photo>() {
                    @Override
                    public void onResponse(Call<Photo> call, Response<Photo> response) {
                        if (response.isSuccessful()) {
                            if (doneHandler != null) {
                                doneHandler.onDone(response.body());
                            }
                        } else {
                            if (doneHandler != null) {
                                doneHandler.onFailure(new HttpException(response));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Photo> call, Throwable t) {
                        if (doneHandler != null) {
                            doneHandler.onFailure(t);
                        }

                        // The failure is logged with its request after the handler has been told.
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                if (doneHandler != null) {
                    doneHandler.onFailure(t);
                }
            }
        });
        mTargets.add(target);
        target.onDone(photo.file);
    }

    /**
     * Creates an empty, uniquely named JPEG in the cache dir as the crop destination and launches
     * UCrop with a 1:1 aspect, at most 1920x1920, quality 90, a circular overlay and theme
     * colours. It reads mUI, which setUI has set when a context was present at view creation.
     */
    private void startCrop(Uri sourceUri) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            File output = new File(context.getCacheDir(), UUID.randomUUID().toString() + ".jpg");
            if (!output.exists()) {
                //noinspection ResultOfMethodCallIgnored
                output.createNewFile();
            }

            Uri destinationUri = Uri.fromFile(output);
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(90);
            options.withAspectRatio(1, 1);
            options.withMaxResultSize(1920, 1920);
            options.setCircleDimmedLayer(true);
            options.setToolbarTitle(getString(R.string.login_register_step_02_crop_title));
            options.setToolbarColor(mUI.getBackgroundColor());
            options.setToolbarWidgetColor(mUI.getBackgroundTextColor());
            options.setActiveControlsWidgetColor(mUI.getPrimaryColor());
            options.setStatusBarColor(mUI.getBackgroundColor());
            options.setLogoColor(mUI.getBackgroundColor());
            options.setRootViewBackgroundColor(mUI.getBackgroundColor());
            options.setCropFrameColor(Color.TRANSPARENT);
            options.setCropGridColor(Color.TRANSPARENT);

            Intent intent = UCrop.of(sourceUri, destinationUri)
                    .withOptions(options)
                    .getIntent(context);
            cropImageLauncher.launch(intent);
        } catch (Throwable t) {
            Timber.e(t);
            Toast.makeText(getContext(), "Error creating file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a RESULT_OK crop with data continues; the output URI becomes a new PhotoUpload, and a
     * null output clears the photo.
     */
    private final ActivityResultLauncher<Intent> cropImageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Activity activity = getActivity();
                if (activity == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                Uri resultUri = UCrop.getOutput(result.getData());
                RegisterSession session = accessor.get(this);
                if (session == null) {
                    return;
                }
                // One random int, possibly negative, labels the photo in both the shared session
                // and the getData copy.
                int photoId = new Random().nextInt();

                if (resultUri != null) {
                    session._photo = new PhotoUpload();
                    session._photo.id = photoId;
                    session._photo.file = new File(resultUri.getPath());
                    session._photo.path = session._photo.file.getAbsolutePath();
                    session._photo.name = session._photo.file.getName();
                } else {
                    session._photo = null;
                }
                accessor.set(this, session);
                RegisterSession data = getData();
                if (data == null) {
                    return;
                }
                // The photo is set again on the fresh copy because getData returns only the
                // gender, and setData needs the file to show the preview.
                if (resultUri != null) {
                    data._photo = new PhotoUpload();
                    data._photo.id = photoId;
                    data._photo.file = new File(resultUri.getPath());
                    data._photo.path = data._photo.file.getAbsolutePath();
                    data._photo.name = data._photo.file.getName();
                } else {
                    data._photo = null;
                }
                setData(data, false);
            });

    /**
     * Uses the system photo picker for images only when the device has it, otherwise an
     * ACTION_OPEN_DOCUMENT picker for openable images; both results go to startCrop.
     */
    private void openPhotoPicker() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(activity)) {
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build();
            pickImage.launch(request);
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            pickImageFallback.launch(galleryIntent);
        }
    }
}
