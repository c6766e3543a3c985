/*
 * Base class for the onboarding step fragments, handing footer, progress, next button and session
 * access to the host activity. Each helper works only when the host is a
 * `LoginOnboardingActivity`; otherwise it does nothing or returns null or false. Subclasses supply
 * footer visibility, validation and accept, and `updateValidationLayout` connects `validate` to
 * the next button of the current step. Each fragment is registered on the community bus only
 * between resume and pause.
 */
package com.bravelin.view.fragment.user.onboarding;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.adapters.LoginOnboardingTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.LoginOnboardingSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.user.LoginOnboardingActivity;
import com.bravelin.view.fragment.BaseFragment;

public abstract class LoginOnboardingBaseFragment extends BaseFragment {
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns the activity's live session, so changes made to it reach the other steps without a
     * copy.
     */
    public LoginOnboardingSession getActivityData() {
        final Activity activity = getActivity();
        if (activity == null) return null;
        if (!(activity instanceof LoginOnboardingActivity)) return null;

        return ((LoginOnboardingActivity) activity).getSession();
    }

    public void setActivityData(LoginOnboardingSession data) {
        final Activity activity = getActivity();
        if (activity == null) return;
        if (!(activity instanceof LoginOnboardingActivity)) return;

        ((LoginOnboardingActivity) activity).setSession(data);
    }

    /**
     * Tells the host whether to show the shared footer while this step is displayed.
     */
    public abstract boolean isFooterVisible();

    public abstract boolean validate();
    public abstract boolean accept();

    protected void toggleFooter(boolean visible) {
        final Activity activity = getActivity();
        if (activity == null) return;
        if (!(activity instanceof LoginOnboardingActivity)) return;

        ((LoginOnboardingActivity) activity).toggleFooter(visible);
    }

    protected void toggleProgress(boolean visible) {
        final Activity activity = getActivity();
        if (activity == null) return;
        if (!(activity instanceof LoginOnboardingActivity)) return;

        ((LoginOnboardingActivity) activity).toggleProgress(visible);
    }

    protected void toggleNextActive(boolean active) {
        final Activity activity = getActivity();
        if (activity == null) return;
        if (!(activity instanceof LoginOnboardingActivity)) return;

        ((LoginOnboardingActivity) activity).toggleNextActive(active);
    }

    protected boolean isCurrent() {
        final Activity activity = getActivity();
        if (activity == null) return false;
        if (!(activity instanceof LoginOnboardingActivity)) return false;

        return ((LoginOnboardingActivity) activity).isCurrent(this);
    }

    public void finish() {
        final Activity activity = getActivity();
        if (activity == null) return;

        activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on resume and unregistered on pause, so bus events reach only a fragment that
        // is running.
        CommunityRepository.instance().getBus().register(this);
    }

    @Override
    public void onPause() {
        CommunityRepository.instance().getBus().unregister(this);

        super.onPause();
    }

    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    public void showAPIError(int resource) {
        final Activity activity = getActivity();
        if (activity == null) return;

        Toast.makeText(activity, resource, Toast.LENGTH_LONG).show();
    }

    public void showProgress(boolean visible) {
        // Unlike `toggleProgress`, this goes over the bus to the pager adapter's listener instead
        // of calling the activity.
        CommunityRepository.instance().getBus().post(new LoginOnboardingTabsPagerAdapter.ButtonProgressRequest(visible));
    }

    public void updateValidationLayout() {
        // Only the step on screen may change the next button, so steps in the background cannot
        // override it.
        if (isCurrent()) toggleNextActive(validate());
    }

    public void setError(View root,
                                TextView label,
                                TextView field,
                                String error,
                                ImageView ivError,
                                boolean forceDark,
                                UITheme ui
    ) {
        // Returns without changes when dark styling is forced or no theme is given, leaving the
        // field, label and icon as they were.
        if (forceDark || ui == null) return;

        final Activity activity = getActivity();
        if (activity == null) return;

        ViewHelper.setOrHide(field, error);
        // Whether the field is visible after `setOrHide`, not the error string itself, decides the
        // error state and all three colors.
        boolean visible = ViewHelper.anyVisible(field);

        ViewHelper.setErrorState(root, visible);

        ViewHelper.setTextColorInt(label, visible ?
                ui.getPrimaryColor() :
                ui.getBackgroundTextColor()
        );

        ViewHelper.setHintColorInt(label, visible ?
                ui.getPrimaryColorDesaturated() :
                ui.getBackgroundTextColorOpaque()
        );

        // With no error the icon is tinted transparent instead of being hidden, so the layout
        // keeps its space.
        ViewHelper.setTintInt(ivError, visible ?
                ui.getPrimaryColorDesaturated() :
                ContextCompat.getColor(activity, android.R.color.transparent)
        );
    }
}
