/*
 * Second registration step, which collects a birth date through a date picker and writes it into
 * the shared registration session. The birth date text view is the fragment's only working copy:
 * setData formats a session into it, and getData parses it back into a fresh RegisterSession.
 * accept validates that copy, writes only the birthday into the activity's session through the
 * accessor, and posts a page transition on the repository bus. While the soft keyboard is open, a
 * keyboard listener attached in onResume and detached in onPause hides the title, the info block,
 * the filler and the footer.
 */
package com.bravelin.view.fragment.user.register;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.util.Calendar;

public class LoginRegister02AgeFragment extends LoginRegisterBaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    //region Constants

    private static Calendar initialValue = Calendar.getInstance();
    /**
     * Reads and writes the session held by the activity; set copies only _birthday onto the stored
     * session so fields filled by other steps are kept.
     */
    private final GetterSetterWithSource<RegisterSession, LoginRegister02AgeFragment> accessor = new GetterSetterWithSource<RegisterSession, LoginRegister02AgeFragment>() {
        @Override
        public RegisterSession get(LoginRegister02AgeFragment o) {
            return o.getActivityData();
        }

        @Override
        public void set(LoginRegister02AgeFragment o, RegisterSession value) {
            RegisterSession oldValue = o.getActivityData();

            oldValue._birthday = value._birthday;

            o.setActivityData(oldValue);
        }
    };

    //endregion Constants

    //region Controls

    private View root;

    private View mTitle;
    /**
     * Focus target that clearFocus moves focus onto before hiding the keyboard.
     */
    private View mFocus;

    private View mBirthDateContainer;
    private View mBirthDateTextContainer;
    private TextView mBirthDate;
    private TextView mBirthDateError;

    private View mInfoContainer;
    private View mInfoTitle;
    private ImageView mInfoTitleIcon;
    private View mInfo;

    private View mFill;
    private View mFooterContainer;

    /**
     * Created only when onCreateView gets past its early returns, hence the null checks in
     * onResume and onPause.
     */
    private KeyboardLayoutListener mKeyboardListener;

    //endregion Controls

    //region Init

    public static LoginRegister02AgeFragment instance() {
        // The empty Bundle makes getArguments non-null, so onCreateView's arguments check passes
        // for fragments built here.
        LoginRegister02AgeFragment self = new LoginRegister02AgeFragment();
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
        root = inflater.inflate(R.layout.fragment_login_register_02_age, container, false);

        // With no activity or no arguments the bare layout is returned and none of the view fields
        // below are assigned.
        if (activity == null)
            return root;
        if (getArguments() == null)
            return root;

        mTitle = root.findViewById(R.id.title);
        mFocus = root.findViewById(R.id.focus_thief);

        mBirthDateContainer = root.findViewById(R.id.birth_date_container);
        mBirthDateTextContainer = root.findViewById(R.id.birth_date_text_container);
        mBirthDate = root.findViewById(R.id.birth_date);
        mBirthDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the date text, including setData's own writes, refreshes the
                // validation layout.
                updateValidationLayout();
            }
        });
        mBirthDateError = root.findViewById(R.id.birth_date_error_text);
        mInfoContainer = root.findViewById(R.id.info_container);
        mInfoTitle = root.findViewById(R.id.info_title);
        mInfoTitleIcon = root.findViewById(R.id.info_title_icon);
        mInfo = root.findViewById(R.id.info);

        ViewHelper.setClickListener(this, mBirthDate, mInfoTitle);

        // Fills the date text from the activity's session; a session with no birthday leaves the
        // text empty.
        setData(accessor.get(this), true);

        mFill = root.findViewById(R.id.fill);
        mFooterContainer = root.findViewById(R.id.footer);

        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int bottomKeyboard) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            // Runs only on a real change: with the keyboard shown and the title still visible, it
            // hides the four views and the base footer; showing them again waits for the keyboard
            // to hide.
            private void toggleKeyboardVisible(boolean isVisible) {
                // Title visibility already matches the keyboard state
                if (ViewHelper.anyVisible(mTitle) != isVisible)
                    return;

                ViewHelper.setVisible(mTitle, !isVisible);
                ViewHelper.setVisible(mInfoContainer, !isVisible);
                ViewHelper.setVisible(mFill, !isVisible);
                ViewHelper.setVisible(mFooterContainer, !isVisible);

                LoginRegister02AgeFragment.this.toggleFooter(!isVisible);
            }
        };

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mKeyboardListener != null)
            mKeyboardListener.attach();
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null)
            mKeyboardListener.detach();

        super.onPause();
    }

    //endregion Init

    //region Clicks

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        switch (v.getId()) {
            case R.id.birth_date:
                // Parses the current text; empty or unparseable text yields a null birthday, and
                // the picker then opens on initialValue, the moment this class was loaded.
                RegisterSession data = getData();

                if (data._birthday == null)
                    data._birthday = initialValue;

                // Calendar.MONTH is zero-based and is passed through unchanged, and onDateSet
                // writes it back the same way, so the month round-trips.
                DatePickerDialog dialog = DatePickerDialog.newInstance(LoginRegister02AgeFragment.this,
                        data._birthday.get(Calendar.YEAR),
                        data._birthday.get(Calendar.MONTH),
                        data._birthday.get(Calendar.DAY_OF_MONTH));

                dialog.setFirstDayOfWeek(Calendar.MONDAY);
                dialog.showYearPickerFirst(true);
                dialog.show(activity.getSupportFragmentManager(), "date");

                break;
            case R.id.info_title:
                // Expands or collapses the info text, showing an up chevron while it is expanded.
                boolean visible = !ViewHelper.anyVisible(mInfo);

                ViewHelper.setImageResource(mInfoTitleIcon, visible ? R.drawable.ic_login_chevron_up : R.drawable.ic_login_chevron_down);
                ViewHelper.setVisible(mInfo, visible);

                break;
        }
    }

    //endregion Clicks

    //region Callbacks

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Rebuilds the session from the text rather than keeping state, so the picked date is
        // applied to the parsed value, or to the current time when the text is empty.
        RegisterSession data = getData();

        if (data._birthday == null)
            data._birthday = Calendar.getInstance();

        // Only year, month and day change; e.g. year 1990, monthOfYear 4, dayOfMonth 12 gives 12
        // May 1990.
        data._birthday.set(Calendar.YEAR, year);
        data._birthday.set(Calendar.MONTH, monthOfYear);
        data._birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Writing the formatted date back to the text triggers the TextWatcher and so
        // updateValidationLayout.
        setData(data, false);
    }

    //endregion Callbacks

    //region Validation

    @Override
    public boolean validate() {
        return validate(true);
    }

    /**
     * With silent true the checks are run but the call passes silent to setError; accept calls it
     * with silent false.
     */
    public boolean validate(boolean silent) {
        Context context = getContext();

        if (context == null)
            return false;

        RegisterSession data = getData();

        if (data == null)
            return false;

        // Clears any earlier error before checking, so a now-valid date drops its old message.
        setError(mBirthDateTextContainer, mBirthDate, mBirthDateError, null, null, silent, null);

        if (data._birthday == null) {
            setError(mBirthDateTextContainer, mBirthDate, mBirthDateError, context.getString(R.string.validation_field_required), null, silent, null);

            return false;
        }

        Calendar now = Calendar.getInstance();

        // Only a date strictly after the current moment fails; a date equal to or before now
        // passes.
        if (data._birthday.getTime().after(now.getTime())) {
            setError(mBirthDateTextContainer, mBirthDate, mBirthDateError, context.getString(R.string.validation_date_future), null, silent, null);

            return false;
        }

        return true;
    }

    @Override
    public boolean accept() {
        // Validates without silence so errors are shown, then shakes the page and stays on it.
        if (!validate(false)) {
            ViewHelper.shake(root);

            return false;
        }

        // Only the birthday from the parsed text is copied into the activity session.
        accessor.set(this, getData());

        CommunityRepository.instance().getBus().post(new LoginRegisterTabsPagerAdapter.TransitionRequest(1));

        return true;
    }

    //endregion Validation

    //region Data

    private void setData(RegisterSession data, boolean loading) {
        Calendar birthday = data != null ? data._birthday : null;

        // A null session or null birthday gives an empty string, which getData later parses as a
        // missing birthday.
        mBirthDate.setText(birthday == null ? "" : BaseApplication.PlaneDateFormat.format(birthday.getTime()));
    }

    /**
     * Always returns a new session holding only _birthday; a ParseException, for example on empty
     * text, leaves it null.
     */
    private RegisterSession getData() {
        RegisterSession data = new RegisterSession();

        try {
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(BaseApplication.PlaneDateFormat.parse(mBirthDate.getText().toString()));

            data._birthday = calendar;
        }
        catch (ParseException ex) {
            data._birthday = null;
        }

        return data;
    }

    //endregion Data

    private void clearFocus() {
        // Pulls focus away from any input before hiding the soft keyboard.
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }
}
