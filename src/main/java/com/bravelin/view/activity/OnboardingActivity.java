/*
 * Runs a multi-step onboarding wizard on a ViewPager whose pages are matched by the adapter's
 * static ids rather than by pager position. One Session object holds the wizard's answers and is
 * saved as JSON in the default shared preferences under a per-user key, so progress survives
 * restarts. Changes travel as SessionEvent objects on the Manager bus, which the activity's
 * listener subscribes to only while the activity is resumed. The Next button validates the current
 * step before paging on. On the last step (static id 8) the email is changed through the API first
 * if it was edited, and then the main screen is opened. A stored referral decides the starting
 * "reason" and any win-game claim code.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.OnboardingTabsPagerAdapter;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.BaseContract;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.ChangeEmailContract;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.PutOnboardingCompleted;
import com.bravelin.api.contracts.SearchPeopleContract;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.TransactionResponse;
import com.bravelin.api.contracts.shop.TransactionsResponse;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PutOnboarcingCompletedJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tracker.LocationPermissionHelper;
import com.bravelin.tracking.ReferralManager;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.info.InfoDialog;
import com.bravelin.view.fragment.onboarding.Onboarding4LocationFragment;
import com.bravelin.view.fragment.onboarding.Onboarding7FriendsFragment;
import com.bravelin.view.widget.viewpagerindicator.CirclePageIndicatorFull;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;

import timber.log.Timber;

public class OnboardingActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	/**
	 * True only when a user session exists and the completion flag kept on that session singleton
	 * is not set.
	 */
	public static boolean canShow(Context context)
	{
		return com.bravelin.session.Session.instance().exists() && !getCompleted(context);
	}

	public static void setShown(Context context)
	{
		setCompleted(context, true);
	}

	public static void clearShown(Context context)
	{
		setCompleted(context, false);
	}

	public static boolean getCompleted(Context context)
	{
		return com.bravelin.session.Session.instance().getOnboardingCompleted();
	}

	public static void setCompleted(Context context, boolean shown)
	{
		com.bravelin.session.Session.instance().setOnboardingCompleted(shown);
	}

	public static void setReferrer(Context context, ReferralManager.ReferralResult referral)
	{
		// The referral is stored as JSON under a fixed key, and a null referral stores null, which
		// removes the key. commit() writes synchronously, so a getReferrer call right afterwards
		// sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_onboarding_referrer", referral == null ? null : referral.toJson()).commit();
	}

	/**
	 * Saves the referral first and then broadcasts it, so a resumed onboarding listener can update
	 * its Session. A null referral clears the stored value but is not posted. Any exception is
	 * caught and ignored, so callers never see a failure.
	 */
	public static void onReferrer(Context context, ReferralManager.ReferralResult referral)
	{
		try
		{
			setReferrer(context, referral);

			if (referral != null)
				Manager.instance().post(referral);
		}
		catch (Throwable e)
		{}
	}

	/**
	 * Returns null for a null context, a missing or empty stored value, or JSON that fails to
	 * parse; a parse failure is also logged.
	 */
	public static ReferralManager.ReferralResult getReferrer(Context context)
	{
		if (context == null)
			return null;

		String referrer = PreferenceManager.getDefaultSharedPreferences(context).getString("preferences_onboarding_referrer", null);
		if (TextUtils.isEmpty(referrer))
			return null;

		try
		{
			return ReferralManager.ReferralResult.fromJson(referrer, ReferralManager.ReferralResult.class);
		}
		catch (Throwable e)
		{
			Timber.e(e);
			return null;
		}
	}

	public static boolean hasWinGameCodeToClaim(Context context)
	{
		ReferralManager.ReferralResult referral = getReferrer(context);
		if (referral == null)
			return false;

		return referral.isWinGameCode();
	}

	public static String getWinGameCodeToClaim(Context context)
	{
		ReferralManager.ReferralResult referral = getReferrer(context);
		if (referral == null)
			return null;

		return referral.wingame_code;
	}

	/**
	 * Changes the code only when a referral is already stored; with none, nothing is written.
	 */
	public static void setWinGameCode(Context context, String code)
	{
		ReferralManager.ReferralResult referral = getReferrer(context);
		if (referral == null)
			return;

		referral.wingame_code = code;
		setReferrer(context, referral);
	}

	/**
	 * Maps the referral source to a reason: "wgw" gives CLAIM, "wgu", "wga", "ewgu" and "ewga"
	 * give WIN, "se" and "sv" give NEWS, and "inm" gives MEET. A null referral, "ps" and any other
	 * source give UNKNOWN. REASON_OTHER is never returned here.
	 */
	public static int convertReferralToReason(ReferralManager.ReferralResult referral)
	{
		if (referral == null)
			return Session.REASON_UNKNOWN;

		if (TextUtils.equals(referral.source, "wgw"))
			return Session.REASON_CLAIM;

		if (TextUtils.equals(referral.source, "wgu") || TextUtils.equals(referral.source, "wga") || TextUtils.equals(referral.source, "ewgu") || TextUtils.equals(referral.source, "ewga"))
			return Session.REASON_WIN;

		if (TextUtils.equals(referral.source, "se") || TextUtils.equals(referral.source, "sv"))
			return Session.REASON_NEWS;

		if (TextUtils.equals(referral.source, "inm"))
			return Session.REASON_MEET;

		if (TextUtils.equals(referral.source, "ps"))
			return Session.REASON_UNKNOWN;

		return Session.REASON_UNKNOWN;
	}

	public static Intent getStartIntent(Context context)
	{
		return new Intent(context, OnboardingActivity.class);
	}

	/**
	 * The onboarding screen is started only from the success callback of LoginActivity.authorize,
	 * so it opens only after authorization succeeds.
	 */
	public static void startActivity(final Activity activity)
	{
		LoginActivity.authorize(activity, new SuccessHandler()
		{
			@Override
			public void onSuccess()
			{
				if (activity == null)
					return;

				activity.startActivity(getStartIntent(activity));
			}
		});
	}

	/**
	 * Serializable wizard state; it is written with toJson and read back with fromJson when the
	 * activity is recreated.
	 */
	public static class Session extends BaseContract implements Serializable
	{
		public boolean isAdult;

		public static final int REASON_UNKNOWN = -1;
		public static final int REASON_NEWS = 1;
		public static final int REASON_WIN = 2;
		public static final int REASON_MEET = 3;
		public static final int REASON_CLAIM = 4;
		public static final int REASON_OTHER = 5;

		/**
		 * Starts as UNKNOWN, which validate rejects on step 0 until a reason is chosen or derived
		 * from a referral.
		 */
		public int reason = REASON_UNKNOWN;
		/**
		 * While true, updateReferral no longer overwrites reason with the value derived from the
		 * referral.
		 */
		public boolean reasonChangedByUser;

		public SearchPeopleContract artistsFilter;
		public SearchPeopleContract friendsFilter;

		public SettingsContract settings;

		/**
		 * Pager index that onCreate restores; finishOnboarding resets it to 0 before saving.
		 */
		public int position;

		public float reward;

		public boolean friendsFacebook;

		public boolean location;
		/**
		 * Set whichever button the location dialog closes with, so that dialog appears at most
		 * once and step 3 then passes without the permission.
		 */
		public boolean locationDialogDisplayed;

		public String email;

		/**
		 * claimStatus is compared against these two values by validate on step 7.
		 */
		public static final String CLAIM_ERROR = "error";
		public static final String CLAIM_SUCCESS = "success";

		public String claimCode;
		public String claimStatus;
		public WinGameV1 claimGame;

		/**
		 * The order matters here: setDefaultMeetupGenderPreference reads settings, which only
		 * updateEnvironmentalData assigns, so the gender default must come last.
		 */
		public Session(Context context)
		{
			updateReferral(getReferrer(context));

			artistsFilter = SearchPeopleContract.getDefault();
			artistsFilter.show_recommendations = true;


			// When the device location cannot fill the filter, the city is fixed first and
			// latitude/longitude are then derived from it. When it can, only the city is fixed.
			friendsFilter = SearchPeopleContract.getDefault(5.0);
			if (!LocationHelper.fillLocation(context, friendsFilter))
			{
				fixCity(context, friendsFilter);
				LocationHelper.fillLatLonFromCity(context, friendsFilter);
			}
			else
				fixCity(context, friendsFilter);

			updateEnvironmentalData(context);

			setDefaultMeetupGenderPreference(context);
		}

		/**
		 * City fallback chain: keep the filter's own city, else use the session's city, else use
		 * the localized "your location" text.
		 */
		public static void fixCity(Context context, SearchPeopleContract filter)
		{
			if (context == null || filter == null)
				return;

			if (TextUtils.isEmpty(filter.getCity()))
				filter.setCity(com.bravelin.session.Session.instance().getCity());
			if (TextUtils.isEmpty(filter.getCity()))
				filter.setCity(context.getString(R.string.your_location));
		}

		/**
		 * A claim code is taken from the referral only while claimCode is still empty, so a code
		 * that is already set is never replaced. reason is updated even when the referral is null,
		 * becoming UNKNOWN unless the user changed it.
		 */
		public void updateReferral(ReferralManager.ReferralResult referral)
		{
			if (!reasonChangedByUser)
				reason = convertReferralToReason(referral);

			if (TextUtils.isEmpty(claimCode))
			{
				if (referral == null)
					return;

				if (referral.isWinGameCode())
					claimCode = referral.wingame_code;
			}
		}

		/**
		 * Re-reads global state on each call: settings is replaced by the session's current
		 * settings object, the location permission and point total are refreshed, and the stored
		 * referral is re-applied. With no logged-in user, isAdult becomes true and email becomes
		 * empty.
		 */
		public void updateEnvironmentalData(Context context)
		{
			settings = com.bravelin.session.Session.instance().getSettings();

			location = LocationPermissionHelper.hasLocationPermission(context);
			reward = PointsManager.getState().getTotalCount();

			LoginResponse user = com.bravelin.session.Session.instance().get();
			isAdult = user == null || user.isAdult();
			email = user == null ? "" : user.email;

			updateReferral(OnboardingActivity.getReferrer(context));
		}

		/**
		 * Fills in a gender preference only when none exists, choosing "female" for a male user
		 * and "male" otherwise.
		 */
		private void setDefaultMeetupGenderPreference(Context context)
		{
			LoginResponse user = com.bravelin.session.Session.instance().get();
			if (user == null || settings == null || settings.meet_up_preferences == null)
				return;

			if (!settings.meet_up_preferences.hasGenderPreference())
				settings.meet_up_preferences.gender_preference = user.isMale() ? "female" : "male";
		}

		/**
		 * True when a non-empty email differs from the stored one. An empty email, as set when
		 * there is no user, never counts as a change.
		 */
		public boolean isEmailChange()
		{
			return !TextUtils.isEmpty(email) && !TextUtils.equals(email, com.bravelin.session.Session.instance().getEmail());
		}

		public boolean hasNotificationsWinGames()
		{
			return settings != null && settings.push_notifications != null && settings.push_notifications.win_games;
		}

		public boolean hasMeetupEnabled()
		{
			return settings != null && settings.meet_up_preferences != null && settings.meet_up_preferences.is_enabled;
		}
	}

	/**
	 * Carries the shared Session on the bus. The activity posts source -1 after outside data
	 * changes and 8 after the reward changes, and its listener reacts to sources 0, 1, 3, 7 and
	 * -1.
	 */
	public static class SessionEvent implements Serializable
	{
		public int source;
		public Session session;

		public SessionEvent(int source, Session session)
		{
			this.source = source;
			this.session = session;
		}
	}

	public static class Manager
	{
		private static Manager THIS;

		/**
		 * Lazily creates the single Manager on first call; every caller then shares one
		 * MainThreadBus.
		 */
		public static Manager instance()
		{
			if (THIS == null)
				THIS = new Manager();

			return THIS;
		}

		private final MainThreadBus bus = new MainThreadBus();

		private Manager()
		{
		}

		public void register(Object object)
		{
			bus.register(object);
		}

		public void unregister(Object object)
		{
			bus.unregister(object);
		}

		public void post(Object event)
		{
			bus.post(event);
		}
	}

	@Override
	protected boolean isChangesDisabled()
	{
		return true;
	}

	// views
	private CirclePageIndicatorFull mIndicator;

	private TextView mNext;
	private TextView mPrev;

	// data
	private Session mSession;
	private OnboardingTabsPagerAdapter mAdapter;
	private Object mBusListener;

	@Override
	protected void onPause()
	{
		super.onPause();

		// Unregistering in onPause pairs with registering in onResume, so the listener gets events
		// only while the activity is in the foreground.
		Manager.instance().unregister(mBusListener);
	}

	/**
	 * Becomes true only when the Facebook check reports back through onDone. Because onFailure
	 * leaves it false, every resume until then repeats the check.
	 */
	private boolean mFacebookChecked;

	@Override
	protected void onResume()
	{
		super.onResume();

		Manager.instance().register(mBusListener);

		if (!mFacebookChecked)
			Onboarding7FriendsFragment.FacebookFavouritesHandler.refresh(this, "user_friends", new DoneHandler<Boolean>()
			{
				@Override
				public void onDone(Boolean success)
				{
					if (mSession == null)
						return;

					// Stores the Facebook result and broadcasts it as source -1, which makes the
					// listener show or hide the friends page.
					mSession.friendsFacebook = success;
					Manager.instance().post(new SessionEvent(-1, mSession));
					mFacebookChecked = true;
				}

				@Override
				public void onFailure(Throwable e)
				{

				}
			}, false);

		if (mSession != null)
		{
			// Refreshes permission, settings, reward and referral data that may have changed while
			// paused. The rebroadcast is then delayed by 1000 ms, and the runnable checks mSession
			// again before posting.
			mSession.updateEnvironmentalData(this);

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{

					if (mSession != null)
						Manager.instance().post(new SessionEvent(-1, mSession));
				}
			}, 1000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.activity_onboarding);

		toggleBottomToolbar(false);

		try
		{
			// The key ends with the session id, so each account keeps its own saved progress. If
			// parsing fails, the error is logged and a fresh Session is built below.
			String last = PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_onboarding_session" + com.bravelin.session.Session.instance().getId(), null);
			if (!TextUtils.isEmpty(last))
			{
				mSession = Session.fromJson(last, Session.class);
				mSession.updateEnvironmentalData(this);
			}
		}
		catch (Throwable e)
		{
			Timber.e(e);
		}

		if (mSession == null)
			mSession = new Session(this);

		mAdapter = new OnboardingTabsPagerAdapter(getSupportFragmentManager());
		// The adapter is configured from the session: the location page flag is the inverse of the
		// granted permission, followed by the reason and the adult flag.
		mAdapter.toggleLocation(!mSession.location);
		mAdapter.setReason(mSession.reason);
		mAdapter.setIsAdult(mSession.isAdult);

		mPager = findViewById(R.id.pager);

		// Keeps two pages on each side of the current one alive while paging.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(this);

		mIndicator = findViewById(R.id.indicator);
		mIndicator.setDisableTouch(true);
		mIndicator.setViewPager(mPager);

		mNext = findViewById(R.id.next_button);
		mPrev = findViewById(R.id.back_button);

		// onPageSelected is called directly so the buttons are set up even when the restored
		// position is 0, where setting the same item fires no page change.
		mPager.setCurrentItem(mSession.position);
		onPageSelected(getItemIndex(0));

		// Dispatches on SessionEvent.source. Sources 0, 1 and 7 recompute the Next button alpha (1
		// when the step is valid, 0.4 otherwise), 3 auto-advances, and -1 toggles the friends
		// page. Each event's session replaces mSession.
		mBusListener = new Object()
		{
			@Subscribe
			public void onData(SessionEvent event)
			{
				if (event == null)
					return;

				mSession = event.session;

				switch (event.source)
				{
					case 0:
					{
						if (mNext != null)
							mNext.post(() ->
							{
								mAdapter.setReason(mSession.reason);
								mNext.setAlpha(validate(true) ? 1f : 0.4f);
							});

						break;
					}
					case 1:
					{
						mNext.setAlpha(validate(true) ? 1f : 0.4f);
						break;
					}
					case 3:
					{
						// Once the location permission is granted, advances automatically;
						// validate then passes step 3 because location is true.
						if (mSession.location)
							next();
						break;
					}
					case 7:
					{
						mNext.setAlpha(validate(true) ? 1f : 0.4f);
						break;
					}
					case -1:
					{
						if (mNext != null)
							mNext.post(() -> mAdapter.toggleFriends(!mSession.friendsFacebook));

						break;
					}
				}
			}

			@Subscribe
			public void onBalance(TransactionsResponse.Balance balance)
			{
				if (balance == null)
					return;

				// Balance and points updates both overwrite reward and rebroadcast the session as
				// source 8.
				mSession.reward = balance.getBalance();

				Manager.instance().post(new SessionEvent(8, mSession));
			}

			@Subscribe
			public void onPointsChanged(PointsAPI.RequestPointsViewUpdate event)
			{
				if (event == null || event.response == null)
					return;

				mSession.reward = event.response.getBalance();

				Manager.instance().post(new SessionEvent(8, mSession));
			}

			@Subscribe
			public void onReferrer(ReferralManager.ReferralResult referrer)
			{
				if (referrer == null)
					return;

				if (mSession == null)
					return;

				// Applies a referral that arrives while the screen is visible, subject to
				// updateReferral's rules, then rebroadcasts the session as source -1.
				mSession.updateReferral(referrer);

				Manager.instance().post(new SessionEvent(-1, mSession));
			}
		};

		ViewHelper.setClickListener(this, mNext, mPrev);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		onSaveInstanceState();
	}

	protected void onSaveInstanceState()
	{
		// Saved on every instance-state save and on finish, under the same per-user key that
		// onCreate reads.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("preferences_onboarding_session" + com.bravelin.session.Session.instance().getId(), mSession.toJson()).commit();
	}

	@Override
	public void onPageSelected(int position)
	{
		// Step 0 hides the back button and the indicator, and step 8 shows "finish" instead of
		// "next". The alpha uses the silent validation, so no dialog appears here.
		ViewHelper.setVisibleOrInvisible(mPrev, !is(0));
		ViewHelper.setVisible(mIndicator, !is(0));
		ViewHelper.setOrHide(mNext, is(8) ? R.string.finish : R.string.action_next);
		ViewHelper.setAlpha(mNext, validate(true) ? 1f : 0.4f);

		mSession.position = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.next_button:
			{
				// Non-silent validation may open an explaining dialog; in that case the click
				// stops here.
				if (!validate(false))
					return;

				hideKeyboard(this);

				if (is(8))
				{
					if (mSession.isEmailChange())
						attemptChangeEmail();
					else
						finishOnboarding();

					return;
				}

				// Completion is reported when leaving the step just before static id 8, before the
				// pager moves.
				if (is(8, getItemIndex(1)))
					attemptReportFinish();

				// After step 4 a notification permission prompt may appear when win-game
				// notifications are on; after step 5 one may appear when meetups are enabled.
				if (is(4))
				{
					if (mSession.hasNotificationsWinGames())
						NotificationsPermissionManager.showIfNeeded(getActivity(), "event_wingame_interested");
				}
				else
				{
					if (is(5))
						if (mSession.hasMeetupEnabled())
							NotificationsPermissionManager.showIfNeeded(getActivity(), "meetup");
				}

				mPager.setCurrentItem(getItemIndex(1), true);
				break;
			}
			case R.id.back_button:
			{
				hideKeyboard(this);
				mPager.setCurrentItem(getItemIndex(-1), true);
				break;
			}
		}
	}

	private void finishOnboarding()
	{
		// Marks onboarding done and saves the session with position 0. finishAffinity then closes
		// this task's activities, leaving only the main screen just started.
		setShown(this);
		mSession.position = 0;
		onSaveInstanceState();

		startActivity(BaseActivity.getMainActivityIntent(this));
		ActivityCompat.finishAffinity(this);
	}

	private void attemptChangeEmail()
	{
		final Activity activity = getActivity();
		if (activity == null)
			return;

		showProgress(true);

		ChangeEmailContract contract = new ChangeEmailContract();
		contract.email = mSession.email;

		APIClient.profileEmailChange(activity, com.bravelin.session.Session.instance().getToken(), contract, new APIClientResponseHandler(new TextCachedHttpResponseHandler()
		{

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e)
			{
				showProgress(false);
				// When handleAPIErrors does not handle the status, the body is parsed.
				// "email_already_exists" and "invalid_email" map to specific messages, and any
				// other error shows the generic message followed by the raw error in parentheses.
				// A body that fails to parse is recorded and ends in the generic unknown error.
				boolean process = LoginActivity.handleAPIErrors(getActivity(), statusCode, false);
				if (!process)
					try
					{
						TransactionResponse response = BaseResponse.fromJson(responseString, TransactionResponse.class);
						if (response.hasErrors())
						{
							int resoure = R.string.empty;
							if (TextUtils.equals(response.getTransactionError(), "email_already_exists"))
								resoure = R.string.error_email_exists;
							else if (TextUtils.equals(response.getTransactionError(), "invalid_email"))
								resoure = R.string.register_error_invalid_email;
							else
								resoure = R.string.empty;

							if (resoure == R.string.empty)
								showAPIError(getString(R.string.error_api_unknown) + " (" + response.error + ")");
							else
								showAPIError(resoure);
							return;
						}
					}
					catch (JsonSyntaxException e1)
					{
						setThrowable(e1);
					}

				if (!process)
					showUnknownAPIError();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString)
			{
				showProgress(false);

				// The new email is stored locally only after the server accepts it, and only then
				// does the wizard finish.
				com.bravelin.session.Session.instance().setEmail(mSession.email);

				finishOnboarding();
			}
		}));
	}

	private void attemptReportFinish()
	{
		// If completion was already recorded, only the points balance is re-fetched, and its
		// result reaches the listener as a balance update.
		if (getCompleted(this))
		{
			PointsManager.getInstance().getFromAPI(true);
			return;
		}

		PutOnboardingCompleted data = new PutOnboardingCompleted();
		// REASON_UNKNOWN matches no case, so download_reason stays unset in that case.
		switch (mSession.reason)
		{
			case Session.REASON_NEWS:
			{
				data.download_reason = "se";
				break;
			}
			case Session.REASON_WIN:
			{
				data.download_reason = "wga";
				break;
			}
			case Session.REASON_MEET:
			{
				data.download_reason = "meetup";
				break;
			}
			case Session.REASON_CLAIM:
			{
				data.download_reason = "wgw";
				break;
			}
			case Session.REASON_OTHER:
			{
				data.download_reason = "other";
				break;
			}
		}


		// The report is queued as a background job, and the flag is set at once, so canShow is
		// false from here on even before the wizard finishes.
		JobManagerProvider.getInstance().provide().addJobInBackground(new PutOnboarcingCompletedJob(data, com.bravelin.session.Session.instance().getToken()));
		setCompleted(this, true);
	}

	@Override
	public void onBackPressed()
	{
		// Only on pager index 0 does Back fall through to the default behaviour; on any other page
		// it acts like the in-screen back button.
		if (mPager != null)
			if (getItemIndex(0) == 0)
			{
			}
			else
			{
				mPrev.performClick();
				return;
			}

		super.onBackPressed();
	}

	public void next()
	{
		if (mNext != null)
			mNext.performClick();
	}

	/**
	 * When preface is true the check is silent and used only for the Next button's alpha. When it
	 * is false, failures on steps 0, 1, 3 and 8 open a dialog. Steps 2, 4, 5 and 6 always pass.
	 */
	private boolean validate(boolean preface)
	{
		if (mSession == null)
			return false;

		if (is(0))
		{
			if (mSession.reason == Session.REASON_UNKNOWN)
			{
				if (!preface)
					new InfoDialog(this, R.string.onboarding_1_welcome_dialog_title, R.string.onboarding_1_welcome_dialog_desc, R.string.empty, R.string.close, null).setPhoto(R.drawable.ic_ticket_add_scan_incorrect_code_200dp).show();
				return false;
			}
		}
		else
		{
			if (is(1))
			{
				// Step 1 passes when either the session's settings or the global settings have
				// some music preference above 0.
				boolean noSession = mSession.settings == null || !mSession.settings.hasAnyMusicPreferenceGreaterThan(0);

				boolean noGlobal = noSession;
				if (noSession)
				{
					SettingsContract settings = com.bravelin.session.Session.instance().getSettings();
					noGlobal = settings == null || !settings.hasAnyMusicPreferenceGreaterThan(0);
				}

				if (noSession && noGlobal)
				{
					if (!preface)
						new InfoDialog(this, R.string.onboarding_2_music_dialog_title, R.string.onboarding_2_music_dialog_desc, R.string.empty, R.string.close, null).setPhoto(R.drawable.ic_ticket_add_scan_incorrect_code_200dp).show();
					return false;
				}
			}
			else
			{
				if (is(2))
				{
				}
				else
				{
					if (is(3))
					{
						// only the explicit (non-preface) check asks for the location permission
						if (!mSession.location && !mSession.locationDialogDisplayed && !preface)
						{
							// "Allow" posts a permission request on the bus, while "proceed"
							// records the permission as asked and advances. Both set
							// locationDialogDisplayed, so this step no longer blocks.
							new InfoDialog(this, R.string.onboarding_4_location_dialog_title, R.string.onboarding_4_location_dialog_desc, R.string.allow,
									R.string.proceed, new SuccessHandler()
							{
								@Override
								public void onSuccess()
								{
									mSession.locationDialogDisplayed = true;
									Manager.instance().post(new Onboarding4LocationFragment.RequestLocationPermission());
								}

								@Override
								public void onFailure()
								{
									mSession.locationDialogDisplayed = true;
									LocationPermissionHelper.setLocationPermissionAsked(OnboardingActivity.this, true);
									next();
								}
							}).setPhoto(R.drawable.ic_onboarding_no_location_permission_200dp).show();
							return false;
						}
					}
					else
					{
						if (is(4))
						{
						}
						else
						{
							if (is(5))
							{
							}
							else
							{
								if (is(6))
								{

								}
								else
									if (is(7))
									{
										// Step 7 passes once a claim game is set or the claim
										// status is "error" or "success"; until then it fails with
										// no dialog.
										if (mSession.claimGame == null)
										{
											if (!Session.CLAIM_ERROR.equals(mSession.claimStatus) && !Session.CLAIM_SUCCESS.equals(mSession.claimStatus))
												return false;
										}
									}
									else
										if (is(8))
										{
											// An email is checked for format only when it differs
											// from the stored one.
											if (mSession.isEmailChange() && !Tools.validateEmail(mSession.email))
											{
												new InfoDialog(this, R.string.onboarding_8_end_email_dialog_title, R.string.onboarding_8_end_email_dialog_desc, R.string.empty, R.string.close, null).setPhoto(R.drawable.ic_ticket_add_scan_incorrect_code_200dp).show();
												return false;
											}
										}
							}
						}
					}
				}
			}
		}

		return true;
	}

	private boolean is(int staticId)
	{
		return is(staticId, getItemIndex(0));
	}

	/**
	 * Compares the adapter's static id for the page at the given index, so steps are matched by
	 * static id whichever pages the adapter currently includes.
	 */
	private boolean is(int staticId, int index)
	{
		return staticId == mAdapter.getItemStaticId(index);
	}

	private int getItemIndex(int relative)
	{
		// relative is an offset from the current page: 1 gives the next page and -1 the previous
		// one.
		return mPager.getCurrentItem() + relative;
	}

	public Session getSession()
	{
		// Returns the live Session object, so callers see and make changes on the same instance
		// the activity saves.
		return mSession;
	}
}
