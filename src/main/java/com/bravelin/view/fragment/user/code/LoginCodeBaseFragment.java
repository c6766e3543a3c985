/*
 * Base class for login-code steps: each helper reaches the hosting activity and forwards session
 * reads and writes, footer, progress and Next-button toggles only when it is a LoginCodeActivity,
 * otherwise returning null or false or doing nothing. While resumed the fragment is registered on
 * the CommunityRepository bus, which also carries its progress requests. Subclasses supply
 * validate and accept; updateValidationLayout ties validation to the Next button, and setError
 * renders a field's error state from a UITheme.
 */
package com.bravelin.view.fragment.user.code;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginCodeTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.LoginCodeSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.user.LoginCodeActivity;
import com.bravelin.view.fragment.BaseFragment;

public abstract class LoginCodeBaseFragment extends BaseFragment {
    /**
     * Returns null when detached or hosted by another activity type, so callers must handle null.
     */
    public LoginCodeSession getActivityData() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // Get activity
        if (!(activity instanceof LoginCodeActivity)) {
            return null;
        }
        LoginCodeActivity activity_casted = (LoginCodeActivity) activity;
        return activity_casted.getSession();
    }

    public void setActivityData(LoginCodeSession session) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Get activity
        if (!(activity instanceof LoginCodeActivity)) {
            return;
        }
        LoginCodeActivity activity_casted = (LoginCodeActivity) activity;
        activity_casted.setSession(session);
    }

    public abstract boolean isFooterVisible();
    protected void toggleFooter(boolean visible) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof LoginCodeActivity)) {
            return;
        }
        LoginCodeActivity casted_activity = (LoginCodeActivity) activity;
        casted_activity.toggleFooter(visible);
    }

    protected void toggleProgress(boolean in_progress) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof LoginCodeActivity)) {
            return;
        }
        LoginCodeActivity casted_activity = (LoginCodeActivity) activity;
        casted_activity.toggleProgress(in_progress);
    }

    protected void toggleNextActive(boolean active) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof LoginCodeActivity)) {
            return;
        }
        LoginCodeActivity casted_activity = (LoginCodeActivity) activity;
        casted_activity.toggleNextActive(active);
    }

    /**
     * False when detached or hosted elsewhere; otherwise the activity decides whether this
     * fragment is its current page.
     */
    protected boolean isCurrent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return(false);
        }
        if (!(activity instanceof LoginCodeActivity)) {
            return false;
        }
        LoginCodeActivity casted_activity = (LoginCodeActivity) activity;
        return casted_activity.isCurrent(this);
    }

    /**
     * Default does not consume the back press.
     */
    public boolean onBackPressed() {
        return(false);
    }

    public void finish() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here and unregistration in onPause keep this instance on the bus only while
        // resumed.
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

    public void showAPIError(int resId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }

    public void showProgress(boolean progress) {
        // Progress is requested by posting a ButtonProgressRequest on the bus rather than by
        // calling the activity directly.
        CommunityRepository.instance().getBus().post(new LoginCodeTabsPagerAdapter.ButtonProgressRequest(progress));
    }

    public abstract boolean validate();
    public abstract boolean accept();

    public void updateValidationLayout() {
        // Only the current page updates the Next button, so other pages validating in the
        // background do not toggle it.
        if (!isCurrent()) {
            return;
        }
        toggleNextActive(validate());
    }

    /**
     * Note that clear true means skip entirely (silent mode), not remove the error; passing a null
     * error with clear false is what hides it. A null ui, such as before a theme is built, also
     * skips.
     */
    public void setError(View layout, TextView textView, TextView error_textView, String error, boolean clear, UITheme ui) {
        // If clear, do nothing
        if (clear) {
            return;
        }

        // If UI doesn't exist, do nothing
        if (ui == null) {
            return;
        }

        // Get the activity
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Populate error
        ViewHelper.setOrHide(error_textView, error);

        // Set layout error
        boolean show_error = ViewHelper.anyVisible(error_textView);
        ViewHelper.setErrorState(layout, show_error);

        // Set text color
        int color = show_error ? ui.getPrimaryColor() : ui.getBackgroundTextColor();
        ViewHelper.setTextColorInt(textView, color);

        // Set hint color
        color = show_error ? ui.getPrimaryColorDesaturated() : ui.getBackgroundTextColorOpaque();
        ViewHelper.setHintColorInt(textView, color);
    }
}
