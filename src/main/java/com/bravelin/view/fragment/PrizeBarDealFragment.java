/*
 * Shows a bar-deal prize and lets the user redeem it, cancel it, or watch a countdown once it is
 * redeemed. onCreateView reads the id and optional prize from the arguments, fetching the prize
 * over the network when none was passed, and setPrizeData fills the headers and calls setRedeemUI.
 * setRedeemUI reads the locally stored claim date to choose between the redeem panel and the
 * countdown. attemptRedeem queues a background claim job and, after a delay, posts a locally built
 * claim response; responses reach onRedeemResponse through the PointsManager bus, which is
 * registered only between onResume and onPause. Two flags decide whether the local or the server
 * response is handled, and a successful claim is stored in default shared preferences under a
 * per-prize key.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.PrizesRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.PrizeBarDealClaimResponse;
import com.bravelin.api.data.Prize;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PutBarDealClaimJob;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsManager;
import com.bravelin.stats.StatManager;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PrizeBarDealActivity;
import com.bravelin.view.activity.PrizeTicketActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.bravelin.view.dialog.wingame.PrizeClaimOutsideTimeFrameDialog;
import com.bravelin.view.dialog.wingame.WinGamePrizeCancelDialog;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.widget.progress.MaterialProgressBar;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PrizeBarDealFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Per-prize preference key shared by getRedeemed and storeRedeemed; for id 42 it becomes
	 * key_prize_bar_deal_claimed_42.
	 */
	private static final String KEY_CLAIMED_FORMAT = "key_prize_bar_deal_claimed_%d";

	/**
	 * Taken from the arguments, or from the prize when the arguments give 0; a value of 0 closes
	 * the screen in onCreateView.
	 */
	private int mId;
	/**
	 * Null until passed in the arguments or loaded by attemptGetPrizeData; onClick and
	 * attemptRedeem return early while it is null.
	 */
	private Prize mPrize;

	/**
	 * Claim timestamp formatted once in attemptRedeem, sent with the claim job and stored on
	 * success in onRedeemResponse.
	 */
	private String claimed;

	private View mRoot;

	private BaseWinGameFragment.HeaderWidget mRedeemHeaderWidget;
	private TextView mRedeemHeaderSubtitle;
	private View mRedeemContainer;
	private View mRedeemButton;
	private TextView mRedeemView;
	private MaterialProgressBar mRedeemProgress;

	private View mCancelContainer;
	private TextView mCancelDescription;
	private TextView mCancelButton;

	private View mTimerContainer;
	private ImageView mTimerHeaderImage;
	private TextView mTimerHeaderTitle;
	private TextView mTimerHeaderSubtitle;

	private View mExpiredWatermark;
	private TextView mExpiredDescription1;
	private TextView mExpiredDescription2;
	private TextView mMinutes;
	private TextView mSeconds;

	/**
	 * Countdown started by setRedeemUI for a redeemed prize and stopped in onDestroyView.
	 */
	private ElapsedTimer mTimer;

	/**
	 * Set when the delayed local response reaches onRedeemResponse; once true, a later server
	 * response is ignored.
	 */
	private boolean localRedeemReceived;
	/**
	 * Set when a server response reaches onRedeemResponse; the delayed local task checks it and
	 * then posts nothing.
	 */
	private boolean localRedeemCancelled;

	/**
	 * Copies only the id and prize extras into the arguments, with a missing id becoming 0;
	 * returns null when the intent has no extras at all, so callers must handle a null fragment.
	 */
	public static PrizeBarDealFragment instance(Intent intent){
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return null;
		}

		int id = extras.getInt("com.bravelin.extra.ID", 0);
		Serializable prize = extras.getSerializable("com.bravelin.extra.PRIZE");

		Bundle args = new Bundle();
		args.putInt("com.bravelin.extra.ID", id);
		args.putSerializable("com.bravelin.extra.PRIZE", prize);

		PrizeBarDealFragment fragment = new PrizeBarDealFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		if(activity == null){
			// Without an activity there is nothing to finish, so an empty placeholder view is
			// returned instead of the layout.
			return new View(container.getContext());
		}

		APIActivity apiActivity = getAPIActivity();
		if(apiActivity == null){
			activity.finish();
			return new View(container.getContext());
		}

		Bundle bundle = getArguments();
		if(bundle == null){
			activity.finish();
			return new View(container.getContext());
		}

		mId = bundle.getInt("com.bravelin.extra.ID", 0);
		mPrize = bundle.containsKey("com.bravelin.extra.PRIZE") ? (Prize) bundle.getSerializable("com.bravelin.extra.PRIZE") : null;
		// The argument id takes precedence; the prize's own id is used only when the arguments
		// give 0 and that id is positive.
		if(mId == 0 && mPrize != null && mPrize.getId() > 0){
			mId = mPrize.getId();
		}

		// No usable id means the prize cannot be loaded or keyed in preferences, so the host
		// activity is closed.
		if(mId == 0) {
			activity.finish();
			return new View(container.getContext());
		}

		getActivity().setTitle(getString(R.string.bar_deal));

		mRoot = inflater.inflate(R.layout.fragment_prize_bar_deal, container, false);
		FontHelper.setTypeface(mRoot);

		//get handles for the views:
		//redeem
		mRedeemContainer = mRoot.findViewById(R.id.redeem_container);
		mRedeemHeaderWidget = new BaseWinGameFragment.HeaderWidget(mRoot.findViewById(R.id.header));
		mRedeemHeaderSubtitle = mRoot.findViewById(R.id.header_subtitle);
		mRedeemButton = mRoot.findViewById(R.id.redeem_button);
		mRedeemView = mRoot.findViewById(R.id.redeem_text);
		mRedeemProgress = mRoot.findViewById(R.id.progress);

		//cancel
		mCancelContainer = mRoot.findViewById(R.id.cancel_container);
		mCancelDescription = mRoot.findViewById(R.id.cancel_description);
		mCancelButton = mRoot.findViewById(R.id.cancel_button);

		//timer
		mTimerContainer = mRoot.findViewById(R.id.countdown_container);
		mTimerHeaderImage = mRoot.findViewById(R.id.header_image_countdown);
		mTimerHeaderTitle = mRoot.findViewById(R.id.header_title_countdown);
		mTimerHeaderSubtitle = mRoot.findViewById(R.id.header_subtitle_countdown);
		mExpiredWatermark = mRoot.findViewById(R.id.expired);
		mExpiredDescription1 = mRoot.findViewById(R.id.expires_desc_1);
		mExpiredDescription2 = mRoot.findViewById(R.id.expires_desc_2);
		mMinutes = mRoot.findViewById(R.id.minutes);
		mSeconds = mRoot.findViewById(R.id.seconds);

		// Both buttons share this fragment as listener; onClick dispatches by view id.
		ViewHelper.setClickListener(this, mRedeemButton, mCancelButton);

		// Both paths end in setPrizeData; the network path reaches it only after a successful,
		// error-free response.
		if(mPrize == null) {
			attemptGetPrizeData();
		} else {
			setPrizeData();
		}

		return mRoot;
	}

	private void setPrizeData(){
		if(mPrize == null){
			return;
		}

		Activity activity = getActivity();
		if(activity == null){
			return;
		}

		if(!mPrize.isBarDeal()) {
			//not a bar deal: send the user to the ticket screen and finish
			PrizeTicketActivity.startActivity(activity, mPrize.getId(), mPrize);
			TransitionsHelper.setNone(activity);
			activity.finish();
			return;
		}

		((PrizeBarDealActivity) getActivity()).toggleContent(true);

		mRedeemHeaderWidget.setPrizeData(mPrize);
		ViewHelper.setOrHide(mRedeemHeaderSubtitle, mPrize.getLocation());

		ViewHelper.set(mTimerHeaderImage, mPrize.thumbnail, true, BaseApplication.ImageDisplayOptionsNoScale, null);
		ViewHelper.setOrHide(mTimerHeaderTitle, R.string.game_header_format, mPrize.title);
		ViewHelper.setOrHide(mTimerHeaderSubtitle, mPrize.getLocation());

		// setRedeemUI, called next, sets the cancel container's visibility again from the redeemed
		// state, so that later value is the one shown.
		ViewHelper.setVisible(mCancelContainer, PrizesRecyclerAdapter.SwipeLogic.isCancelEnabled(mPrize));

		setRedeemUI();
	}

	/**
	 * A null period shows "XX" placeholders, which setRedeemUI uses when the device clock is
	 * earlier than the stored claim. Otherwise days and hours fold into total minutes: 1 day 2 h 5
	 * min gives 26 h and 1565 min, which is capped to 999:59; 1 h 5 min gives "65", and 3 min
	 * gives "03".
	 */
	private void setTimer(DateHelper.Period period){
		if(period == null){
			ViewHelper.set(mMinutes, "XX", "XX");
			ViewHelper.set(mSeconds, "XX", "XX");
			return;
		}

		long totalHours = period.getHours() + 24L * period.getDays();
		long totalMinutes = period.getMinutes() + 60L * totalHours;
		long seconds = period.getSeconds();
		// Values above 99 already have three digits and are not zero padded.
		String format = totalMinutes > 99 ? "%d" : "%02d";
		if(totalMinutes > 999){
			//cap the displayed minutes at three digits
			seconds = 59;
			totalMinutes = 999;
		}
		String sign = period.isNegative() ? "-" : "";

		// At zero minutes null is passed along with a signed "00" as the second argument, so an
		// expired period under one minute still carries its minus sign.
		ViewHelper.set(mMinutes, totalMinutes == 0 ? null : sign + String.format(Locale.ENGLISH, format, totalMinutes), sign.concat("00"));
		ViewHelper.set(mSeconds, String.format(Locale.ENGLISH, "%02d", seconds), "00");
	}

	/**
	 * The stored claim date alone decides the redeemed state: once redeemed, the button is
	 * disabled and turns green, and the redeem and cancel panels give way to the countdown.
	 */
	private void setRedeemUI(){
		Calendar redeemDate = getRedeemed();
		boolean redeemed = redeemDate != null;

		mRedeemButton.setEnabled(!redeemed);
		mRedeemButton.setBackgroundResource(redeemed ?  R.drawable.btn_bg_venue_green_8dp : R.drawable.btn_bg_red_8dp);
		ViewHelper.setOrHide(mRedeemView, redeemed ? R.string.redeemed : R.string.redeem_now);

		//show the cancel only when the user didn't redeem the prize
		ViewHelper.setVisible(mCancelContainer, !redeemed);

		//hide the redeem info instantly when the user redeemed
		ViewHelper.setVisible(mRedeemContainer, !redeemed);

		//show the countdown instantly if the user has already claimed
		ViewHelper.setVisible(mTimerContainer, redeemed);

		//reset the expired state
		toggleExpired(false, true);

		//show the user a dialog if the device time has been set back before the claim
		if(redeemed){
			Calendar now = Calendar.getInstance();
			// A stored claim later than the current time means the clock was moved back; the
			// dialog closes the screen and the timer shows placeholders without being started.
			if(redeemDate.getTimeInMillis() > now.getTimeInMillis()){
				showTimeChangeDialog();
				setTimer(null);
				return;
			}
		}

		//start counting if the prize is claimed
		if(redeemed){
			mTimer = new ElapsedTimer();
			// The timer gets the server time difference and the end of the claim window derived
			// from the claim date; each tick updates the digits and switches to the expired look
			// once the period turns negative.
			mTimer.start(mPrize.getServerTimeDifference(), mPrize.getClaimAvailableTo(redeemDate), true, new DoneHandler<DateHelper.Period>() {
				@Override
				public void onDone(DateHelper.Period period) {
					setTimer(period);
					// Passing false as force means the views change only when the expired state
					// flips, not on every tick.
					toggleExpired(period.isNegative(), false);
				}

				@Override
				public void onFailure(Throwable throwable) {
				}
			});
		}
	}

	/**
	 * Logs a stat and shows a dialog whose handler finishes the activity.
	 */
	private void showTimeChangeDialog(){
		FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}

		//log the stat, somebody is cheating
		try {
			// Any failure while saving the stat is caught and logged, so the dialog is still
			// shown.
			StatManager.getInstance().save("Bar deal cheat");
		}
		catch(Throwable t){
			Timber.e(t);
		}

		//inform the cheating user of the outcome
		(new GenericDialog(activity,
				R.string.win_game_prize_dialog_bar_deal_time_changed_title,
				R.string.win_game_prize_dialog_bar_deal_time_changed_desc,
				R.string.empty,
				R.string.close,
				R.color.twoxpr_color,
				new GenericDialog.FinishActivityHandler(activity)
		)).show();
	}

	/**
	 * Updates the watermark and both description texts together; it skips the work when the
	 * watermark visibility already matches, unless forced, as setRedeemUI does to reset the state.
	 */
	private void toggleExpired(boolean expired, boolean force){
		if(ViewHelper.anyVisible(mExpiredWatermark) != expired || force){
			ViewHelper.setVisible(mExpiredWatermark, expired);
			ViewHelper.setOrHide(mExpiredDescription1, expired ? R.string.game_bar_deal_expired_desc_1 : R.string.game_bar_deal_expires_desc_1);
			ViewHelper.setOrHide(mExpiredDescription2, expired ? R.string.game_bar_deal_expired_desc_2 : R.string.game_bar_deal_expires_desc_2);
		}
	}

	/**
	 * Requests the prize by mId with the session token while showing progress. The callback can
	 * run after the fragment has lost its activity, so it checks again, and each failure path
	 * reports an error and finishes the host activity.
	 */
	private void attemptGetPrizeData(){
		APIActivity apiActivity = getAPIActivity();
		if(apiActivity == null){
			return;
		}

		if (apiActivity.getActivity() == null) {
			return;
		}

		apiActivity.setProgressText(R.string.event_venue_progress_getting_data);
		apiActivity.showProgress(true);

		Call<Prize> request = AppicServiceGenerator.createService( AppicClient.class, Session.instance().getToken()).ticketGet(mId);
		request.enqueue(new Callback<Prize>() {
			@Override
			public void onResponse(Call<Prize> call, Response<Prize> response) {
				APIActivity apiActivity = getAPIActivity();

				if(apiActivity == null){
					return;
				}

				Activity activity = getActivity();
				if(activity == null){
					return;
				}

				apiActivity.showProgress(false);

				if (response == null) {
					apiActivity.showUnknownAPIError();
					apiActivity.getActivity().finish();
					return;
				}

				if (!response.isSuccessful()) {
					APIFabricLoggingInterceptor.logAPIException(call.request(), response);
					// When LoginActivity does not handle the status code, a generic error is
					// shown; in both cases the screen closes.
					if (!LoginActivity.handleAPIErrors(apiActivity.getActivity(), response.code(), false)) {
						apiActivity.showUnknownAPIError();
					}
					apiActivity.getActivity().finish();
					return;
				}

				// Stored before validation so that setPrizeData below reads it from the field.
				mPrize = response.body();

				//no prize or an error in the response: report and finish
				if(mPrize == null || mPrize.hasErrors()){
					apiActivity.showUnknownAPIError();
					apiActivity.getActivity().finish();
					return;
				}

				setPrizeData();
			}

			@Override
			public void onFailure(Call<Prize> call, Throwable t) {
				// The failure is logged before the activity check, so it is recorded even when the
				// screen is gone.
				APIFabricLoggingInterceptor.logAPIException(call.request(), t);

				APIActivity apiActivity = getAPIActivity();

				if (apiActivity == null) {
					return;
				}

				apiActivity.showProgress(false);
				apiActivity.showUnknownAPIError();

				apiActivity.getActivity().finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored until the prize is known, since both actions need it.
		if(mPrize == null){
			return;
		}

		FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}

		switch(view.getId()){
			case R.id.redeem_button:
				attemptRedeem();
				break;

			case R.id.cancel_button:
				//if the user doesn't have connectivity, show him a dialog and don't proceed asking for a confirmation
				if(!Connectivity.hasAny(activity)) {
					(new GenericDialog(activity,
							R.string.win_game_prize_dialog_no_internet_title,
							R.string.win_game_prize_dialog_no_internet_desc,
							R.string.empty,
							R.string.close,
							R.color.twoxpr_color,
							null
					)).show();
					return;
				}

				//if the user has internet, show the cancel confirmation dialog
				new WinGamePrizeCancelDialog(activity, mPrize, false, new SuccessHandler() {
					@Override
					public void onSuccess() {
						PrizesFragment.attemptCancelPrize((BaseActivity) getActivity(), mPrize, new DoneHandler<Boolean>() {
							@Override
							public void onDone(Boolean result) {
								Activity activity = getActivity();
								if(activity == null){
									return;
								}

								//a cancel was attempted, close the screen
								activity.finish();
							}

							@Override
							public void onFailure(Throwable throwable) {
							}
						});
					}

					@Override
					public void onFailure() {
						//if the user changes his mind there is nothing for us to do here
					}
				}).show();
				break;
		}
	}

	/**
	 * Starts a claim with the server and a local fallback; progress stays on and the button
	 * disabled until onRedeemResponse handles a response.
	 */
	private void attemptRedeem(){
		if(mPrize == null){
			return;
		}
		FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}

		toggleRedeemProgress(true);

		//cache the date
		Calendar now = Calendar.getInstance();
		// The claim time is taken once, so the job and the stored record carry the same timestamp.
		claimed = APIClient.DateTimeFormat.format(now.getTime());

		//enqueue the server call for redeeming
		PutBarDealClaimJob claimJob = new PutBarDealClaimJob(Session.instance().getToken(), mPrize.getId(), claimed);
		// Runs in the background; a non-local response arriving in onRedeemResponse sets
		// localRedeemCancelled, which stops the delayed local task below.
		JobManagerProvider.getInstance().provide().addJobInBackground(claimJob);

		//enqueue the local redeem logic with a delay, so the server response can arrive first;
		//whichever response arrives first is the one handled
		localRedeemCancelled = false;
		// Both flags are reset on each attempt. The delay is 2000 ms with any connection and 1 ms
		// without, so offline the local result follows almost at once.
		localRedeemReceived = false;
		(new Handler()).postDelayed(() -> {
			//if the server response already arrived, skip the local redeem
			if(localRedeemCancelled){
				return;
			}

			//build the local response
			PrizeBarDealClaimResponse response = new PrizeBarDealClaimResponse();
			// Marks the response so onRedeemResponse can tell it apart from the server's.
			response.local = true;

			// A prize that is already invalid is reported as expired before any timeframe check.
			if(mPrize.isInvalid()){
				response.setPrizeError("bar_deal_expired");
			}
			else {
				//check whether the claim has been attempted outside the timeframe
				if(!mPrize.isInClaimingTimeFrame()){
					response.setPrizeError("claimed_outside_claiming_timeframe");

					VenueNew.DaysOpeningHours.DayOpeningHours frame = mPrize.getClosestClaimingTimeFrame();
					if(frame != null) {
						Calendar originalDate = DateHelper.getStartOfDay(Tools.getNow());
						int currentDay = originalDate.get(Calendar.DAY_OF_WEEK);
						// Walks forward from the start of today until the day of week matches the
						// frame; if today matches, no day is added, and from Monday to a Wednesday
						// frame two days are added.
						while (currentDay != frame.dayOfWeek) {
							originalDate.add(Calendar.DAY_OF_MONTH, 1);
							currentDay = originalDate.get(Calendar.DAY_OF_WEEK);
						}

						// The frame's start and end times are appended to that date to form full
						// date-time strings.
						String day = APIClient.DateFormat.format(originalDate.getTime());
						String start = day + " " + frame.start;
						String end = day + " " + frame.end;

						Calendar timePrizeValidFrom = BaseResponse.getDate(start, null);
						Calendar timePrizeValidUntil = BaseResponse.getDate(end, null);
						// When both ends of the frame fall after the prize stops being valid, no
						// future window exists, so the error becomes expired.
						if (mPrize.willBeInvalid(timePrizeValidFrom) && mPrize.willBeInvalid(timePrizeValidUntil)) {
							response.setPrizeError("bar_deal_expired");
						} else {
							// When only the end falls after validity, the end is clipped to the
							// time of day of the prize's valid-until date on the same day.
							if(mPrize.willBeInvalid(timePrizeValidUntil)){
								Calendar validUntil = mPrize.getValidUntil();
								if(validUntil != null) {
									end = day + " " + APIClient.TimeFormat.format(validUntil.getTime());
								}
							}

							// The context carries the closest window, which the outside-timeframe
							// dialog receives with the response.
							response.context = new PrizeBarDealClaimResponse.Details();
							response.context.closest_claiming_hours = new PrizeBarDealClaimResponse.DateRange();
							response.context.closest_claiming_hours.start = start;
							response.context.closest_claiming_hours.end = end;
						}
					}
				}
			}

			// Posted on the same bus as the server response, so both go through onRedeemResponse.
			PointsManager.getInstance().getBus().post(response);
		}, Connectivity.hasAny(activity) ? 2000 : 1);
	}

	private void showLocalRedeemTestToast(){
		final String localRedeemTestToast = "Info for testing: Hitting local redeem logic.";
		Toast.makeText(getContext(), localRedeemTestToast, Toast.LENGTH_LONG).show();
	}

	private Calendar getRedeemed(){
		return getRedeemed(getContext(), mId);
	}

	/**
	 * Returns null for a null context or when nothing is stored; otherwise the stored string is
	 * parsed with BaseResponse.getDate.
	 */
	public static Calendar getRedeemed(Context context, int id){
		if(context == null){
			return null;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return BaseResponse.getDate(sharedPreferences.getString(String.format(Locale.ENGLISH, KEY_CLAIMED_FORMAT, id), null), null);
	}

	private void storeRedeemed(String redeemed){
		Context context = getContext();
		if(context == null){
			return;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes before returning, so the setRedeemUI call that follows in onRedeemResponse
		// reads the new date.
		sharedPreferences.edit()
				.putString(String.format(Locale.ENGLISH, KEY_CLAIMED_FORMAT, mId), redeemed)
				.commit();
	}

	/**
	 * Progress visibility and the button's enabled state always change together.
	 */
	private void toggleRedeemProgress(boolean markAsInProgress){
		ViewHelper.setVisible(mRedeemProgress, markAsInProgress);
		mRedeemButton.setEnabled(!markAsInProgress);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; a response posted while the fragment is paused is not
		// delivered here.
		PointsManager.getInstance().getBus().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		PointsManager.getInstance().getBus().unregister(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mTimer != null) {
			// Stopped so that ticks no longer update views that have been released.
			mTimer.stop();
			mTimer = null;
		}
	}

	/**
	 * Handles the first response of either kind. Known errors are checked in order, and each shows
	 * a dialog that finishes the activity; with no error the claim is stored and the screen
	 * switches to the countdown.
	 */
	@Subscribe
	public void onRedeemResponse(PrizeBarDealClaimResponse response){
		if(response == null){
			return;
		}

		Context context = getContext();
		if(context == null){
			return;
		}

		// A local response records that it arrived; a server response tells the pending local task
		// to skip posting.
		if(response.local){
			localRedeemReceived = true;
		}
		else{
			localRedeemCancelled = true;
		}

		//if we clearly have a local call before server call, and we're on server now, don't proceed
		if(!response.local & localRedeemReceived){
			return;
		}

		// Progress is turned off for every handled response, including errors.
		toggleRedeemProgress(false);

		//handle error 1: claimed before
		if(response.isErrorAlreadyClaimed()){
			(new GenericDialog(context,
					R.string.win_game_prize_dialog_bar_deal_already_claimed_title,
					R.string.win_game_prize_dialog_bar_deal_already_claimed_desc,
					R.string.empty,
					R.string.close,
					R.color.twoxpr_color,
					new GenericDialog.FinishActivityHandler(getActivity())
			)).show();
			return;
		}

		//handle error 2: expired
		if(response.isErrorPrizeExpired()){
			(new GenericDialog(context,
					R.string.win_game_prize_dialog_bar_deal_expired_title,
					R.string.win_game_prize_dialog_bar_deal_expired_desc,
					R.string.empty,
					R.string.close,
					R.color.twoxpr_color,
					new GenericDialog.FinishActivityHandler(getActivity())
			)).show();
			return;
		}

		//handle error 3: outside timeframe
		if(response.isErrorOutsideTimeframe()) {
			(new PrizeClaimOutsideTimeFrameDialog(context, response, new GenericDialog.FinishActivityHandler(getActivity()))).show();
			return;
		}

		//handle error 4: not found
		if(response.isErrorNotFound()){
			(new GenericDialog(context,
					R.string.win_game_prize_dialog_bar_deal_not_found_title,
					R.string.win_game_prize_dialog_bar_deal_not_found_desc,
					R.string.empty,
					R.string.close,
					R.color.twoxpr_color,
					new GenericDialog.FinishActivityHandler(getActivity())
			)).show();
			return;
		}

		//success
		storeRedeemed(claimed);
		setRedeemUI();
	}
}
