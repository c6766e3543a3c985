/*
 * Shows the location step of the login onboarding flow, asks for location permission when the flow
 * tries to leave it, and records the result in the onboarding session held by the host activity.
 * accept is how the flow leaves this step. Without permission it starts a system request and
 * returns false. With permission it runs the result handler directly and returns true.
 * onRequestPermissionsResult updates the session through the accessor, warns when the permission
 * can no longer be requested, and asks a LoginOnboardingActivity host to transition. The keyboard
 * listener is built in onCreateView, attached in onResume and detached in onPause.
 */
package com.bravelin.view.fragment.user.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginOnboardingTabsPagerAdapter;
import com.bravelin.api.contracts.LoginOnboardingSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tracker.LocationPermissionHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginOnboardingActivity;

public class LoginOnboarding01LocationFragment extends LoginOnboardingBaseFragment implements View.OnClickListener {

    /**
     * Created only when onCreateView gets past its activity and arguments checks; otherwise it
     * stays null, which is why onResume and onPause test it.
     */
    private KeyboardLayoutListener mKeyboardListener;
    private View root;
    private View mFooterContainer;

    private View mFocus;
    private TextView mDescription;

    private UITheme mUI;
    private ImageView mBackgroundGradient;
    private TextView mTitle;

    /**
     * Links this fragment to the host's session through getActivityData and setActivityData; set
     * writes the live location permission into _location and hands the session back.
     */
    private final GetterSetterWithSource<LoginOnboardingSession, LoginOnboarding01LocationFragment> accessor = new GetterSetterWithSource<LoginOnboardingSession, LoginOnboarding01LocationFragment>() {

        @Override
        public LoginOnboardingSession get(LoginOnboarding01LocationFragment source) {
            return source.getActivityData();
        }

        @Override
        public void set(LoginOnboarding01LocationFragment source, LoginOnboardingSession value) {
            // the passed value is ignored; the permission state is read again
            LoginOnboardingSession data = source.getActivityData();
            data._location = LocationPermissionHelper.hasLocationPermission(source.getContext());
            source.setActivityData(data);
        }
    };

    /**
     * The empty Bundle makes getArguments non-null, which onCreateView requires before it binds
     * views and builds the keyboard listener.
     */
    public static LoginOnboarding01LocationFragment instance() {
        final LoginOnboarding01LocationFragment fragment = new LoginOnboarding01LocationFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        root = inflater.inflate(R.layout.fragment_login_onboarding_01_location, container, false);

        // With no host activity or no arguments, the inflated layout is returned bare: no views
        // are bound, no listener is built and setUI is not called.
        if(activity == null) {
            return root;
        }

        Bundle args = getArguments();
        if(args == null) {
            return root;
        }

        mTitle = root.findViewById(R.id.title);
        mDescription = root.findViewById(R.id.description);
        mFocus = root.findViewById(R.id.focus_thief);
        setData(accessor.get(this), true);
        mBackgroundGradient = root.findViewById(R.id.bg2);
        mFooterContainer = root.findViewById(R.id.footer);

        // LISTENERS
        mKeyboardListener = new KeyboardLayoutListener(root) {

            @Override
            protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            // Proceeds only when the title's visibility equals the keyboard state. If the keyboard
            // appears while the title shows, title, description and footer are hidden; if it
            // disappears while they are hidden, they come back. A repeated event for the same
            // state returns early, so toggleFooter runs once per change.
            private void toggleKeyboardVisible(boolean keyboardVisible) {
                boolean isVisible = ViewHelper.anyVisible(mTitle);
                if(isVisible != keyboardVisible) {
                    return;
                }

                ViewHelper.setVisible(mTitle, !keyboardVisible);
                ViewHelper.setVisible(mDescription, !keyboardVisible);
                ViewHelper.setVisible(mFooterContainer, !keyboardVisible);
                toggleFooter(!keyboardVisible);
            }
        };

        // UI
        mUI = null;
        // mUI was just cleared, so this call counts as a change and colours the freshly inflated
        // views.
        setUI();

        return root;
    }

    private void setUI() {
        Context context = getContext();
        if(context == null) {
            return;
        }

        boolean isDark = ViewHelper.isDarkMode(context, false);
        UITheme ui = UITheme.buildDefault(context, isDark);

        // True after mUI is cleared or when dark mode has flipped since the last call. Otherwise
        // the views keep their colours and only mUI is replaced.
        boolean changed = mUI == null || (mUI.isDark() != ui.isDark());
        mUI = ui;

        if(!changed) {
            return;
        }

        ViewHelper.setBackgroundColorInt(root, ui.getBackgroundColor());
        ViewHelper.setTextColorInt(mTitle, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mDescription, ui.getBackgroundTextColor());
        // The gradient overlay follows the theme, using the black variant in dark mode and the
        // white one otherwise.
        ViewHelper.setOrHide(mBackgroundGradient, mUI.isDark() ? R.drawable.bg_gradient_vertical_transparent_black_center_50 : R.drawable.bg_gradient_vertical_transparent_white_center_50);
        ViewHelper.setBackgroundColorInt(mFooterContainer, mUI.getBackgroundColor());

    }

    @Override
    public void onResume() {
        super.onResume();
        setUI();

        // Paired with the detach in onPause, so the listener reacts only while the fragment is
        // resumed.
        if (mKeyboardListener != null) {
            // add listeners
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
    public void onClick(View view) {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        int id = view.getId();
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    @Override
    public boolean validate() {
        return validate(true);
    }

    public boolean validate(boolean auto) {
        Context context = getContext();
        if(context == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean accept() {
        Context context = getContext();
        if(context == null) {
            return false;
        }

        // get permission
        if(!LocationPermissionHelper.hasLocationPermission(context)) {
            // The request code must match the check in onRequestPermissionsResult. Returning false
            // keeps the pager in place; the result callback moves it on after the user answers.
            Tools.askForPermissionUnknown(this, new String[]{LocationPermissionHelper.getLocationPermissionOtherPlaces()}, LocationPermissionHelper.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return false;
        }

        // fake it
        onRequestPermissionsResult(LocationPermissionHelper.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, new String[]{}, new int[]{});
        // Reached only when permission is already held. The handler call just above used this
        // request code with empty arrays, storing the permission in the session and sending the
        // transition request without any dialog.
        return true;
    }

    private void setData(LoginOnboardingSession data, boolean initialize) {

    }

    /**
     * Returns a new session holding only _location read from the current permission, or the host's
     * current session when there is no context. The accessor's set ignores this value and rereads
     * the permission itself.
     */
    private LoginOnboardingSession getData() {
        Context context = getContext();
        if(context == null) {
            return accessor.get(this);
        }

        LoginOnboardingSession data = new LoginOnboardingSession();
        data._location = LocationPermissionHelper.hasLocationPermission(context);

        return data;
    }

    /**
     * Gives focus to the focus_thief view and hides the soft keyboard for the host activity.
     */
    private void clearFocus() {
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles both a real dialog answer and the direct call from accept. The session is
        // written before the host check, so it is updated even when the transition cannot be sent.
        if(requestCode == LocationPermissionHelper.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            LoginOnboardingSession data = getData();
            accessor.set(this, data);
            FragmentActivity activity = getActivity();
            if(activity == null) {
                return;
            }

            // Missing permission together with a false rationale means the system will not show
            // the dialog again, so a long toast explains this. Example: a denial with "don't ask
            // again" leaves both checks false and the toast appears.
            if(!LocationPermissionHelper.hasLocationPermission(activity) && !shouldShowRequestPermissionRationale(LocationPermissionHelper.getLocationPermissionOtherPlaces())) {
                Toast.makeText(activity, R.string.error_permission_denied_permanently, Toast.LENGTH_LONG).show();
            }

            // The transition is requested whether the permission was granted or not, so a denial
            // does not hold the user on this step.
            if(activity instanceof LoginOnboardingActivity) {
                ((LoginOnboardingActivity)activity).onData(new LoginOnboardingTabsPagerAdapter.TransitionRequest(1));
            }
        }
    }

}
