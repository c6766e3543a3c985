/*
 * Runs the post-login onboarding as a ViewPager of step fragments supplied by
 * LoginOnboardingTabsPagerAdapter, with back, next and skip controls and a footer. A
 * LoginOnboardingSession holds the answers across steps. It is restored from the saved-instance
 * bundle or created fresh and seeded with the global session's music styles, and it is written
 * back on every state save. While the activity is resumed, it and the adapter are registered on
 * the Otto bus, so fragments can post requests that move the pager or change the next button.
 * ProgressComponent listens to page changes and restyles the controls. Finishing plays a summary
 * fade, marks onboarding completed, opens the main screen and clears the task.
 */
package com.bravelin.view.activity.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.LoginOnboardingTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.LoginOnboardingSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.user.onboarding.LoginOnboardingBaseFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class LoginOnboardingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Stays null until ensureSession runs, and getSession creates it on demand. It survives
	 * recreation through the bundle key "com.bravelin.extra.SESSIONID".
	 */
	@Nullable
	private LoginOnboardingSession session = null;

	/**
	 * Whether the onboarding should be shown
	 *
	 * @return true if a session exists and the onboarding is not completed yet
	 */
	public static boolean canShow(@Nullable final Context c) {

		// Needs a signed-in global session whose completion flag is still false. The context
		// argument plays no part, because the flag lives in the Session singleton.
		return Session.instance().exists() && !LoginOnboardingActivity.getCompleted(c);
	}

	public static void setShown(@Nullable final Context c) {

		// Once this sets the flag, canShow returns false for the same global session.
		LoginOnboardingActivity.setCompleted(c, true);
	}

	public static void clearShown(@Nullable final Context c) {

		LoginOnboardingActivity.setCompleted(c, false);
	}

	/**
	 * Whether the onboarding has been completed
	 *
	 * @param c context
	 * @return value
	 */
	public static boolean getCompleted(@Nullable final Context c) {
		// Reads the flag from the Session singleton; c is not consulted.
		return Session.instance().getOnboardingCompleted();
	}

	/**
	 * Stores whether the onboarding has been completed
	 *
	 * @param c context
	 * @param b value
	 */
	public static void setCompleted(@Nullable final Context c, final boolean b) {
		Session.instance().setOnboardingCompleted(b);
	}

	private ImageView mPrev;
	private ImageView mLogo;
	private LoginOnboardingTabsPagerAdapter mAdapter;
	private View mFooter;
	private View mRoot;
	private ProgressComponent mProgress;
	private ProgressButtonWidget mNext;

	private View mSummaryContainer;
	private ImageView mSummaryIcon;
	private TextView mSummaryText;
	private ViewPropertyAnimator mAnimatorIcon;
	private ViewPropertyAnimator mAnimatorText;

	/**
	 * The intent carries no extras, so the onboarding session comes from saved state or from
	 * ensureSession's fresh build.
	 */
	public static Intent getStartIntent(Context context) {

		Intent intent = new Intent(context, LoginOnboardingActivity.class);

		return intent;
	}

	public static void startActivity(Activity activity) {

		// The activity is started only from the success callback of LoginActivity.authorize, so
		// the user passes through authorization first.
		LoginActivity.authorize(activity, new SuccessHandler() {

			@Override
			public void onSuccess() {
				if (activity == null) {
					return;
				}

				activity.startActivity(LoginOnboardingActivity.getStartIntent(activity));
			}

		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// If BaseActivity has no activity to give, the screen finishes before any layout is
		// inflated.
		final Activity activity = getActivity();
		if (activity == null) {
			finish();
			return;
		}

		setTitle(R.string.title_activity_register);

		setContentView(R.layout.activity_login_onboarding);

		// Runs before the pager and its fragments are built, so session already holds restored or
		// seeded data when the steps appear.
		ensureSession(savedInstanceState, getIntent());

		mRoot = findViewById(R.id.root);

		mPrev = findViewById(R.id.back);
		ViewHelper.setClickListener(mPrev, this);
		mLogo = findViewById(R.id.logo);

		mAdapter = new LoginOnboardingTabsPagerAdapter(getSupportFragmentManager());
		mAdapter.setMode(activity);
		mPager = findViewById(R.id.pager);
		// A limit equal to the page count keeps every step's fragment alive rather than destroying
		// pages far from the current one.
		mPager.setOffscreenPageLimit(mAdapter.getCount());
		mPager.setAdapter(mAdapter);

		mFooter = findViewById(R.id.footer);

		// The component looks up the footer, next, back and skip views by id, so it must be
		// created after setContentView. Its theme is not set yet, so on this first call its
		// next-button styling returns early.
		mProgress = new ProgressComponent(activity, mAdapter);
		// Applies the current page's footer, back/skip visibility and next text immediately,
		// because the listener added below only reacts to later page changes.
		onCurrentPageSelected(false);

		// A second widget over the same next view, with this activity as click listener; the bus
		// progress and text requests act on this one.
		mNext = new ProgressButtonWidget(findViewById(R.id.next), this);

		mPager.addOnPageChangeListener(mProgress);

		mSummaryContainer = findViewById(R.id.summary_container);
		mSummaryIcon = findViewById(R.id.summary_icon);
		mSummaryText = findViewById(R.id.summary_text);

		if (!Session.instance().exists()) {
			FacebookHelper.callFacebookLogout();
		}

		setUI();
	}

	private void setUI() {

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		final UITheme theme = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

		// Recolours only on the first call (mUI is null) or when dark mode flipped since the last
		// call. For example, a light theme followed by a dark one on resume gives true, while two
		// light themes in a row replace mUI but leave the views untouched.
		final boolean ck = mUI == null || mUI.isDark() != theme.isDark();
		mUI = theme;
		if (ck) {
			setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());

			ViewHelper.setBackgroundColorInt(mRoot, theme.getBackgroundColor());
			ViewHelper.setTintInt(mPrev, theme.getBackgroundTextColor());

			ViewHelper.setTintInt(mLogo, theme.getBackgroundTextColor());

			if (mProgress != null) {
				mProgress.setUI(mUI);
			}

			ViewHelper.setBackgroundColorInt(mSummaryContainer, mUI.getPrimaryColor());
			ViewHelper.setTintInt(mSummaryIcon, mUI.getPrimaryTextColor());
			ViewHelper.setTextColorInt(mSummaryText, mUI.getPrimaryTextColor());
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		setUI();

		// Both subscribers receive bus events only between onResume and onPause; onPause
		// unregisters them in reverse order.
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

		// Returns at once when onCreate already built the session; the bundle is re-read only if
		// setSession cleared it.
		ensureSession(savedInstanceState, null);
	}

	//--

	private void ensureSession(@Nullable final Bundle savedInstanceState, @Nullable final Intent intent) {

		// An existing session is never overwritten by saved state.
		if (session != null) {
			return;
		}

		if (savedInstanceState != null) {
			LoginOnboardingSession b = getFromState(savedInstanceState);
			if (b != null) {
				session = b;
			}
		}

		// Reached when there was no bundle, no key, or a value of another type, so a fresh session
		// starts here.
		if (session == null) {// first call
			session = new LoginOnboardingSession();

			if (Session.instance().exists()) {
				LinkedHashSet l = Session.instance().getMusicStyles();
				if (l != null) {
					// Copying the LinkedHashSet into an ArrayList keeps the styles in their
					// insertion order.
					session._music_styles = new ArrayList<>(l);
				}
			}
		}
	}

	@Nullable
	private LoginOnboardingSession getFromState(@Nullable final Bundle savedInstanceState) {

		if (savedInstanceState == null) {
			return null;
		}

		if (!savedInstanceState.containsKey("com.bravelin.extra.SESSIONID")) {
			return null;
		}

		// From Android 13 the typed getSerializable is used. Older versions read the value untyped
		// and return null unless it is a LoginOnboardingSession.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return savedInstanceState.getSerializable("com.bravelin.extra.SESSIONID", LoginOnboardingSession.class);
		} else {
			final Serializable serializable = savedInstanceState.getSerializable("com.bravelin.extra.SESSIONID");

			if (serializable instanceof LoginOnboardingSession) {
				return (LoginOnboardingSession)serializable;
			} else {
				return null;
			}
		}
	}

	private void setToState(@Nullable final Bundle outState) {

		if (outState == null) {
			return;
		}

		if (session == null) {
			// Removing the key keeps an older value from being restored when there is no session
			// to save.
			outState.remove("com.bravelin.extra.SESSIONID");
			return;
		}

		outState.putSerializable("com.bravelin.extra.SESSIONID", session);
	}

	//--

	@Subscribe
	public void onData(@Nullable final LoginOnboardingTabsPagerAdapter.TransitionRequest result) {

		if (result == null) {
			return;
		}

		if (mPager != null) {
			// The increment is relative to the current page: at page 2, an increment of 1 gives 3
			// and -1 gives 1.
			final int index = getItemIndex(result.getIncrement());
			mPager.setCurrentItem(index, result.animate());
		}
	}

	@Subscribe
	public void onData(@Nullable final LoginOnboardingTabsPagerAdapter.TransitionStepRequest result) {

		if (result == null) {
			return;
		}

		if (mPager != null && mAdapter != null) {
			// Jumps to an absolute page, using the adapter to map the step to its index.
			final int index = mAdapter.getStepIndex(result.getStep());
			mPager.setCurrentItem(index, result.animate());
		}
	}

	@Subscribe
	public void onData(@Nullable final LoginOnboardingTabsPagerAdapter.ButtonTextRequest result) {

		if (result == null) {
			return;
		}

		ViewHelper.set(mNext.getTextView(), result.getTextResId());
	}

	@Subscribe
	public void onData(@Nullable final LoginOnboardingTabsPagerAdapter.ButtonProgressRequest result) {

		if (result == null) {
			return;
		}

		mNext.toggleProgress(result.isProgressVisible());
	}

	//--

	@Override
	public void onRestart() {

		super.onRestart();

		if (!Session.instance().exists()) {
			FacebookHelper.callFacebookLogout();
		}
	}

	//--

	@Override
	public void onClick(View v) {

		// Back finishes the activity only when performBack finds nothing to consume the press.
		switch (v.getId()) {
			case R.id.next:
				performNext();
				break;
			case R.id.back: {
				if (!performBack()) {
					finish();
				}
				break;
			}
		}
	}

	private int getItemIndex(int index) {

		// An offset from the current page, so getItemIndex(0) is the current page and
		// getItemIndex(-1) the one before it.
		return mPager.getCurrentItem() + index;
	}

	@Override
	public void onBackPressed() {

		if (performBack()) {
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void finish() {

		super.finish();

		// The slide transition is applied on every finish, including the one from the back button.
		TransitionsHelper.setSlideFromLeft(this);
	}

	//--

	public void toggleProgress(boolean b) {}

	@Override
	public String getStatEventName() {
		return "Onboarding";
	}

	@Override
	protected boolean isChangesDisabled() {
		return true;
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}

	//-- UI

	public void onCurrentPageSelected(final boolean isJump) {

		final Runnable job = () -> {
			if (mProgress != null && mPager != null) {
				mProgress.onPageSelected(mPager.getCurrentItem());
			}
		};

		if (isJump) {
			// The no-argument Handler posts to the current thread's looper. The refresh reads the
			// pager's current item 1000 ms later, not at call time.
			new Handler().postDelayed(job, 1000);
		} else {
			job.run();
		}
	}

	public boolean performNext() {

		// Presses are ignored while the next button shows progress.
		if (mNext.isProgress()) {
			return false;
		}

		hideKeyboard(this);

		if (mAdapter == null) {
			return false;
		}

		final LoginOnboardingBaseFragment f = mAdapter.getBaseFragment(getItemIndex(0));
		if (f == null) {
			return false;
		}

		// The current step's fragment decides what next does, and its accept result is returned as
		// is.
		return f.accept();
	}

	public boolean performBack() {

		hideKeyboard(this);

		if (mNext != null) {
			// Returning true while progress is shown swallows the press, so neither the pager nor
			// the activity goes back.
			if (mNext.isProgress()) {
				return true;
			}
		}

		if (mAdapter != null) {

			final LoginOnboardingBaseFragment f = mAdapter.getBaseFragment(getItemIndex(0));
			if (f != null) {

				// The fragment gets the first chance to handle back, for example to undo an inner
				// state.
				if (f.onBackPressed()) {

					return true;
				}
			}
		}

		if (mPager != null) {

			// Otherwise the pager steps back one page, from 2 to 1 for example. Only on page 0
			// does the method return false, so the caller leaves.
			if (getItemIndex(0) != 0) {

				mPager.setCurrentItem(getItemIndex(-1), true);
				return true;
			}
		}

		// nothing to go back - will leave

		return false;
	}

	public boolean isCurrent(final LoginOnboardingBaseFragment f) {

		// Compares identity with the fragment at the current page.
		return f == mAdapter.getBaseFragment(getItemIndex(0));
	}

	@Nullable
	public LoginOnboardingSession getSession() {

		// Passing no bundle makes ensureSession create and seed a fresh session when none exists.
		ensureSession(null, null);
		return session;
	}

	public void setSession(@Nullable LoginOnboardingSession session) {
		this.session = session;
	}

	/**
	 * A page-change listener that restyles the footer and controls for the selected page. It wraps
	 * the next view in its own widget with no click listener.
	 */
	public static class ProgressComponent implements ViewPager.OnPageChangeListener {

		private final Activity activity;
		private final LoginOnboardingTabsPagerAdapter adapter;

		private final View mFooter;
		private final ProgressButtonWidget mNext;
		private final View mPrev;
		private final View mSkip;

		private UITheme mUI;

		public ProgressComponent(
				@NonNull final Activity activity,
				@NonNull final LoginOnboardingTabsPagerAdapter adapter
		) {

			this.activity = activity;
			this.adapter = adapter;

			mFooter = activity.findViewById(R.id.footer);
			mNext = new ProgressButtonWidget(activity.findViewById(R.id.next), null);
			mPrev = activity.findViewById(R.id.back);
			mSkip = activity.findViewById(R.id.action_skip);
		}

		public void setUI(@NonNull final UITheme ui) {

			mUI = ui;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {

			if (adapter == null || mNext == null) {
				return;
			}

			final LoginOnboardingBaseFragment f = adapter.getBaseFragment(position);
			if (f != null) {
				toggleFooterVisible(f.isFooterVisible());
			}

			// Back shows from page 1 on, and skip only on page 0.
			ViewHelper.setVisibleOrInvisible(mPrev, position > 0);

			ViewHelper.setVisibleOrInvisible(mSkip, position == 0);

			final int t = adapter.getNextText(activity, position);

			mNext.setText(t);

			if (f != null) {
				// The next button looks active only when the page's fragment validates.
				toggleNextActive(f.validate());
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		public void toggleFooterVisible(boolean b) {

			ViewHelper.setVisible(mFooter, b);
		}

		public void toggleNextActive(boolean active) {

			// Does nothing until setUI has supplied a theme.
			if (mUI == null) {
				return;
			}

			// Picks one of four backgrounds from active × dark: active and dark gives
			// bg_appic_dark_8dp, inactive and light gives bg_appic_inactive_8dp.
			mNext.setBackgroundResource(active ?
					mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp :
					mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp
			);

			mNext.setTextColorInt(active ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
		}

	}

	/**
	 * The same mapping as ProgressComponent.toggleNextActive, applied to the activity's own next
	 * widget; it needs mUI from setUI.
	 */
	public void toggleNextActive(boolean active) {

		if (mUI == null) {
			return;
		}

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		mNext.setBackgroundResource(active ?
				mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp :
				mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp
		);

		mNext.setTextColorInt(active ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
	}

	public void toggleFooter(boolean b) {
		ViewHelper.setVisible(mFooter, b);
	}

	/**
	 * Running fades are cancelled first, so a repeated call restarts them. When active, the icon
	 * and text fade in, then each fades out after a 1000 ms delay; only the end of the text's
	 * fade-out finishes onboarding. When inactive, both are hidden at once by setting alpha 0.
	 */
	public void toggleSummaryAndFinish(boolean active) {

		ViewHelper.setVisible(mSummaryContainer, active);

		if (mAnimatorIcon != null) {
			mAnimatorIcon.cancel();
		}

		if (mAnimatorText != null) {
			mAnimatorText.cancel();
		}

		if (active) {
			mAnimatorIcon = mSummaryIcon.animate()
					.alpha(1f)
					.setListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animator) {

							super.onAnimationEnd(animator);

							if (mSummaryIcon == null) {
								return;
							}

							if (mAnimatorIcon != null) {
								mAnimatorIcon.cancel();
							}

							// View.animate returns the same ViewPropertyAnimator for a view, so
							// setListener(null) drops this end listener; otherwise the fade-out's
							// end would start another fade-out.
							mAnimatorIcon = mSummaryIcon.animate()
									.setStartDelay(1000)
									.alpha(0f)
									.setListener(null);
						}

					})
			;

			mAnimatorText = mSummaryText.animate()
					.alpha(1f)
					.setListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animator) {

							super.onAnimationEnd(animator);

							if (mSummaryText == null) {
								return;
							}

							if (mAnimatorText != null) {
								mAnimatorText.cancel();
							}

							mAnimatorText = mSummaryText.animate()
									.setStartDelay(1000)
									.alpha(0f)
									.setListener(new AnimatorListenerAdapter() {

										@Override
										public void onAnimationEnd(Animator animator) {

											super.onAnimationEnd(animator);

											finishOnboarding();
										}
									})
							;
						}

					})
			;
		} else {
			ViewHelper.setAlpha(mSummaryIcon, 0f);
			ViewHelper.setAlpha(mSummaryText, 0f);
		}
	}

	/**
	 * Sets the completion flag before opening the main screen, then finishAffinity closes this
	 * activity and those below it in the task with the same affinity.
	 */
	private void finishOnboarding() {

		// home

		setShown(this);
		startActivity(getMainActivityIntent(this));

		ActivityCompat.finishAffinity(this);

		TransitionsHelper.setFade(this);
	}
}
