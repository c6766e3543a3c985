/*
 * Second step of the change-password flow, where the user types a new password twice and submits
 * it. Both fields are filled from the session held by the host activity, and every edit repaints
 * the requirement rows and recomputes whether Next is enabled. On accept, the typed values are
 * copied back into that shared session, posted on the bus and sent to the server with the
 * session's token. The reply decides among a return transition, an error toast or closing the host
 * activity. The theme and keyboard listener are refreshed or attached in onResume and detached in
 * onPause.
 */
package com.bravelin.view.fragment.changepassword;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginChangePasswordTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.ChangePasswordContract;
import com.bravelin.api.contracts.ChangePasswordResponse;
import com.bravelin.api.contracts.ChangePasswordSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tools.validator.Validator;
import com.bravelin.view.activity.BaseActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginChangePassword02NewFragment extends LoginChangePasswordBaseFragment implements View.OnClickListener {

    /**
     * An empty Bundle is still set because onCreateView stops before wiring any view when
     * getArguments() is null.
     */
    public static LoginChangePassword02NewFragment instance() {
        Bundle args = new Bundle();

        LoginChangePassword02NewFragment fragment = new LoginChangePassword02NewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private View root;
    private TextView mTitle;
    private TextView mSubtitle;

    private ImageView mReveal1;
    private ImageView mReveal2;
    private EditText mText1;
    private EditText mText2;

    private View mInfo;
    private TextView mInfoTitle;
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

    private int colorValid;
    private int colorInvalid;

    private View mFill;
    private View mFooterContainer;

    private KeyboardLayoutListener mKeyboardListener;

    private UITheme mUI;

    private AppicClient mService;

    /**
     * Bridges this page and the activity-held session. set copies only the two new-password fields
     * onto the existing session object, so other fields such as the token survive each write.
     */
    private final GetterSetterWithSource<ChangePasswordSession, LoginChangePassword02NewFragment> accessor = new GetterSetterWithSource<ChangePasswordSession, LoginChangePassword02NewFragment>() {
        @Override
        public ChangePasswordSession get(LoginChangePassword02NewFragment source) {
            return source.getActivityData();
        }

        @Override
        public void set(LoginChangePassword02NewFragment source, ChangePasswordSession data) {
            ChangePasswordSession temp = source.getActivityData();
            temp._new = data._new;
            temp._new_repeat = data._new_repeat;
            source.setActivityData(temp);
        }
    };

    //region Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity hostActivity = getActivity();
        root = inflater.inflate(R.layout.fragment_login_change_password_02_new, container, false);

        // Validate host activity
        if (hostActivity == null) return root;

        // Validate arguments
        Bundle args = getArguments();
        // An early return here leaves every view field and mKeyboardListener null, which is why
        // onResume and onPause null-check the listener.
        if(args == null) return root;

        colorValid = ContextCompat.getColor(hostActivity, R.color.green);
        // colorInvalid starts as this resource color but is replaced by the theme text color once
        // setUI applies a theme.
        colorInvalid = ContextCompat.getColor(hostActivity, R.color.gray_22);

        // The client is built once per view with the token current at creation, and is reused for
        // the change request in attemptChange.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        mTitle = root.findViewById(R.id.title);
        mSubtitle = root.findViewById(R.id.subtitle);
        mInfo = root.findViewById(R.id.info);

        mReveal1 = root.findViewById(R.id.text_1_reveal);
        mReveal2 = root.findViewById(R.id.text_2_reveal);

        mInfoTitle = root.findViewById(R.id.info_title);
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

        ViewHelper.setClickListener(this, mReveal1, mReveal2);

        mText1 = root.findViewById(R.id.text_1);
        // Each edit re-runs updateValidationLayout, which enables Next only while this page is
        // current, so typing in a background page has no effect on the button.
        mText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) { updateValidationLayout(); }
        });

        mText2 = root.findViewById(R.id.text_2);
        mText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) { updateValidationLayout(); }
        });

        mFill = root.findViewById(R.id.fill);
        mFooterContainer = root.findViewById(R.id.footer);

        // While the soft keyboard is open, the title, subtitle, filler and footer views are hidden
        // to free space, and the activity footer is toggled along with them.
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int height) { toggleKeyboardVisible(true); }

            @Override
            protected void onKeyboardHidden() { toggleKeyboardVisible(false); }

            private void toggleKeyboardVisible(boolean visible) {
                boolean softVisible = ViewHelper.anyVisible(mTitle);
                if(softVisible == visible) return;

                ViewHelper.setVisible(mSubtitle, !visible);
                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mFill, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);

                toggleFooter(!visible);
            }
        };

        // Clearing mUI forces setUI to treat the first call as a theme change and paint
        // everything.
        mUI = null;
        setUI();
        // Setting the texts triggers both TextWatchers, so the requirement rows and Next state
        // reflect the stored session immediately.
        setData(accessor.get(this), true);

        return root;
    }

    private void setUI() {
        Context context = getContext();
        if(context == null) return;

        UITheme tempUI = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        // The views are repainted only on the first call or when the dark-mode flag flips, so the
        // call from every onResume is cheap when nothing changed.
        boolean uiChanged = mUI == null || mUI.isDark() != tempUI.isDark();

        mUI = tempUI;

        if(!uiChanged) {
            return;
        }

        ViewHelper.setBackgroundColorInt(root, mUI.getBackgroundColor());

        ViewHelper.setTextColorInt(mTitle, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSubtitle, mUI.getBackgroundTextColor());

        ViewHelper.setBackgroundResource(mText1, mUI.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
        ViewHelper.setTextColorInt(mText1, mUI.getBackgroundTextColor());

        ViewHelper.setBackgroundResource(mText2, mUI.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
        ViewHelper.setTextColorInt(mText2, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mInfoTitle, mUI.getBackgroundTextColor());

        // Unmet requirements use the normal text color of the theme, so the rows are re-validated
        // below to repaint them with the new color.
        colorInvalid = mUI.getBackgroundTextColor();

        ChangePasswordSession session = getData();
        validateRequirements(session == null ? "" : session._new);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the theme on each resume so a dark-mode switch made while paused is picked up.
        setUI();

        if(mKeyboardListener != null) mKeyboardListener.attach();
    }

    @Override
    public void onPause() {
        if(mKeyboardListener != null) mKeyboardListener.detach();

        super.onPause();
    }

    //endregion Fragment

    //region OnClickListener

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.text_1_reveal) togglePassword(mText1, mReveal1);
        else if (id == R.id.text_2_reveal) togglePassword(mText2, mReveal2);
    }

    private void togglePassword(EditText textView, ImageView iconView) {
        // The icon's tag holds the current reveal state, defaulting to false, and the negation is
        // passed so each tap flips it.
        ViewHelper.togglePassword(textView, iconView, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(iconView, false));
    }

    //endregion OnClickListener

    //region Validation

    @Override
    public boolean validate() {
        ChangePasswordSession data = getData();
        if(data == null) {
            return false;
        }

        if(!validateRequirements(data._new)) {
            return false;
        }

        if(TextUtils.isEmpty(data._new_repeat)) {
            return false;
        }

        return true;
    }

    private boolean validateRequirements(String text) {
        // Null becomes "", so the checks always receive a string. For empty input, all four rows
        // paint as unmet and the result is false.
        if(TextUtils.isEmpty(text)) text = "";

        Validator validator = new Validator();

        boolean valid = true;

        // Non-short-circuit & is used so every toggleValid call runs and every row is repainted,
        // even after an earlier check has already failed.
        valid = valid & toggleValid(mRequirementChImage, mRequirementChText, validator.isAtLeastLength(text, 7));
        valid = valid & toggleValid(mRequirementLoImage, mRequirementLoText, validator.hasAtLeastOneLowercaseCharacter(text));
        valid = valid & toggleValid(mRequirementUpImage, mRequirementUpText, validator.hasAtLeastOneUppercaseCharacter(text));
        valid = valid & toggleValid(mRequirementNuImage, mRequirementNuText, validator.hasAtLeastOneDigit(text));

        return valid;
    }

    /**
     * Paints one requirement row, icon image, tint and text color, from the flag and hands the
     * flag back so calls can be chained with &.
     */
    private boolean toggleValid(ImageView icon, TextView text, boolean valid) {
        ViewHelper.setImageResource(icon, valid ? R.drawable.ic_requirement_on_24dp : R.drawable.ic_requirement_off_24dp);
        ViewHelper.setTintInt(icon, valid ? colorValid : colorInvalid);

        ViewHelper.setTextColorInt(text, valid ? colorValid : colorInvalid);

        return valid;
    }

    //endregion Validation

    //region Storage

    @Override
    public boolean accept() {
        if(!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        // Writes the typed values into the activity session before it is posted and read back, so
        // the bus event and the request both see the new passwords.
        accessor.set(this, getData());

        CommunityRepository.instance().getBus().post(getActivityData());

        attemptChange(getActivityData());

        return true;
    }

    private void attemptChange(ChangePasswordSession session) {
        FragmentActivity hostActivity = getActivity();

        // Validate host activity
        if (hostActivity == null) return;

        // Checked before showProgress, so there is no spinner to reset when offline.
        if(!Connectivity.hasAny(hostActivity)) {
            Toast.makeText(hostActivity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        ChangePasswordContract contract = new ChangePasswordContract();
        contract.password1 = session._new;
        contract.password2 = session._new_repeat;
        // The token comes from the session, where the accessor's set leaves it untouched.
        contract.token = session._token;

        showProgress(true);

        mService.changePassword(contract).enqueue(new Callback<ChangePasswordResponse>() {
            @Override
            public void onResponse(Call<ChangePasswordResponse> call, Response<ChangePasswordResponse> response) {
                FragmentActivity hostActivity = getActivity();

                // Validate host activity
                if (hostActivity == null) return;

                if (!response.isSuccessful()) {
                    showProgress(false);

                    ViewHelper.shake(root);

                    // The body is read once and reused for both logging and parsing.
                    String bodyString = APIFabricLoggingInterceptor.bodyToString(response);

                    APIFabricLoggingInterceptor.logAPIException(call.request(), bodyString);

                    // An empty body is parsed as "{}", so parsing yields an object without the
                    // recognised errors and falls through to the generic error.
                    BaseResponse error = BaseResponse.fromJsonSafe(TextUtils.isEmpty(bodyString) ? "{}" : bodyString, BaseResponse.class);
                    if (error != null) {
                        if(error.hasNonFieldError("invalid_token")) {
                            // An invalid token posts a transition request with -1 on the bus and
                            // shows a long toast, skipping the generic error.
                            CommunityRepository.instance().getBus().post(new LoginChangePasswordTabsPagerAdapter.TransitionRequest(-1));
                            Toast.makeText(hostActivity, R.string.authentication_change_password_token_invalid, Toast.LENGTH_LONG).show();
                            return;

                        } else if(error.hasNonFieldError("passwords_do_not_match")) {
                            Toast.makeText(hostActivity, R.string.authentication_change_password_new_passwords_do_no, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    showUnknownAPIError();

                } else {
                    showProgress(false);

                    Toast.makeText(hostActivity, R.string.authentication_change_password_new_password_change, Toast.LENGTH_LONG).show();

                    // On success the whole host activity is closed through the base class.
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ChangePasswordResponse> call, Throwable t) {
                showProgress(false);

                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                showUnknownAPIError();
            }
        });
    }

    //endregion Storage

    //region Model

    private void setData(ChangePasswordSession data, boolean ui) {
        mText1.setText(data == null || TextUtils.isEmpty(data._new) ? "" : data._new);
        mText2.setText(data == null || TextUtils.isEmpty(data._new_repeat) ? "" : data._new_repeat);
    }

    /**
     * Builds a new session holding only the two field texts, with null for a field not created
     * yet. It does not carry the token or any other session field.
     */
    private ChangePasswordSession getData() {
        ChangePasswordSession data = new ChangePasswordSession();
        data._new = mText1 == null || mText1.getText() == null ? null : mText1.getText().toString();
        data._new_repeat = mText2 == null || mText2.getText() == null ? null : mText2.getText().toString();

        return data;
    }

    //endregion Model

    //region Helpers

    private void clearFocus() {
        mText1.clearFocus();
        mText2.clearFocus();

        BaseActivity.hideKeyboard(getActivity());
    }

    //endregion Helpers

    //region LoginChangePasswordBaseFragment

    @Override
    public boolean isFooterVisible() {
        // This step always asks for the activity footer to be shown.
        return true;
    }

    //endregion LoginChangePasswordBaseFragment
}
