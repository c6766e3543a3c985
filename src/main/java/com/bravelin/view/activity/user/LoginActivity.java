/*
 * Runs a multi-step login flow in which each ViewPager page is a LoginBaseFragment step, and
 * provides static helpers for checking the stored session, logging out and gating actions behind
 * login. A LoginSession holding email, phone and password is filled from saved state or launch
 * extras and written back into the saved-state bundle. Steps talk to the activity through Otto bus
 * events (page transitions, button text and button progress), which an anonymous subscriber
 * handles only between onResume and onPause. ProgressComponent reacts to page changes by updating
 * the footer, the next-button label and its active look. attemptCheckStatus sends the stored token
 * to the API and passes a valid response to repositories and managers, and logout clears them
 * again.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.LoginTabsPagerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.PrizesActivityRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIGlobalErrorInterceptor;
import com.bravelin.apichat.signalr.ChatClient;
import com.bravelin.changes.ChangesManager;
import com.bravelin.chat.ChatBadgeManager;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.chat.ChatMutedManager;
import com.bravelin.chat.ChatReadManager;
import com.bravelin.chat.ChatService;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.db.DBController;
import com.bravelin.notification.NotificationsManager;
import com.bravelin.push.fcm.FcmManager;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsManager;
import com.bravelin.stats.clarity.ClarityManager;
import com.bravelin.status.StatusManager;
import com.bravelin.status.ViewedManager;
import com.bravelin.tools.AnalyticsHelper;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.FeedbackHelper;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.TicketCodeManager;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.alarm.AlarmRemoveTask;
import com.bravelin.tools.facebook.FacebookEventRsvpRequester;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tracker.TrackerManager;
import com.bravelin.tracking.ReferralManager;
import com.bravelin.tracking.ReferrerReceiver;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.shop.InviteActivity;
import com.bravelin.view.dialog.LoginRequiredDialog;
import com.bravelin.view.fragment.SearchEventsFragment;
import com.bravelin.view.fragment.user.login.Login01EmailFragment;
import com.bravelin.view.fragment.user.login.LoginBaseFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
/* ------------ Keys */
	public static final String EXTRA_EMAIL    = "com.bravelin.extra.EMAIL";
	public static final String EXTRA_PHONE    = "com.bravelin.extra.PHONE";
	public static final String EXTRA_PASSWORD = "com.bravelin.extra.PASSWORD";
	/**
	 * Private key for the whole LoginSession in the saved-instance bundle; launch intents use the
	 * three public keys instead.
	 */
	private static final String EXTRA_SESSIONID = "com.bravelin.extra.SESSIONID";

/* ------------ Vars */
	private View mRoot;
	private ImageView mPrev, mLogo;
	private View mClose, mFooter;

	/**
	 * Receives page-change callbacks and restyles the footer and next button for the selected
	 * step.
	 */
	private ProgressComponent mProgress;
	private LoginTabsPagerAdapter mAdapter;
	private Object mObject;

	private ProgressButtonWidget mNext;

	/* Session */
	private LoginSession session;

/* ------------ Start */
	public static void startActivity(Activity context, String email, String phone, String password) {
		// A null activity is ignored and nothing starts; null extras are allowed and end up as
		// null session fields.
		if(context == null) return;

		Intent starter = new Intent(context, LoginActivity.class);
		starter.putExtra(EXTRA_EMAIL, email);
		starter.putExtra(EXTRA_PHONE, phone);
		starter.putExtra(EXTRA_PASSWORD, password);

		context.startActivity(starter);
	}

/* ------------ Lifecycle */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_login);
		setContentView(R.layout.activity_login);

		/* Session */
		ensureSession(savedInstanceState, getIntent());

		mRoot = findViewById(R.id.root);
		mPrev = findViewById(R.id.back);
		mLogo = findViewById(R.id.logo);
		mClose = findViewById(R.id.close);

		mAdapter = new LoginTabsPagerAdapter(getSupportFragmentManager());

		mPager = findViewById(R.id.pager);
		// The offscreen limit equals the page count, so every step fragment and the data entered
		// in it stay alive while paging back and forth.
		mPager.setOffscreenPageLimit(mAdapter.getCount());
		mPager.setAdapter(mAdapter);

		mFooter = findViewById(R.id.footer);

		/* Progress */
		mProgress = new ProgressComponent(this, mPager, mAdapter);
		// At this point the theme has not reached mProgress yet, so the label and footer update
		// but the active styling is skipped; the delayed call from onResume applies it later.
		onCurrentPageSelected(false);

		/* UI */
		mNext = new ProgressButtonWidget(findViewById(R.id.next), this);

		/* Listeners */
		ViewHelper.setClickListener(this, mPrev, mClose);

		/* Change callbacks */
		mPager.addOnPageChangeListener(mProgress);

		/* If this device has an active Facebook account but you are not logged in within the app */
		if(!Session.instance().exists())
			FacebookHelper.callFacebookLogout();

		/* Events */
		mObject = new Object() {
			@Subscribe
			public void onData(LoginTabsPagerAdapter.TransitionRequest data) {
				if(data == null) return;
				mPager.setCurrentItem(getItemIndex(data.getIncrement()), data.animate());
			}

			@Subscribe
			public void onData(LoginTabsPagerAdapter.TransitionStepRequest data) {
				if(data == null || mPager == null || mAdapter == null) return;
				// Maps a named step to its page index through the adapter instead of using a
				// relative offset.
				mPager.setCurrentItem(mAdapter.getStepIndex(data.getStep()), data.animate());
			}

			@Subscribe
			public void onData(LoginTabsPagerAdapter.ButtonTextRequest data) {
				if(data == null) return;

				ViewHelper.set(mNext.getTextView(), data.getTextResId());
			}

			@Subscribe
			public void onData(LoginTabsPagerAdapter.ButtonProgressRequest data) {
				if(data == null) return;

				// Only the activity's own button widget toggles its spinner; performNext and
				// performBack both read this state to ignore input while busy.
				mNext.toggleProgress(data.isProgressVisible());
			}
		};

		// Runs after mProgress exists, so the first theme is also handed to the progress
		// component.
		setUI();
	}

	/**
	 * Rebuilds the default theme from the current dark-mode state but restyles views only on the
	 * first call or when the dark flag flips; e.g. returning from the background in the same mode
	 * just swaps in the new theme object and returns.
	 */
	private void setUI() {
		// Default UI
		UITheme ui = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));

		// Change?
		boolean isChanged = mUI == null || mUI.isDark() != ui.isDark();
		mUI = ui;
		if(!isChanged) return;

		// Status bar colour
		BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());

		// Root
		ViewHelper.setBackgroundColorInt(mRoot, ui.getBackgroundColor());

		// Prev
		ViewHelper.setTintInt(mPrev, ui.getBackgroundTextColor());

		// Logo
		ViewHelper.setTintInt(mLogo, ui.getBackgroundTextColor());

		// Progress
		if(mProgress != null) mProgress.setUI(mUI);
	}

	/**
	 * Registration is paired with onPause, so bus events are handled only while the screen is in
	 * the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Default UI
		setUI();

		CommunityRepository.instance().getBus().register(mObject);
		// The adapter is registered too, so it can receive its own bus events alongside mObject.
		CommunityRepository.instance().getBus().register(mAdapter);

		// Delayed by one second here, which re-applies the current step's button state once the
		// theme is known.
		onCurrentPageSelected(true);
	}

	@Override
	protected void onPause() {
		/* Listeners */
		CommunityRepository.instance().getBus().unregister(mAdapter);
		// Unregisters in the reverse order of registration before the activity pauses.
		CommunityRepository.instance().getBus().unregister(mObject);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the session after super so it sits in the same bundle that onCreate and
		// onRestoreInstanceState read.
		setToState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// ensureSession returns at once if onCreate already produced a session; it only rebuilds
		// from the bundle when the session was set to null in between.
		super.onRestoreInstanceState(savedInstanceState);
		/* Session */
		ensureSession(savedInstanceState, null);
	}

	@Override
	public void onRestart() {
		// Repeats the Facebook logout check from onCreate for when the user returns to this
		// screen.
		super.onRestart();

		/* If this device has an active Facebook account but you are not logged in within the app */
		if(!Session.instance().exists())
			FacebookHelper.callFacebookLogout();

		onCurrentPageSelected(true);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.back) {
			// Back finishes the screen only when performBack has nothing to undo, i.e. on the
			// first page with no fragment handling it.
			if(!performBack()) finish();
		} else if(id == R.id.close) {
			finish();
		} else if(id == R.id.next) {
			performNext();
		}
	}

	/**
	 * Index relative to the current page; an increment of 0 returns the current page itself.
	 */
	private int getItemIndex(int increment) {
		return mPager.getCurrentItem() + increment;
	}

	@Override
	public void onBackPressed() {
		// Lets the step or pager consume back first; only when performBack returns false does the
		// system default run.
		if(performBack()) return;
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Every exit path, including close and back from the first page, runs through here and
		// gets the same slide transition.
		super.finish();
		TransitionsHelper.setSlideFromRight(this);
	}


/* ------------ Adapter */
	public void onCurrentPageSelected(boolean animate) {
		// Runs delayed by one second when requested
		Runnable runnable = () -> {
			// Reads the current page when the runnable runs, not when it was posted, so a page
			// change during the delay is honoured.
			if(mProgress == null || mPager == null) return;
			mProgress.onPageSelected(mPager.getCurrentItem());
		};

		// The Handler is tied to the calling thread's looper, which is the UI thread for the
		// lifecycle callers here.
		if(animate) new Handler().postDelayed(runnable, 1000L);
		else runnable.run();
	}

	/**
	 * Returns false when a request is in progress, the adapter is missing or no fragment exists
	 * for the page; otherwise returns the current step's accept() result.
	 */
	public boolean performNext() {
		/* If still waiting for an API response, don't do anything */
		if(mNext.isProgress()) return false;

		/* Hide keyboard */
		hideKeyboard(this);
		if(mAdapter == null) return false;

		// Offset 0 addresses the step currently on screen.
		LoginBaseFragment f = mAdapter.getBaseFragment(getItemIndex(0));
		if(f == null) return false;

		return f.accept();
	}

	/**
	 * Order matters: a running request blocks back, then the step may handle back itself, then the
	 * pager moves one page left; e.g. on page 2 with a step that does not handle it, page 1 is
	 * shown and true is returned.
	 */
	public boolean performBack() {
		/* Hide keyboard */
		hideKeyboard(this);

		// Back is ignored while a request is still in progress.
		if(mNext != null && mNext.isProgress()) return true;

		if(mAdapter != null) {
			LoginBaseFragment f = mAdapter.getBaseFragment(getItemIndex(0));
			if(f != null && f.onBackPressed()) return true;
		}

		// On page 0 nothing is left to go back to, so false lets the caller close the screen.
		if(mPager != null && getItemIndex(0) != 0) {
			/* Only back */
			mPager.setCurrentItem(getItemIndex(-1), true);
			return true;
		}

		return false;
	}

	/**
	 * Identity comparison, so it is true only for the exact fragment instance shown on the current
	 * page.
	 */
	public boolean isCurrent(LoginBaseFragment fragment) {
		return fragment == mAdapter.getBaseFragment(getItemIndex(0));
	}

/* ------------ API */
	public void onAutofillPassword(String password) {
		// Set
		session._password = password;

		// View
		LoginBaseFragment f = mAdapter.getBaseFragment(getItemIndex(0));
		// The password is stored in the session whatever the page; the form is filled and advanced
		// only when the email step is showing.
		if(!(f instanceof Login01EmailFragment)) return;

		// Set first
		((Login01EmailFragment) f).setData(session, false, null);

		// Automatically go to next step
		performNext();
	}

/* ------------ Builder Methods */
	private void ensureSession(Bundle savedInstanceState, Intent intent) {
		// Precedence: an existing session wins, then a saved one, then a new session filled from
		// the launch extras.
		if(session != null) return;

		if(savedInstanceState != null) {
			session = getFromState(savedInstanceState);
			// A restored session is returned as is, so launch extras never overwrite data the user
			// already entered.
			if(session != null) return;
		}

		if(session == null) session = new LoginSession();

		// A null intent, as from getSession or onRestoreInstanceState, leaves the new session's
		// fields unset.
		if(intent != null) {
			session._email = intent.getStringExtra(EXTRA_EMAIL);
			session._phone = intent.getStringExtra(EXTRA_PHONE);
			session._password = intent.getStringExtra(EXTRA_PASSWORD);
		}
	}

	/**
	 * Returns null when the bundle is null, the key is absent or the stored value is not a
	 * LoginSession, so the caller falls back to a new session.
	 */
	private LoginSession getFromState(Bundle bundle) {
		if(bundle == null) return null;
		if(!bundle.containsKey(EXTRA_SESSIONID)) return null;

		/* Typed variant from API 33 on */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return bundle.getSerializable(EXTRA_SESSIONID, LoginSession.class);

		// Older platforms use the untyped getter, so the type is checked before casting.
		Serializable serializable = bundle.getSerializable(EXTRA_SESSIONID);
		if(serializable instanceof LoginSession) return (LoginSession) serializable;

		return null;
	}

	/**
	 * A null session removes the key, so an older saved session cannot be restored later.
	 */
	private void setToState(Bundle bundle) {
		if(bundle == null) return;

		if(session == null) {
			bundle.remove(EXTRA_SESSIONID);
			return;
		}

		bundle.putSerializable(EXTRA_SESSIONID, session);
	}

/* ------------ Getters & Setters */
	public LoginSession getSession() { ensureSession(null, null); return session; }

	/**
	 * Null is accepted; the next getSession call then creates an empty session, because
	 * ensureSession gets neither a bundle nor an intent.
	 */
	public void setSession(@Nullable LoginSession data) { this.session = data; }

	/* Requires the UI to be set! */
	public void toggleNextActive(boolean isActive) {
		// Before setUI has run, the call does nothing. Active picks the normal or dark filled
		// background with primary text; inactive picks the matching inactive background with gray
		// text.
		if(mUI == null) return;

		mNext.setBackgroundResource(isActive ? mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp: mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp);
		mNext.setTextColorInt(isActive ? mUI.getPrimaryTextColor() : ContextCompat.getColor(getActivity(), R.color.gray_ae));
	}

	public void toggleProgress(boolean isVisible) {}

	public void toggleFooter(boolean isVisible) { ViewHelper.setVisible(mFooter, isVisible); }

	public <T extends Serializable> void finishWithResult(T object, int resultCode) {
		finishWithOk();
	}

/* ------------ Static Methods */
	/* Requires a prior token! */
	public static void attemptCheckStatus(@Nullable final Context context) {
		// Same check without a result handler.
		attemptCheckStatus(context, null);
	}

	public static void attemptCheckStatus(@Nullable final Context context, @Nullable final SuccessHandler handler) {
		if(context == null) return;

		/* Not logged in? */
		String token = Session.instance().getToken();
        // Without a stored token the method returns before any request and calls neither handler
        // method.
        if(TextUtils.isEmpty(token))
            return;

		AppicClient client = AppicServiceGenerator.createService(AppicClient.class, token, true, false, false, true);
		// Request values are passed through unchanged; the language is sent as a two-letter code.
		Call<LoginResponse> call = client.check("android", "1023", AppLanguage.getTwoLetter());
		call.enqueue(new Callback<LoginResponse>() {
			@Override
			public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
				// A non-success HTTP status goes silently to handleAPIErrors, which logs out on
				// 401; the handler is not called on this path.
				if(!response.isSuccessful()) {
					handleAPIErrors(context, response.code(), true);
					return;
				}

				LoginResponse loginResponse = response.body();
				if(loginResponse == null) {
					if(handler != null) handler.onFailure();
					return;
				}

				/* Handle possible errors */
				handleStatusError(context, loginResponse);
				if(loginResponse.hasErrors()) {
					if(handler != null) handler.onFailure();
					return;
				}

				/* No token */
				if(TextUtils.isEmpty(loginResponse.auth_token)) {
					if(handler != null) handler.onFailure();
					return;
				}

				/* Analytics */
				FirebaseCrashlyticsHelper.setUser(loginResponse);
				AnalyticsHelper.setUser(loginResponse);
				ClarityManager.instance().setUser(loginResponse);

				/* Session */
				Session.instance().set(loginResponse);
				EventsRepository.instance().onSessionChanged(loginResponse);
				CommunityRepository.instance().onSessionChanged(loginResponse);
				DiscoverActivityRepository.instance().onSessionChanged(loginResponse, false);
				PrizesActivityRepository.instance().onSessionChanged(loginResponse, false);
				ChangesManager.instance().onSessionChanged(loginResponse);
				CommunityStatusManager.instance().onSessionChanged(loginResponse);

				// Login confirmation code required
				if(LoginCodeActivity.requiresLoginConfirmation(loginResponse) && LoginCodeActivity.handleVerifyCode(context))
					return;

				// Missing info -> ask to fill it in!
				if(LoginRegisterActivity.validationApplies(loginResponse, false) && LoginRegisterActivity.handleFillMissing(context))
					return;

				FcmManager.startRegistration(context);
				ReferralManager.send(context, loginResponse.auth_token);
				// Drawer and menu refresh only when the context is a BaseActivity, such as a plain
				// Context from a service skips it.
				if(context instanceof BaseActivity) ((BaseActivity) context).updateDrawerLoggedIn();
				if(context instanceof BaseActivity) ((BaseActivity) context).updateMenuLoggedIn();
				PointsManager.getInstance().getFromAPI();
				ChatClient.instance().onUpdateYou();
				InviteActivity.attemptGetPromoCode(context, null);
				StatusManager.getInstance().requestGetFromServer();
				if(FacebookHelper.isLoggedInWithFacebook())
					FacebookHelper.hasPermissionFromGraph("rsvp_event", new DoneHandler<Boolean>() {
						@Override
						public void onDone(Boolean object) {
							if(context == null) return;
							FacebookEventRsvpRequester.attemptSetApiPermissions(context, object);
						}

						@Override
						public void onFailure(Throwable error) {
							/* Ignore */
						}
					}, false);
				FeedbackHelper.scheduleRatedCheck();
				ChangesManager.instance().getFromAPI();
				CommunityStatusManager.instance().getFromAPI();

				// Success is reported only after all follow-up requests have been started, not
				// after they finish.
				if(handler != null) handler.onSuccess();
			}

			@Override
			public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
				// Network or parsing failures only notify the handler; the stored session stays
				// untouched.
				if(handler != null) handler.onFailure();
			}
		});
	}

	/**
	 * Clears the session, push registration, caches, database, alarms, chat state and every listed
	 * manager; a null context does nothing at all.
	 */
	public static void logout(@Nullable Context context) {
		/* Check if context. */
		if(context == null) return;

		FcmManager.unregister(context);
		FcmManager.clear();
		Session.instance().set(null);
		Session.instance().clearRated(false);
		EventsRepository.instance().onSessionChanged(null);
		CommunityRepository.instance().onSessionChanged(null);
		DiscoverActivityRepository.instance().onSessionChanged(null, false);
		PrizesActivityRepository.instance().onSessionChanged(null, false);
		CacheHelper.clearCache(context);
		FacebookHelper.callFacebookLogout();
		AlarmRemoveTask.removeAllAlarms(context);
		DBController.clearAllData();
		ChatService.sessionChanged(context);
		ChatReadManager.instance().clear();
		ChatMutedManager.instance().clear();
		ChatBadgeManager.instance().clear();
		ChatEventBadgeManager.instance().clear();
		NotificationsManager.instance().clear();
		ChangesManager.instance().clear();
		CommunityStatusManager.instance().clear();
		StatusManager.getInstance().clear();
		EventsRepository.PhotosBadgeManager.instance().clear();
		PointsManager.clear();
		ReferrerReceiver.clear(context);
		IntentStarterActivity.Temp.clean();
		IntentStarterActivity.Temp.clearDeeplinks();
		InviteActivity.setPromoCode(context, null);
		TicketCodeManager.instance().onLogout();
		FacebookEventRsvpRequester.clear();
		TrackerManager.instance().onLogout();
		SearchEventsFragment.SearchesManager.instance().clear();
		ViewedManager.instance().clear();
		CommunityRepository.PagesManager.instance().clear();
		CommunityRepository.BlockedManager.instance().clear();

		/* Back to the login start screen */
		if(context instanceof Activity) {
			// Only an Activity context navigates to the Facebook login start screen; other
			// contexts just have their data cleared.
			LoginFacebookActivity.startActivity((Activity) context, true);
			TransitionsHelper.setSlideFromRight(((Activity) context));
		}
	}

	/**
	 * Checks for errors. On 401, logged out.
	 * Show message unless silent!
	 * @return {@code true} if code == 401 or 429
	 */
	public static boolean handleAPIErrors(@Nullable final Context context, final int code, final boolean isSilent) {
		// With a null context nothing is handled, not even a 401, and false is returned.
		if(context == null) return false;

		/* Unauthorized. */
		if(code == 401) {
			// A 401 unregisters push and drops the session even when isSilent is true; isSilent
			// only suppresses the message.
			FcmManager.unregister(context);
			Session.instance().set(null);

			// The message appears only for contexts that are APIActivity instances.
			if(!isSilent && context instanceof APIActivity)
				((APIActivity) context).showAPIError(R.string.error_api_unauthorized);

			return true;
		}

		// Too-many-requests keeps the session and only shows a message when not silent; e.g. code
		// 429 with isSilent false on an APIActivity shows the rate-limit error and returns true.
		if(code == APIGlobalErrorInterceptor.SC_TOO_MANY_REQUESTS) {
			if(!isSilent && context instanceof APIActivity)
				((APIActivity) context).showAPIError(R.string.error_api_too_many_requests);

			return true;
		}

		// Any other code, e.g. 500, is left to the caller.
		return false;
	}

	/**
	 * If not logged in, show dialog instead of performing action.
	 */
	public void authorize(@Nullable final SuccessHandler handler) {
		// Uses this activity as the dialog context.
		authorize(this, handler);
	}

	/**
	 * If not logged in, show dialog instead of performing action.
	 */
	public static void authorize(@NonNull final Context context, @Nullable final SuccessHandler handler) {
		/* Not logged in? */
		if(!Session.instance().exists()) {
			// Confirming the dialog runs logout, which resets the app state and leads to the login
			// start screen; dismissing it reports failure to the handler.
			new LoginRequiredDialog(context, new com.bravelin.tools.handler.SuccessHandler() {
				@Override
				public void onSuccess() {
					/* Logout */
					/* Also clears the session! */
					LoginActivity.logout(context);
				}

				@Override
				public void onFailure() {
					if(handler != null) handler.onFailure();
				}
			}).show();
			return;
		}

		// A logged-in user gets onSuccess at once, on the calling thread.
		if(handler != null) handler.onSuccess();
	}

/* ------------ Helper classes */
	public static class ProgressComponent implements ViewPager.OnPageChangeListener {
	/* ------------ Vars */
		private final Activity activity;
		private final ViewPager pager;
		private final LoginTabsPagerAdapter adapter;
		private UITheme mUI;

		private final View mFooter;
		/**
		 * A second widget over the same next view, with no click listener, so clicks stay with the
		 * activity's own widget.
		 */
		private final ProgressButtonWidget mNext;
		private final View mPrev;

		public ProgressComponent(Activity activity, ViewPager pager, LoginTabsPagerAdapter adapter) {
			this.activity = activity;
			this.pager = pager;
			this.adapter = adapter;

			mFooter = activity.findViewById(R.id.footer);
			// Looks up the views from the activity, so the component must be built after
			// setContentView.
			mNext = new ProgressButtonWidget(activity.findViewById(R.id.next), null);
			mPrev = activity.findViewById(R.id.back);
		}

		/* Requires the UI to be set! */
		public void setUI(UITheme ui) {
			this.mUI = ui;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			/* Check */
			if(adapter == null || mNext == null) return;

			/* Progress footer */
			LoginBaseFragment f = adapter.getBaseFragment(position);
			if(f != null) toggleFooterVisible(f.isFooterVisible());

			mNext.setText(position == (adapter.getCount() - 1) ? R.string.login_action_sign_in : R.string.action_next);

			// The fragment's validate() result decides whether the button looks active on arrival
			// at the page.
			if(f != null) toggleNextActive(f.validate());
		}

		@Override
		public void onPageScrollStateChanged(int state) {}


		public void toggleFooterVisible(boolean isVisible) {
			ViewHelper.setVisible(mFooter, isVisible);
		}

		/* Requires the UI to be set! */
		public void toggleNextActive(boolean isActive) {
			// Skipped until setUI has provided a theme, since the drawable and text color depend
			// on the dark flag.
			if(mUI == null || activity == null) return;

			mNext.setBackgroundResource(isActive ? mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp: mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp);
			mNext.setTextColorInt(isActive ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
		}
	}


/* ------------ Event Statistics */
	@Override
	public boolean isSendingStatsOnPause() { return true; }

	@Override
	public String getStatEventName() {
		// Name under which this screen's statistics event is sent.
		return "Login";
	}

/* ------------ Changes */
	@Override
	protected boolean isChangesDisabled() {
		// Returning true switches off change handling for this screen.
		return true;
	}
}
