/*
 * Shared base for the change-password pages, where every helper forwards to the host
 * LoginChangePasswordActivity. When the fragment is detached or hosted elsewhere, each helper does
 * nothing or returns null or false. The session shared between pages lives on that activity, not
 * in the fragments. While resumed, each page is registered on the repository bus.
 * updateValidationLayout ties a subclass's validate to the Next button, only for the page the
 * activity reports as current.
 */
package com.bravelin.view.fragment.changepassword;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginChangePasswordTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.ChangePasswordSession;
import com.bravelin.view.activity.user.LoginChangePasswordActivity;
import com.bravelin.view.fragment.BaseFragment;

public abstract class LoginChangePasswordBaseFragment extends BaseFragment {

    //region Data

    public ChangePasswordSession getActivityData() {
        FragmentActivity hostActivity = getActivity();
        if(hostActivity == null) return null;

        if(!LoginChangePasswordActivity.class.isInstance(hostActivity)) return null;

        LoginChangePasswordActivity activity = (LoginChangePasswordActivity)hostActivity;

        return activity.getSession();
    }

    /**
     * Silently drops the session when there is no suitable host.
     */
    public void setActivityData(ChangePasswordSession session) {
        FragmentActivity hostActivity = getActivity();
        if(hostActivity == null) return;

        if(!LoginChangePasswordActivity.class.isInstance(hostActivity)) return;

        LoginChangePasswordActivity activity = (LoginChangePasswordActivity)hostActivity;

        activity.setSession(session);
    }

    //endregion Data

    //region UI

    protected void toggleFooter(boolean visible) {
        FragmentActivity hostActivity = getActivity();
        if(hostActivity == null) return;

        if(!LoginChangePasswordActivity.class.isInstance(hostActivity)) return;

        LoginChangePasswordActivity activity = (LoginChangePasswordActivity)hostActivity;

        activity.toggleFooter(visible);
    }

    protected void toggleProgress(boolean on) {
        FragmentActivity hostActivity = getActivity();
        if(hostActivity == null) return;

        if(!LoginChangePasswordActivity.class.isInstance(hostActivity)) return;

        LoginChangePasswordActivity activity = (LoginChangePasswordActivity)hostActivity;

        activity.toggleProgress(on);
    }

    protected void toggleNextActive(boolean active) {
        FragmentActivity hostActivity = getActivity();
        if(hostActivity == null) return;

        if(!LoginChangePasswordActivity.class.isInstance(hostActivity)) return;

        LoginChangePasswordActivity activity = (LoginChangePasswordActivity)hostActivity;

        activity.toggleNextActive(active);
    }

    //endregion UI

    //region Lifecycle

    protected boolean isCurrent() {
        FragmentActivity hostActivity = getActivity();
        if(hostActivity == null) return false;

        if(!LoginChangePasswordActivity.class.isInstance(hostActivity)) return false;

        LoginChangePasswordActivity activity = (LoginChangePasswordActivity)hostActivity;

        return activity.isCurrent(this);
    }

    /**
     * Closes the entire host activity, not just this page.
     */
    public void finish() {
        Activity hostActivity = getActivity();

        // Validate host activity
        if (hostActivity == null) return;

        hostActivity.finish();
    }

    /**
     * Returning false by default reports the back press as not consumed by the page.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration lasts only from resume to pause. Subclasses that override onPause call
        // super last, after their own teardown.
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

    public void showAPIError(int messageId) {
        FragmentActivity hostActivity = getActivity();
        if(hostActivity == null) return;

        Toast.makeText(hostActivity, messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Only posts a request on the bus, with no check for a host, so it works even from async
     * callbacks after detach.
     */
    public void showProgress(boolean shown) {
        CommunityRepository.instance().getBus().post(new LoginChangePasswordTabsPagerAdapter.ButtonProgressRequest(shown));
    }

    //endregion Lifecycle

    //region BaseFragment

    public void updateValidationLayout() {
        // Recomputes validity on each call, so the Next button follows every edit of the current
        // page.
        if(isCurrent()) {
            toggleNextActive(validate());
        }
    }

    //endregion BaseFragment

    //region Code

    public abstract boolean validate();

    public abstract boolean accept();

    public abstract boolean isFooterVisible();

    //endregion Code
}
