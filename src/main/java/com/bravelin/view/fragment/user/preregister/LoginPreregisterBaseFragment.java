/*
 * Base for the pre-registration step fragments. Each subclass supplies validate, accept and
 * isFooterVisible. The helpers forward to LoginPreregisterActivity only when the fragment is
 * hosted by one; otherwise they do nothing or return null or false. Each fragment is on the
 * CommunityRepository event bus between onResume and onPause, and progress requests travel over
 * that bus as events.
 */
package com.bravelin.view.fragment.user.preregister;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginPreregisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.PreregisterSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.user.LoginPreregisterActivity;
import com.bravelin.view.fragment.BaseFragment;

public abstract class LoginPreregisterBaseFragment extends BaseFragment {

	public abstract boolean validate();

	public abstract boolean accept();

	public abstract boolean isFooterVisible();

	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Returns the activity's own session object, or null when detached or hosted by another
	 * activity.
	 */
	public PreregisterSession getActivityData() {
		FragmentActivity activity = getActivity();
		if(activity == null) return null;
		if(!(activity instanceof LoginPreregisterActivity)) return null;
		return ((LoginPreregisterActivity) activity).getSession();
	}

	public void setActivityData(PreregisterSession data) {
		FragmentActivity activity = getActivity();
		if(activity == null) return;
		if(!(activity instanceof LoginPreregisterActivity)) return;
		((LoginPreregisterActivity) activity).setSession(data);
	}

	protected void toggleFooter(boolean visible) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		if (!(activity instanceof LoginPreregisterActivity)) return;
		((LoginPreregisterActivity)activity).toggleFooter(visible);
	}

	protected void toggleProgress(boolean visible) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		if (!(activity instanceof LoginPreregisterActivity)) return;
		((LoginPreregisterActivity) activity).toggleProgress(visible);
	}

	protected void toggleNextActive(boolean active) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		if (!(activity instanceof LoginPreregisterActivity)) return;
		((LoginPreregisterActivity) activity).toggleNextActive(active);
	}

	protected boolean isCurrent() {
		FragmentActivity activity = getActivity();
		if(activity == null) return false;
		if (!(activity instanceof LoginPreregisterActivity)) return false;
		return ((LoginPreregisterActivity) activity).isCurrent(this);
	}

	public void onAutofillPassword(String password) {
		FragmentActivity activity = getActivity();
		if(activity == null) return;
		if (!(activity instanceof LoginPreregisterActivity)) return;
		((LoginPreregisterActivity) activity).onAutofillPassword(password);
	}

	public void finish() {
		Activity activity = getActivity();
		if(activity == null) return;
		activity.finish();
	}

	/**
	 * Registered only while resumed, so a paused step receives no bus events. Subclasses must call
	 * through to these overrides.
	 */
	@Override
	public void onResume() {
		super.onResume();
		CommunityRepository.instance().getBus().register(this);
	}

	/**
	 * Unregisters before super.onPause, matching the order of registration in onResume.
	 */
	@Override
	public void onPause() {
		CommunityRepository.instance().getBus().unregister(this);
		super.onPause();
	}

	/**
	 * Like showAPIError, does nothing when detached.
	 */
	public void showUnknownAPIError() {
		showAPIError(R.string.error_api_unknown);
	}

	public void showAPIError(int res) {
		FragmentActivity activity = getActivity();
		if(activity == null) return;
		Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sent as a bus event instead of calling toggleProgress on the activity, so it works wherever
	 * a subscriber is listening.
	 */
	public void showProgress(boolean show) {
		CommunityRepository.instance().getBus().post(new LoginPreregisterTabsPagerAdapter.ButtonProgressRequest(show));
	}

	/**
	 * Only the page the activity reports as current drives the next button, so other pages that
	 * react to text changes cannot override it.
	 */
	public void updateValidationLayout() {
		if(isCurrent()) toggleNextActive(validate());
	}

	public void setError(View container, TextView hint, TextView helper, String error, ImageView imageInput, boolean clear, UITheme theme) {
		// When clear is true or there is no theme, nothing is changed, so the field keeps whatever
		// error styling it had.
		if (clear || theme == null) return;
		final FragmentActivity activity = getActivity();
		if (activity == null) return;

		ViewHelper.setOrHide(helper, error);
		// Invalid is read back from the helper's visibility after setOrHide, not from error
		// itself, so the styling matches what setOrHide displayed.
		boolean invalid = ViewHelper.anyVisible(helper);
		ViewHelper.setErrorState(container, invalid);

		ViewHelper.setTextColorInt(hint, invalid ? theme.getPrimaryColor() : theme.getBackgroundTextColor());
		ViewHelper.setHintColorInt(hint, invalid ? theme.getPrimaryColorDesaturated() : theme.getBackgroundTextColorOpaque());
		// A valid field gets a transparent tint on its icon.
		ViewHelper.setTintInt(imageInput, invalid ? theme.getPrimaryColorDesaturated() : ContextCompat.getColor(activity, android.R.color.transparent));
	}
}
