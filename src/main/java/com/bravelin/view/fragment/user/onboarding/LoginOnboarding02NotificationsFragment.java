/*
 * Shows the notifications step of the login onboarding flow, asks for the notification permission
 * when the flow tries to leave it, and stores the outcome in the host's onboarding session. accept
 * either starts a system request and returns false, or, with the permission already held, runs the
 * result handler itself and returns true. The handler builds a session snapshot in getData, copies
 * its notification flag into the host's session through the accessor, and may show a toast. It
 * then asks a LoginOnboardingActivity host to transition. Keyboard visibility hides or shows the
 * title, description and footer while the fragment is resumed.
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
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginOnboardingActivity;

public class LoginOnboarding02NotificationsFragment extends LoginOnboardingBaseFragment implements View.OnClickListener {

    /**
     * Request code used both in accept and in onRequestPermissionsResult; the two must stay equal
     * or the answer is never handled here.
     */
    public static final int PERMISSIONS_REQUEST_NOTIFICATIONS = 70;
    /**
     * Stays null when onCreateView returns early, so onResume and onPause check it before use.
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
     * Reads the session through getActivityData. set copies only the notification flag from the
     * passed value into the host's session, so getData's result decides what is stored.
     */
    private final GetterSetterWithSource<LoginOnboardingSession, LoginOnboarding02NotificationsFragment> accessor = new GetterSetterWithSource<LoginOnboardingSession, LoginOnboarding02NotificationsFragment>() {

        @Override
        public LoginOnboardingSession get(LoginOnboarding02NotificationsFragment source) {
            return source.getActivityData();
        }

        @Override
        public void set(LoginOnboarding02NotificationsFragment source, LoginOnboardingSession value) {
            // only the notification state of the passed value is taken over
            LoginOnboardingSession data = source.getActivityData();
            data._notifications = value._notifications;
            source.setActivityData(data);
        }
    };

    /**
     * The empty Bundle keeps getArguments non-null, which onCreateView checks before binding
     * views.
     */
    public static LoginOnboarding02NotificationsFragment instance() {
        final LoginOnboarding02NotificationsFragment fragment = new LoginOnboarding02NotificationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        root = inflater.inflate(R.layout.fragment_login_onboarding_02_notifications, container, false);

        // Without a host or arguments the layout comes back unbound, with no listener and no
        // colouring.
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

            // Acts only when the title's visibility matches the keyboard state. For example,
            // keyboard shown with the title visible hides the title, description and footer; a
            // second "shown" event then finds the title hidden and returns, so toggleFooter is not
            // repeated.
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
        // mUI was cleared just before this, so this first call colours the new views.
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

        // The views are recoloured only on the first call for a new view or after a dark-mode change. onResume
        // calls this on every return to the screen.
        boolean changed = mUI == null || (mUI.isDark() != ui.isDark());
        mUI = ui;

        if(!changed) {
            return;
        }

        ViewHelper.setBackgroundColorInt(root, ui.getBackgroundColor());
        ViewHelper.setTextColorInt(mTitle, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mDescription, ui.getBackgroundTextColor());
        // Picks the black gradient for dark mode and the white one otherwise.
        ViewHelper.setOrHide(mBackgroundGradient, mUI.isDark() ? R.drawable.bg_gradient_vertical_transparent_black_center_50 : R.drawable.bg_gradient_vertical_transparent_white_center_50);
        ViewHelper.setBackgroundColorInt(mFooterContainer, mUI.getBackgroundColor());

    }

    @Override
    public void onResume() {
        super.onResume();
        setUI();

        if (mKeyboardListener != null) {
            // add listeners
            mKeyboardListener.attach();
        }
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null) {
            // Detached before super.onPause, mirroring the attach after super.onResume.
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
        // Delegates with auto true; the result is false only when getContext is null.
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
        if(!NotificationsPermissionManager.hasNotificationPermission(context)) {
            // POST_NOTIFICATIONS is Android's runtime notification permission. Returning false
            // keeps the flow on this step until the result handler sends the transition.
            Tools.askForPermissionUnknown(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, PERMISSIONS_REQUEST_NOTIFICATIONS);
            return false;
        }

        // fake it
        onRequestPermissionsResult(PERMISSIONS_REQUEST_NOTIFICATIONS, new String[]{}, new int[]{});
        // The handler above has already run with this request code, recorded the granted state and
        // requested the transition, so no dialog is shown.
        return true;
    }

    private void setData(LoginOnboardingSession data, boolean initialize) {

    }

    /**
     * With a context, returns a new session whose _notifications reflects the current permission.
     * Without one it returns the host's session, so the accessor copies the existing flag back and
     * nothing changes.
     */
    private LoginOnboardingSession getData() {
        Context context = getContext();
        if(context == null) {
            return accessor.get(this);
        }

        LoginOnboardingSession data = new LoginOnboardingSession();
        data._notifications = NotificationsPermissionManager.hasNotificationPermission(context);

        return data;
    }

    /**
     * Gives focus to the focus_thief view and hides the soft keyboard.
     */
    private void clearFocus() {
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for a real dialog answer and for the direct call from accept. The session is
        // written before the host check.
        if(requestCode == PERMISSIONS_REQUEST_NOTIFICATIONS) {
            LoginOnboardingSession data = getData();
            accessor.set(this, data);
            FragmentActivity activity = getActivity();
            if(activity == null) {
                return;
            }

            // If the permission is missing and no rationale is to be shown, the system will not
            // ask again, so the user gets a long toast.
            if(!NotificationsPermissionManager.hasNotificationPermission(activity) && !shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                Toast.makeText(activity, R.string.error_permission_denied_permanently, Toast.LENGTH_LONG).show();
            }

            // Sent whether the permission was granted or denied, so a refusal does not block the
            // flow.
            if(activity instanceof LoginOnboardingActivity) {
                ((LoginOnboardingActivity)activity).onData(new LoginOnboardingTabsPagerAdapter.TransitionRequest(1));
            }
        }
    }
}
