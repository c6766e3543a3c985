/*
 * Runs a multi-step change-password flow in a ViewPager whose pages are fragments supplied by the
 * pager adapter, with a shared next button, back and close controls and a footer. The activity and
 * the adapter are both registered on the repository's event bus while resumed. The adapter's
 * requests move the pager, relabel the next button or toggle its progress spinner. Next and back
 * go to the current page's fragment first, and back then falls back to the previous page and
 * finally to finishing. One ChangePasswordSession is kept for the flow and saved under a single
 * bundle key so it survives recreation.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.LoginChangePasswordTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.ChangePasswordSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.changepassword.LoginChangePasswordBaseFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

public class LoginChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	private View mRoot;
	private ImageView mPrev;
	private ImageView mLogo;
	private ImageView mClose;
	private LoginChangePasswordTabsPagerAdapter mAdapter;
	private ProgressComponent mProgress;
	private ProgressButtonWidget mNext;
	private View mFooter;
	/**
	 * Shared state of the flow. It is created lazily by ensureSession, written to the bundle in
	 * onSaveInstanceState and read back on recreation.
	 */
	private ChangePasswordSession session;

	public static Intent getStartIntent(Context context) {
		return new Intent(context, LoginChangePasswordActivity.class);
	}

	/**
	 * Calls LoginActivity.authorize and opens this screen only from its success callback, so the
	 * flow starts after authorization succeeds. A null activity does nothing.
	 */
	public static void startActivity(final Activity context) {
		if (context == null) {
			return;
		}
		LoginActivity.authorize(context, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (context == null) {
					return;
				}
				context.startActivity(getStartIntent(context));
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the session from the saved bundle when one is there, otherwise creates a fresh
		// one.
		ensureSession(savedInstanceState);
		setContentView(R.layout.activity_login_change_password);

		mRoot = findViewById(R.id.root);
		mPrev = findViewById(R.id.back);
		mLogo = findViewById(R.id.logo);
		mClose = findViewById(R.id.close);
		mAdapter = new LoginChangePasswordTabsPagerAdapter(getSupportFragmentManager());
		mPager = findViewById(R.id.pager);
		// Keeps up to two pages on each side of the current one alive, so their fragments and
		// input are not rebuilt while stepping back and forth.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(mAdapter);
		mFooter = findViewById(R.id.footer);
		mProgress = new ProgressComponent(this, mPager, mAdapter);
		// The listener is attached only below, so the first page's footer, label and button state
		// are applied by hand here.
		mProgress.onPageSelected(mPager.getCurrentItem());
		// Passing this as listener routes taps on the next button to onClick's R.id.next case.
		mNext = new ProgressButtonWidget(findViewById(R.id.next), this);
		mPager.addOnPageChangeListener(mProgress);

		ViewHelper.setClickListener(this, mPrev, mClose);
		setUI();
	}

	private void setUI() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		UITheme UI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
		// Repaints only on the first call or when light and dark mode differ from the stored
		// theme; the new theme is stored either way.
		boolean needsUpdate = mUI == null || mUI.isDark() != UI.isDark();
		mUI = UI;
		if (!needsUpdate) {
			return;
		}
		setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
		ViewHelper.setBackgroundColorInt(mRoot, UI.getBackgroundColor());
		ViewHelper.setTintInt(mPrev, UI.getBackgroundTextColor());
		ViewHelper.setTintInt(mLogo, UI.getBackgroundTextColor());
		ViewHelper.setTintInt(mClose, UI.getBackgroundTextColor());
		if (mProgress != null) {
			mProgress.setUI(mUI);
		}
	}

	/**
	 * Index relative to the current page: delta 0 is the current page, -1 the previous one, e.g.
	 * on page 2 with delta 1 the result is 3.
	 */
	private int getItemIndex(int delta) {
		return mPager.getCurrentItem() + delta;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both stay registered only while resumed; onPause unregisters them, so bus events posted
		// while paused do not reach this screen or the adapter.
		CommunityRepository.instance().getBus().register(this);
		CommunityRepository.instance().getBus().register(mAdapter);
	}

	@Override
	protected void onPause() {
		CommunityRepository.instance().getBus().unregister(mAdapter);
		CommunityRepository.instance().getBus().unregister(this);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setToState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ensureSession(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				// Back first tries an in-flow step back and finishes only when nothing handled it,
				// while close always finishes.
				if (performBack()) {
					return;
				}
				finish();
				return;
			case R.id.close:
				finish();
				return;
			case R.id.next:
				performNext();
				return;
		}
	}

	@Subscribe
	public void onData(LoginChangePasswordTabsPagerAdapter.TransitionRequest request) {
		if (request == null) {
			return;
		}
		// The request's increment is applied to the current page, so pages move the pager relative
		// to where it is.
		mPager.setCurrentItem(getItemIndex(request.getIncrement()), request.animate());
	}

	@Subscribe
	public void onData(LoginChangePasswordTabsPagerAdapter.ButtonTextRequest request) {
		if (request == null) {
			return;
		}
		ViewHelper.set(mNext.getTextView(), request.getTextResId());
	}

	@Subscribe
	public void onData(LoginChangePasswordTabsPagerAdapter.ButtonProgressRequest request) {
		if (request == null) {
			return;
		}
		mNext.toggleProgress(request.isProgressVisible());
	}

	@Subscribe
	public void onData(ChangePasswordSession data) {
	}

	@Override
	public void onBackPressed() {
		if (performBack()) {
			return;
		}
		super.onBackPressed();
	}

	public boolean performNext() {
		// Taps are ignored while the button shows progress. Otherwise the current page's fragment
		// decides through accept, and false comes back when no adapter or fragment is found.
		if (mNext.isProgress()) {
			return false;
		}
		hideKeyboard(this);
		if (mAdapter == null) {
			return false;
		}
		LoginChangePasswordBaseFragment fragment = mAdapter.getBaseFragment(getItemIndex(0));
		if (fragment == null) {
			return false;
		}
		return fragment.accept();
	}

	/**
	 * Handling order: a running progress swallows back, then the current fragment may consume it,
	 * then the pager steps back one page. False comes back only on the first page, leaving the
	 * caller to finish or use the default back.
	 */
	public boolean performBack() {
		hideKeyboard(this);
		if (mNext != null && mNext.isProgress()) {
			return true;
		}
		if (mAdapter != null) {
			LoginChangePasswordBaseFragment fragment = mAdapter.getBaseFragment(getItemIndex(0));
			if (fragment != null) {
				if (fragment.onBackPressed()) {
					return true;
				}
			}
		}
		if (mPager != null  && getItemIndex(0) != 0) {
			mPager.setCurrentItem(getItemIndex(-1), true);
			return true;
		}
		return false;
	}

	public boolean isCurrent(LoginChangePasswordBaseFragment fragment) {
		// Compares identity with the adapter's fragment at the current index.
		return fragment == mAdapter.getBaseFragment(getItemIndex(0));
	}

	/**
	 * Only fills an empty session, so a restore after onCreate never replaces a session that is
	 * already set.
	 */
	private void ensureSession(Bundle savedInstanceState) {
		if (session == null) {
			if (savedInstanceState != null) {
				session = getFromState(savedInstanceState);
			}
			if (session == null) {
				session = new ChangePasswordSession();
			}
		}
	}

	private ChangePasswordSession getFromState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return null;
		}
		if (!savedInstanceState.containsKey("com.bravelin.extra.SESSIONID")) {
			return null;
		}
		// From API 33 the typed getSerializable is used. Older versions read the untyped value and
		// return null when it is of another type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return savedInstanceState.getSerializable("com.bravelin.extra.SESSIONID", ChangePasswordSession.class);
		} else {
			@SuppressWarnings("deprecation") Serializable serializable = savedInstanceState.getSerializable("com.bravelin.extra.SESSIONID");
			if (serializable instanceof ChangePasswordSession) {
				return (ChangePasswordSession) serializable;
			}
		}
		return null;
	}

	private void setToState(Bundle state) {
		if (state == null) {
			return;
		}
		if (session == null) {
			// With no session the key is removed, so a value already in the bundle under that key
			// is not restored later.
			state.remove("com.bravelin.extra.SESSIONID");
			return;
		}
		state.putSerializable("com.bravelin.extra.SESSIONID", session);
	}

	public ChangePasswordSession getSession() {
		// Passing null makes this create a fresh session when none is set, so the getter never
		// returns null, even after setSession(null).
		ensureSession(null);
		return session;
	}

	public void setSession(ChangePasswordSession session) {
		this.session = session;
	}

	public void toggleProgress(boolean progress) {
	}

	public void toggleNextActive(boolean active) {
		// Nothing changes until setUI has stored a theme.
		if (mUI == null) {
			return;
		}
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Picks one of four backgrounds from the active flag and dark mode. Inactive text uses a
		// fixed gray, active text the theme's primary text color.
		mNext.setBackgroundResource(active
				? (mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp)
				: (mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp)
		);
		mNext.setTextColorInt(active ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
	}

	public void toggleFooter(boolean visible) {
		ViewHelper.setVisible(mFooter, visible);
	}

	public <T extends Serializable> void finishWithResult(T resultData, int resultCode) {
		finishWithOk();
	}

	@Override
	public boolean isSendingStatsOnPause() {
		// True makes BaseActivity send this screen's stats on pause, under the names returned
		// below.
		return true;
	}

	@Override
	public String getStatEventName() {
		return "Change password";
	}

	@Override
	public String getChangesScreen() {
		return "me change password";
	}

	/**
	 * Pager listener that restyles the footer and next button when a page is selected. It looks up
	 * the same views by id and wraps the next button in a second ProgressButtonWidget without a
	 * click listener.
	 */
	public static class ProgressComponent implements ViewPager.OnPageChangeListener {
		private final Activity activity;
		private final ViewPager pager;
		private final LoginChangePasswordTabsPagerAdapter adapter;
		private final View mFooter;
		private final ProgressButtonWidget mNext;
		private final View mPrev;
		private UITheme mUI;

		public ProgressComponent(Activity activity, ViewPager pager, LoginChangePasswordTabsPagerAdapter adapter) {
			this.activity = activity;
			this.pager = pager;
			this.adapter = adapter;
			mFooter = activity.findViewById(R.id.footer);
			mNext = new ProgressButtonWidget(activity.findViewById(R.id.next), null);
			mPrev = activity.findViewById(R.id.back);
		}

		public void setUI(UITheme UI) {
			mUI = UI;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			LoginChangePasswordBaseFragment fragment = adapter.getBaseFragment(position);
			if (fragment != null) {
				toggleFooterVisible(fragment.isFooterVisible());
			}
			// The last page labels the button save and every other page next, e.g. with three
			// pages position 2 shows save.
			mNext.setText(position == adapter.getCount() - 1 ? R.string.action_save : R.string.action_next);
			if (fragment != null) {
				// The button looks active only when the selected page's fragment validates.
				toggleNextActive(fragment.validate());
			}
		}

		public void toggleFooterVisible(boolean visible) {
			ViewHelper.setVisible(mFooter, visible);
		}

		public void toggleNextActive(boolean active) {
			// Reads mUI, so setUI has to have stored a theme before a page with a fragment is
			// selected.
			mNext.setBackgroundResource(active
					? (mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp)
					: (mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp)
			);
			mNext.setTextColorInt(active ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
