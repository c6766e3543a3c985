/*
 * Base for the login pager steps: subclasses supply validate, accept and isFooterVisible, and the
 * helpers here forward footer, progress, NEXT and autofill calls to the hosting LoginActivity,
 * doing nothing when the fragment is detached or hosted elsewhere. The shared LoginSession lives
 * on that activity and is read and replaced through getActivityData and setActivityData. The
 * fragment is registered on the CommunityRepository bus only from onResume to onPause, and
 * showProgress posts on that bus instead of calling the activity. setError styles an input for an
 * error or clears it, with fixed colours or with a UITheme.
 */
package com.bravelin.view.fragment.user.login;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.LoginSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.BaseFragment;

public abstract class LoginBaseFragment extends BaseFragment {

    public abstract boolean validate();

    public abstract boolean accept();

    public abstract boolean isFooterVisible();

    /**
     * The base handles no back press; subclasses override it to report one they consumed.
     */
    public boolean onBackPressed() {

        return false;
    }

    /**
     * Returns null when detached or when the host is not a LoginActivity, so callers must check
     * for null.
     */
    public LoginSession getActivityData() {

        // get the model hosted in the activity

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (!(activity instanceof LoginActivity)) {
            return null;
        }

        return ((LoginActivity) activity).getSession();
    }

    /**
     * Dropped silently under the same conditions as getActivityData.
     */
    public void setActivityData(LoginSession data) {

        // set the model hosted in the activity

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(activity instanceof LoginActivity)) {
            return;
        }

        ((LoginActivity) activity).setSession(data);
    }

    protected void toggleFooter(boolean value) {

        // forward to the activity

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(activity instanceof LoginActivity)) {
            return;
        }

        ((LoginActivity) activity).toggleFooter(value);
    }

    protected void toggleProgress(boolean value) {

        // forward to the activity

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(activity instanceof LoginActivity)) {
            return;
        }

        ((LoginActivity) activity).toggleProgress(value);
    }

    protected void toggleNextActive(boolean value) {

        // forward to the activity

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(activity instanceof LoginActivity)) {
            return;
        }

        ((LoginActivity) activity).toggleNextActive(value);
    }

    /**
     * False when detached or hosted elsewhere, which makes updateValidationLayout leave NEXT
     * alone.
     */
    protected boolean isCurrent() {

        // ask the activity

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        if (!(activity instanceof LoginActivity)) {
            return false;
        }

        return ((LoginActivity) activity).isCurrent(this);
    }

    public void onAutofillPassword(String password) {

        // forward to the activity

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!(activity instanceof LoginActivity)) {
            return;
        }

        ((LoginActivity) activity).onAutofillPassword(password);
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
        // Paired with the unregister in onPause, which runs before super.onPause.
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

    public void showAPIError(int id) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, id, Toast.LENGTH_LONG).show();
    }

    public void showProgress(boolean value) {

        // Progress goes out as a bus request rather than through toggleProgress, so it takes
        // effect only if something on the bus handles ButtonProgressRequest.
        CommunityRepository.instance().getBus().post(new LoginTabsPagerAdapter.ButtonProgressRequest(value));
    }

    public void updateValidationLayout() {

        // Enable/disable the NEXT button depending on the fragment's dynamic state
        // This method is acting only if the fragment is the current one

        if (!isCurrent()) {

            return;
        }

        // The subclass's validate() result decides whether NEXT is active.
        toggleNextActive(validate());
    }

    /**
     * Does nothing when silent or detached. The styling follows whether errorTextView is visible
     * after setOrHide, not errorText itself, and the reveal icon's tint is transparent when no
     * error shows.
     */
    public void setError(final View containerView, final EditText textView, final TextView errorTextView, final String errorText, final ImageView revealView, boolean silent) {

        // Place an error message into a text view or hide it and update appearance accordingly

        if (silent ||
                getActivity() == null) {
            return;
        }

        ViewHelper.setOrHide(errorTextView, errorText);
        boolean show = ViewHelper.anyVisible(errorTextView);
        ViewHelper.setErrorState(containerView, show);
        ViewHelper.setTextColor(textView, show ? R.color.appic : R.color.gray_22);
        ViewHelper.setHintColor(textView, show ? R.color.appic_light : R.color.gray_bc);
        ViewHelper.setTint(revealView, !show ? android.R.color.transparent : R.color.appic_light);
    }

    /**
     * Themed variant that also does nothing when theme is null; its colours come from the theme,
     * and the reveal icon is tinted transparent when there is no error.
     */
    public void setError(final View containerView, final EditText textView, final TextView errorTextView, final String errorText, final ImageView revealView, boolean silent, UITheme theme) {

        // Place an error message into a text view or hide it and update appearance accordingly

        if (silent ||
                theme == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ViewHelper.setOrHide(errorTextView, errorText);
        boolean show = ViewHelper.anyVisible(errorTextView);
        ViewHelper.setErrorState(containerView, show);
        ViewHelper.setTextColorInt(textView, show ? theme.getPrimaryColor() : theme.getBackgroundTextColor());
        ViewHelper.setHintColorInt(textView, show ? theme.getPrimaryColorDesaturated() : theme.getBackgroundTextColorOpaque());
        ViewHelper.setTintInt(revealView, show ? theme.getPrimaryColorDesaturated() : ContextCompat.getColor(activity, android.R.color.transparent));
    }
}
