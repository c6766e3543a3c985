/*
 * Third registration step, which lets the user pick male or female and stores the choice in the
 * shared registration session. The choice is kept only in the views: toggle styles a button as
 * selected or not, and a visible check icon marks the selected one. getData reads the icons back
 * into a new RegisterSession, and setData does the reverse from the activity's session. accept
 * validates that choice, writes only the gender into the activity's session through the accessor,
 * and posts a page transition on the repository bus.
 */
package com.bravelin.view.fragment.user.register;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.view.activity.BaseActivity;

public class LoginRegister03GenderFragment extends LoginRegisterBaseFragment implements View.OnClickListener {

    //region Constants

    private final GetterSetterWithSource<RegisterSession, LoginRegister03GenderFragment> accessor = new GetterSetterWithSource<RegisterSession, LoginRegister03GenderFragment>() {
        @Override
        public RegisterSession get(LoginRegister03GenderFragment o) {
            return o.getActivityData();
        }

        // Fetches the activity's stored session and replaces only _gender, so data from earlier
        // steps is kept.
        @Override
        public void set(LoginRegister03GenderFragment o, RegisterSession value) {
            RegisterSession oldValue = o.getActivityData();

            oldValue._gender = value._gender;

            o.setActivityData(oldValue);
        }
    };

    //endregion Constants

    //region Controls

    private View root;

    private View mTitle;
    private View mFocus;

    private View mGenderContainer;
    private View mGenderMaleContainer;
    private TextView mGenderMaleText;
    private ImageView mGenderMaleIcon;
    private View mGenderFemaleContainer;
    private TextView mGenderFemaleText;
    private ImageView mGenderFemaleIcon;
    /**
     * Shown with a message or hidden through the local setError.
     */
    private TextView mGenderError;

    private View mInfoContainer;
    private View mInfoTitle;
    private ImageView mInfoTitleIcon;
    private View mInfo;

    private View mFill;
    private View mFooterContainer;

    //endregion Controls

    //region Init

    public static LoginRegister03GenderFragment instance() {
        LoginRegister03GenderFragment self = new LoginRegister03GenderFragment();
        Bundle args = new Bundle();
        self.setArguments(args);
        return self;
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        root = inflater.inflate(R.layout.fragment_login_register_03_gender, container, false);

        if (activity == null)
            return root;
        if (getArguments() == null)
            return root;

        mTitle = root.findViewById(R.id.title);
        mFocus = root.findViewById(R.id.focus_thief);

        mGenderContainer = root.findViewById(R.id.gender_container);
        mGenderMaleContainer = root.findViewById(R.id.gender_male_container);
        mGenderMaleText = root.findViewById(R.id.gender_male_text);
        mGenderMaleIcon = root.findViewById(R.id.gender_male_icon);
        mGenderFemaleContainer = root.findViewById(R.id.gender_female_container);
        mGenderFemaleText = root.findViewById(R.id.gender_female_text);
        mGenderFemaleIcon = root.findViewById(R.id.gender_female_icon);
        mGenderError = root.findViewById(R.id.gender_error_text);

        mInfoContainer = root.findViewById(R.id.info_container);
        mInfoTitle = root.findViewById(R.id.info_title);
        mInfoTitleIcon = root.findViewById(R.id.info_title_icon);
        mInfo = root.findViewById(R.id.info);

        // Both gender buttons and the info header share onClick below.
        ViewHelper.setClickListener(this, mGenderMaleContainer, mGenderFemaleContainer, mInfoTitle);

        // Restores any gender already in the session; with none, both buttons are drawn
        // unselected.
        setData(accessor.get(this), true);

        mFill = root.findViewById(R.id.fill);
        mFooterContainer = root.findViewById(R.id.footer);

        return root;
    }

    //endregion Init

    //region Clicks

    @Override
    public void onClick(View v) {
        if (getActivity() == null)
            return;

        switch (v.getId()) {
            case R.id.gender_female_container:
            case R.id.gender_male_container:
                // Selecting one button always deselects the other, so at most one check icon is
                // visible, which getData relies on.
                boolean male = v.getId() == R.id.gender_male_container;

                toggle(mGenderMaleContainer, mGenderMaleText, mGenderMaleIcon, male);
                toggle(mGenderFemaleContainer, mGenderFemaleText, mGenderFemaleIcon, !male);

                // Refreshes the validation layout, since a selection may clear a required-field
                // error.
                updateValidationLayout();

                break;
            case R.id.info_title:
                // Expands or collapses the info text, showing an up chevron while it is expanded.
                boolean visible = !ViewHelper.anyVisible(mInfo);

                ViewHelper.setImageResource(mInfoTitleIcon, visible ? R.drawable.ic_login_chevron_up : R.drawable.ic_login_chevron_down);
                ViewHelper.setVisible(mInfo, visible);

                break;
        }
    }

    /**
     * Applies the selected or unselected look: filled background, light text and a visible icon,
     * or an outline, gray text and a hidden icon.
     */
    public void toggle(View container, TextView text, ImageView icon, boolean toggle) {
        ViewHelper.setBackgroundResource(container, toggle ? R.drawable.bg_appic_64dp : R.drawable.bg_black_outline_64dp);
        ViewHelper.setTextColor(text, toggle ? R.color.text_light : R.color.gray_22);
        ViewHelper.setVisible(icon, toggle);
    }

    //endregion Clicks

    //region Validation

    @Override
    public boolean validate() {
        return validate(true);
    }

    /**
     * With silent true the gender is still checked but the local setError leaves the error view
     * untouched; accept passes false so the message appears.
     */
    public boolean validate(boolean silent) {
        Context context = getContext();

        if (context == null)
            return false;

        RegisterSession data = getData();

        if (data == null)
            return false;

        // Clears any earlier error first, so a later valid choice removes the old message.
        setError(mGenderError, null, silent);

        if (data._gender == null) {
            setError(mGenderError, context.getString(R.string.validation_field_required), silent);

            return false;
        }

        return true;
    }

    private void setError(TextView view, String message, boolean silent) {
        // Silent checks and a detached fragment both return before touching the view.
        if (silent) return;
        if (getActivity() == null) return;

        ViewHelper.setOrHide(view, message);
    }

    @Override
    public boolean accept() {
        if (!validate(false)) {
            ViewHelper.shake(root);

            return false;
        }

        // Only the gender read from the icons is copied into the activity session.
        accessor.set(this, getData());

        // Asks the pager, through the repository bus, for a transition request with value 1.
        CommunityRepository.instance().getBus().post(new LoginRegisterTabsPagerAdapter.TransitionRequest(1));

        return true;
    }

    //endregion Validation

    //region Data

    private void setData(RegisterSession data, boolean loading) {
        // A missing session is treated the same as no gender chosen.
        Integer gender = data != null ? data._gender : null;

        toggle(mGenderMaleContainer, mGenderMaleText, mGenderMaleIcon, gender != null && gender == RegisterSession.Genders.GenderMale);
        toggle(mGenderFemaleContainer, mGenderFemaleText, mGenderFemaleIcon, gender != null && gender == RegisterSession.Genders.GenderFemale);
    }

    private RegisterSession getData() {
        RegisterSession data = new RegisterSession();

        // The male icon is checked first; if neither icon is visible the value falls through to 0.
        data._gender = ViewHelper.anyVisible(mGenderMaleIcon)
                ? RegisterSession.Genders.GenderMale
                : ViewHelper.anyVisible(mGenderFemaleIcon)
                ? RegisterSession.Genders.GenderFemale
                : 0;

        // 0 is only a placeholder for no choice and becomes null, so an untouched page fails
        // validation as a required field.
        if (data._gender == 0)
            data._gender = null;

        return data;
    }

    //endregion Data

    private void clearFocus() {
        // Pulls focus away from any input before hiding the soft keyboard.
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }
}
