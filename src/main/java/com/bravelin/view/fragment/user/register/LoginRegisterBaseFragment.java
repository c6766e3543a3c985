/*
 * Base for registration steps hosted by LoginRegisterActivity. Subclasses supply validate, accept
 * and isFooterVisible, while the helpers forward session access, footer, back, progress and
 * Next-button requests to the activity. Each helper does nothing when the fragment is detached or
 * hosted by another activity type, and footer, back and error requests also require the activity
 * to report this fragment as current. Bus registration spans onResume to onPause, so subscriber
 * methods in subclasses get events only while resumed.
 */
package com.bravelin.view.fragment.user.register;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.user.LoginRegisterActivity;
import com.bravelin.view.fragment.BaseFragment;

public abstract class LoginRegisterBaseFragment extends BaseFragment {
	public abstract boolean validate();

	public abstract boolean accept();

	public abstract boolean isFooterVisible();

	/**
	 * Subclasses override these two defaults; onBackPressed returns true only when it has handled
	 * Back itself.
	 */
	public boolean isInternalBackEnabled() {
		return false;
	}

	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Returns null when detached or hosted elsewhere, so callers must handle a missing session.
	 */
	public RegisterSession getActivityData() {
		FragmentActivity a = getActivity();
		if (a == null) return null;
		if (!(a instanceof LoginRegisterActivity)) return null;
		return ((LoginRegisterActivity) a).getSession();
	}

	public void setActivityData(RegisterSession data) {
		FragmentActivity a = getActivity();
		if (a == null || !(a instanceof LoginRegisterActivity)) return;
		((LoginRegisterActivity) a).setSession(data);
	}

	/**
	 * Only the current step may change the activity footer, so a neighbouring step reacting to
	 * keyboard or UI changes cannot hide it.
	 */
	protected void toggleFooter(boolean visible) {
		FragmentActivity a = getActivity();
		if (a == null || !(a instanceof LoginRegisterActivity)) return;
		LoginRegisterActivity la = (LoginRegisterActivity) a;
		if (la.isCurrent(this)) la.toggleFooter(visible);
	}

	protected void onBackVisibilityChanged() {
		FragmentActivity a = getActivity();
		if (a == null || !(a instanceof LoginRegisterActivity)) return;
		LoginRegisterActivity la = (LoginRegisterActivity) a;
		if (la.isCurrent(this)) la.onPreviousVisibilityChanged();
	}

	protected void toggleProgress(boolean visible) {
		FragmentActivity a = getActivity();
		if (a == null || !(a instanceof LoginRegisterActivity)) return;
		((LoginRegisterActivity) a).toggleProgress(visible);
	}

	protected void toggleNextActive(boolean enabled) {
		FragmentActivity a = getActivity();
		if (a == null || !(a instanceof LoginRegisterActivity)) return;
		((LoginRegisterActivity) a).toggleNextActive(enabled);
	}

	protected boolean isCurrent() {
		FragmentActivity a = getActivity();
		if (a == null) return false;
		if (!(a instanceof LoginRegisterActivity)) return false;
		return ((LoginRegisterActivity) a).isCurrent(this);
	}

	public void finish() {
		Activity activity = getActivity();
		if (activity == null) return;
		activity.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		CommunityRepository.instance().getBus().register(this);
	}

	@Override
	public void onPause() {
		CommunityRepository.instance().getBus().unregister(this);
		super.onPause();
	}

	public void showUnknownAPIError() {
		if (!isCurrent()) return;
		showAPIError(R.string.error_api_unknown);
	}

	public void showAPIError(int resId) {
		FragmentActivity a = getActivity();
		if (a == null || !isCurrent()) return;
		Toast.makeText(a, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Progress is requested through the bus rather than through the activity directly, and
	 * subclasses may override it to do something else.
	 */
	public void showProgress(boolean enabled) {
		CommunityRepository.instance().getBus().post(new LoginRegisterTabsPagerAdapter.ButtonProgressRequest(enabled));
	}

	/**
	 * Enables Next from validate(), which subclasses may implement silently. Steps that are not
	 * current are ignored.
	 */
	public void updateValidationLayout() {
		if (!isCurrent()) return;
		toggleNextActive(validate());
	}

	/**
	 * Does nothing when safe is set or no theme is given. Otherwise the error state is read back
	 * from whether the indicator is visible after setOrHide, and that state picks the container's
	 * error look, the label's text and hint colors, and a visible or transparent icon tint.
	 */
	public void setError(View container, TextView label, TextView indicator, String text, final ImageView errorIcon, boolean safe, UITheme mUI) {
		if (safe || mUI == null) return;
		FragmentActivity context = getActivity();
		if (context == null) return;
		ViewHelper.setOrHide(indicator, text);
		boolean error = ViewHelper.anyVisible(indicator);
		ViewHelper.setErrorState(container, error);
		ViewHelper.setTextColorInt(label, error ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());
		ViewHelper.setHintColorInt(label, error ? mUI.getPrimaryColorDesaturated() : mUI.getBackgroundTextColorOpaque());
		int errorIconTint = error ? mUI.getPrimaryColorDesaturated() : ContextCompat.getColor(context, android.R.color.transparent);
		ViewHelper.setTintInt(errorIcon, errorIconTint);
	}

}
