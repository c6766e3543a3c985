/*
 * A base fragment for win-game screens. It reads a game id and an optional serialized game from
 * its arguments, fetches the game from the API when only the id is present, then binds a header
 * widget and a deeplink web view before calling the subclass's setGameData. When asked to, it
 * fetches the game again and compares the server's referral deeplink with the current activity; if
 * they differ, it starts that deeplink and finishes the host. A flag with a 5-second delayed reset
 * throttles these checks. Static helpers start a game, open the invite dialog and route status
 * code 0 to WinGameNoConnectionActivity, and three header classes bind game or prize titles and
 * thumbnails.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.data.Prize;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.api.data.win.v1.WinGameV1BaseResponse;
import com.bravelin.api.data.win.v1.WinGameV1Session;
import com.bravelin.session.Session;
import com.bravelin.stats.StatViewEvent;
import com.bravelin.stats.analytics.FirebaseAnalyticsHelper;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.wingame.BaseWinGameActivity;
import com.bravelin.view.activity.wingame.WinGameNoConnectionActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.fragment.BaseFragment;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public abstract class BaseWinGameFragment extends BaseFragment
{
	/**
	 * While mCheckingState is set, performCheckGameStateTransition(false) returns without a
	 * request; this is how long the flag stays set.
	 */
	private static final long DELAY_BETWEEN_CHECKING_STATE = 5 * 1000L; // 5 seconds

	/**
	 * Set when a state check starts and cleared only by the delayed reset, not by the response, so
	 * it tracks elapsed time rather than a request in flight.
	 */
	private boolean           mCheckingState               = false;

	/**
	 * Comes from the arguments or from the fetch in attemptGetGameData, so it is null until that
	 * fetch succeeds.
	 */
	protected WinGameV1       mGame;
	/**
	 * Zero means no id; onCreateViewHelper finishes the activity if it is still zero after falling
	 * back to the game's id.
	 */
	protected int             mId;

	private View              mRootView;
	private ImageView         mBackgroundView;

	private WebView           mDeeplink;
	private View              mDeeplinkContainer;
	/**
	 * Read only in setGameDataInternal, so it must be set before the game is bound for a state
	 * check to run on that binding.
	 */
	private boolean           mCheckSession;

	private HeaderWidget      mHeaderWidget;

	public void setCheckSession(boolean checkSession)
	{
		mCheckSession = checkSession;
	}

	/**
	 * Copies only the id and game extras into a new argument bundle, with the id defaulting to 0.
	 * It returns null when the intent has no extras, so callers must handle null.
	 */
	public static BaseWinGameFragment instance(Intent intent, BaseWinGameFragment fragment)
	{
		Bundle extras = intent.getExtras();
		if (extras == null)
		{
			return null;
		}

		Bundle b = new Bundle();
		b.putInt("com.bravelin.extra.ID", extras.getInt("com.bravelin.extra.ID", 0));
		b.putSerializable("com.bravelin.extra.GAME", extras.getSerializable("com.bravelin.extra.GAME"));
		fragment.setArguments(b);
		return fragment;
	}

	/**
	 * Subclasses call this with their inflated view. It returns false when the fragment is not
	 * attached, and otherwise finishes the host when there is no API activity, no arguments or no
	 * id. On true, the game is either bound at once or bound later when the fetch returns.
	 */
	public boolean onCreateViewHelper(View v)
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			return false;
		}

		APIActivity apiActivity = getAPIActivity();
		if (apiActivity == null)
		{
			activity.finish();
			return false;
		}

		Bundle b = getArguments();
		if (b == null)
		{
			activity.finish();
			return false;
		}

		mId = b.getInt("com.bravelin.extra.ID", 0);

		mGame = b.containsKey("com.bravelin.extra.GAME")
				? (WinGameV1) b.getSerializable("com.bravelin.extra.GAME")
				: null;

		// An explicit id wins over the game's own id. With id extra 0 and game id 42, mId becomes
		// 42; with id extra 7 and game id 42, it stays 7.
		if (mId == 0 && mGame != null && mGame.getId() > 0)
		{
			mId = mGame.getId();
		}

		if (mId == 0)
		{
			activity.finish();
			return false;
		}

		FontHelper.setTypeface(v);

		mRootView = v;
		mBackgroundView = v.findViewById(R.id.bg_image);
		// The background image view is optional in the layout; without it this step is skipped.
		if (mBackgroundView != null)
		{
			ViewHelper.setPicassoFullScreen(mBackgroundView, R.drawable.bg_blured);
		}

		mHeaderWidget = new HeaderWidget(v.findViewById(R.id.header));

		mDeeplinkContainer = v.findViewById(R.id.deeplink_container);
		mDeeplink = v.findViewById(R.id.deeplink);
		WebViewHelper.setupWebView(mDeeplink, mDeeplinkContainer);

		// Without a serialized game, the header and deeplink stay unbound until the request
		// returns.
		if (mGame == null)
		{
			attemptGetGameData();
		}
		else
		{
			setGameDataInternal();
		}

		return true;
	}

	/**
	 * The shared views are bound first, then the optional state check starts, and the subclass's
	 * setGameData runs last, so subclasses see the header already filled.
	 */
	private void setGameDataInternal()
	{
		if (mHeaderWidget != null)
		{
			mHeaderWidget.setGameData(mGame);
		}

		if (mDeeplink != null && mGame != null && (mGame.hasExpirationText() || mGame.hasDeeplink()))
		{
			// The expiration text, if any, is followed by a space and then a centered link to the
			// deeplink labelled with the click_here string; the container is shown only when the
			// result is non-empty.
			String html = (mGame.hasExpirationText() ? mGame.expiration_text + " " : "") +
					(mGame.hasDeeplink() ? "<center><a href=\"" + mGame.getDeeplink() + "\">" +
							getString(R.string.click_here) + "</a></center>" : "");

			WebViewHelper.setWebView(mDeeplink, html, Tools.dpToPx(5), Tools.dpToPx(5));
			ViewHelper.setVisible(mDeeplinkContainer, !TextUtils.isEmpty(html));
		}
		else
		{
			ViewHelper.setVisible(mDeeplinkContainer, false);
		}

		if (mCheckSession)
		{
			// Passing false means a check started within the last 5 seconds suppresses this one.
			performCheckGameStateTransition(false);
		}

		setGameData();
	}

	/**
	 * Shows progress and fetches the game. A parse error or API error is reported through the
	 * activity and then through the handler; otherwise the handler receives the game and progress
	 * is hidden. A transport failure hides progress, lets LoginActivity handle the status code,
	 * and falls back to the generic error.
	 */
	public static void attemptGetGameData(final APIActivity apiActivity, int id,
			final DoneHandler<WinGameV1> handler)
	{
		apiActivity.setProgressText(R.string.event_venue_progress_getting_data);
		apiActivity.showProgress(true);

		APIClient.getWinGame(apiActivity.getActivity(),
				Session.instance().getToken(),
				id,
				new APIClientResponseHandler(new TextCachedHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, String textResponse)
					{
						// Responses arrive asynchronously, so the activity may already be gone; in
						// that case the response is dropped without calling the handler.
						if (apiActivity == null)
						{
							return;
						}

						Activity activity = apiActivity.getActivity();
						if (activity == null)
						{
							return;
						}

						WinGameV1 resp;
						try
						{
							resp = WinGameV1.fromJson(textResponse, WinGameV1.class);
						}
						catch (JsonSyntaxException e)
						{
							// setThrowable records the parse error on this response handler before
							// the user and the caller are told.
							setThrowable(e);

							apiActivity.showUnknownAPIError();

							if (handler != null)
							{
								handler.onFailure(e);
							}

							return;
						}

						if (resp.hasErrors())
						{
							apiActivity.showAPIError(activity.getString(R.string.error_api_unknown) + " (" + resp.getErrors() + ")");

							if (handler != null)
							{
								// API-level errors pass a null throwable, so handlers must accept
								// null in onFailure.
								handler.onFailure(null);
							}

							return;
						}

						if (handler != null)
						{
							handler.onDone(resp);
						}

						apiActivity.showProgress(false);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String textResponse, Throwable error)
					{
						if (apiActivity == null)
						{
							return;
						}

						apiActivity.showProgress(false);

						Activity activity = apiActivity.getActivity();

						// When handleAPIErrors deals with the status code, it returns true and the
						// generic error dialog is skipped.
						if (!LoginActivity.handleAPIErrors(activity, statusCode, false))
						{
							apiActivity.showUnknownAPIError();
						}

						if (handler != null)
						{
							handler.onFailure(error);
						}
					}
				}));
	}

	/**
	 * The fetched game is ignored if the fragment has been detached in the meantime. Any failure
	 * finishes the host, because the screen cannot be shown without a game.
	 */
	private void attemptGetGameData()
	{
		attemptGetGameData(getAPIActivity(), mId, new DoneHandler<WinGameV1>()
		{
			@Override
			public void onDone(WinGameV1 game)
			{
				if (getContext() == null)
				{
					return;
				}

				mGame = game;

				setGameDataInternal();
			}

			@Override
			public void onFailure(Throwable error)
			{
				Activity activity = getActivity();
				if (activity == null)
				{
					return;
				}

				// fall back, finish activity
				activity.finish();
			}
		});
	}

	public WinGameV1 getGame()
	{
		return mGame;
	}

	protected abstract void setGameData();

	/**
	 * Passing true bypasses the 5-second throttle. The check runs only inside a
	 * BaseWinGameActivity and only once mGame is known.
	 */
	protected void performCheckGameStateTransition(boolean always)
	{
		if (mCheckingState && !always)
		{
			return;
		}

		if (mGame == null)
		{
			return;
		}

		// only win game activities can check the session state
		final FragmentActivity activity = getActivity();
		if (activity == null || !(activity instanceof BaseWinGameActivity))
		{
			return;
		}

		mCheckingState = true;
		// The reset is scheduled before the request is sent, so the flag clears 5 seconds later
		// whether or not a response has arrived.
		delayResetCheckingState();

		APIClient.getWinGame(activity,
				Session.instance().getToken(),
				mGame.getId(),
				new APIClientResponseHandler(new TextCachedHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, String textResponse)
					{
						// The fragment may have been detached or the host replaced while the
						// request was running, so the activity is read again here.
						Activity current = BaseWinGameFragment.this.getActivity();
						if (current == null || !(current instanceof BaseWinGameActivity))
						{
							return;
						}

						WinGameV1BaseResponse resp;
						try
						{
							resp = WinGameV1BaseResponse.fromJson(textResponse, WinGameV1BaseResponse.class);
						}
						catch (JsonSyntaxException e)
						{
							setThrowable(e);
							return;
						}

						if (resp == null || resp.hasErrors())
						{
							return;
						}

						Uri uri = resp.getReferralDeeplink();
						// No deeplink, or a deeplink that the current activity already handles,
						// means the game state is unchanged and the screen stays.
						if (uri == null || ((BaseWinGameActivity) current).isDeeplinkForCurrentActivity(uri))
						{
							return;
						}

						// different type of transition - means game state has changed -
						// we should launch current deeplink
						TransitionsHelper.setNone(current);
						// Starts the screen for the new state and then finishes this one, so the
						// user does not return to the stale state with back.
						BaseActivity.startActivityFromUri(current, uri);
						current.finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String textResponse, Throwable error)
					{
					}
				}));
	}

	private void delayResetCheckingState()
	{
		// Posts through mRootView, so onCreateViewHelper must have set it before any check starts.
		mRootView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mCheckingState = false;
			}
		}, DELAY_BETWEEN_CHECKING_STATE);
	}

	/**
	 * The presence of an invitation code decides between the won and lost variants, for both the
	 * analytics event name and the dialog's sharing context. session.game must be non-null,
	 * because its id feeds both.
	 */
	public static void performInviteFriends(final Activity activity, WinGameV1Session session)
	{
		if (activity == null || session == null || session.game == null)
		{
			return;
		}

		if (session.hasInvitationCode()) // won
		{
			FirebaseAnalyticsHelper.log(FirebaseAnalyticsHelper.build("Share WinGame Win",
					0L,
					session.game.getId()));
		}
		else // lost
		{
			FirebaseAnalyticsHelper.log(FirebaseAnalyticsHelper.build("Share WinGame Lose",
					0L,
					session.game.getId()));
		}

		InviteDialog dlg = new InviteDialog(activity);
		dlg.setSharingContext(session.hasInvitationCode() ? "wingame_won" : "wingame_lost");
		dlg.setObjectId(session.game.getId());
		dlg.show();
	}

	/**
	 * With no connectivity, a dialog is shown and nothing is requested. Otherwise the session is
	 * fetched and passed to the other overload.
	 */
	public static void performInviteFriends(final Activity activity, final WinGameV1 game)
	{
		if (activity == null || game == null)
		{
			return;
		}

		if (!Connectivity.hasAny(activity))
		{
			new GenericDialog(activity,
					R.string.win_game_prize_dialog_no_internet_title,
					R.string.win_game_prize_dialog_no_internet_desc,
					R.string.empty,
					R.string.close,
					R.color.twoxpr_color,
					null).show();
			return;
		}

		final APIActivity apiActivity = activity instanceof APIActivity ? (APIActivity) activity : null;

		APIClient.getWinGameSession(activity,
				Session.instance().getToken(),
				game.getId(),
				new APIClientResponseHandler(new TextCachedHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, String textResponse)
					{
						// Without an APIActivity host, a successful response is dropped, so the
						// dialog opens only from the failure fallback in that case.
						if (apiActivity == null)
						{
							return;
						}

						WinGameV1Session resp;
						try
						{
							resp = WinGameV1Session.fromJson(textResponse, WinGameV1Session.class);
						}
						catch (JsonSyntaxException e)
						{
							setThrowable(e);
							apiActivity.showUnknownAPIError();
							return;
						}

						if (resp.hasErrors())
						{
							apiActivity.showAPIError(activity.getString(R.string.error_api_unknown) + " (" + resp.getErrors() + ")");
							return;
						}

						performInviteFriends(activity, resp);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String textResponse, Throwable error)
					{
						// On a transport failure, a session holding only the game is built so the
						// invite dialog can still open.
						WinGameV1Session session = new WinGameV1Session();
						session.game = game;
						performInviteFriends(activity, session);
					}
				}));
	}

	public static void performStartGame(final Activity activity, WinGameV1 game, final DoneHandler<Void> handler)
	{
		if (activity == null || game == null)
		{
			return;
		}

		performStartGame(activity, game.getId(), handler);
	}

	/**
	 * Ids below 1 are rejected. The request is made only after LoginActivity.authorize succeeds.
	 * On success, the handler is told first and the referral deeplink is started afterwards; every
	 * outcome with an APIActivity host hides progress at the end.
	 */
	public static void performStartGame(final Activity activity, final int gameId, final DoneHandler<Void> handler)
	{
		if (activity == null || gameId < 1)
		{
			return;
		}

		final APIActivity apiActivity = activity instanceof APIActivity ? (APIActivity) activity : null;

		LoginActivity.authorize(activity, new SuccessHandler()
		{
			@Override
			public void onSuccess()
			{
				APIClient.getWinGame(activity,
						Session.instance().getToken(),
						gameId,
						new APIClientResponseHandler(new TextCachedHttpResponseHandler()
						{
							@Override
							public void onSuccess(int statusCode, Header[] headers, String textResponse)
							{
								if (apiActivity == null)
								{
									return;
								}

								WinGameV1BaseResponse resp;
								try
								{
									resp = WinGameV1BaseResponse.fromJson(textResponse, WinGameV1BaseResponse.class);
								}
								catch (JsonSyntaxException e)
								{
									setThrowable(e);
									apiActivity.showUnknownAPIError();

									if (handler != null)
									{
										handler.onFailure(e);
									}

									apiActivity.showProgress(false);
									return;
								}

								if (resp.hasErrors())
								{
									apiActivity.showAPIError(activity.getString(R.string.error_api_unknown) + " (" + resp.getErrors() + ")");

									if (handler != null)
									{
										handler.onFailure(null);
									}

									apiActivity.showProgress(false);
									return;
								}

								if (handler != null)
								{
									handler.onDone(null);
								}

								TransitionsHelper.setNone(apiActivity.getActivity());
								BaseActivity.startActivityFromUri(apiActivity.getActivity(), resp.getReferralDeeplink());
								apiActivity.showProgress(false);
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String textResponse, Throwable error)
							{
								if (apiActivity == null)
								{
									return;
								}

								boolean isHandled = LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false);

								// A status 0 that the login logic did not handle opens the
								// no-connection screen for this game in place of the generic
								// error; unlike handleNoConnection, the caller is not finished
								// here.
								if (!isHandled && statusCode == 0)
								{
									WinGameNoConnectionActivity.startActivity(apiActivity.getActivity(), gameId);
									isHandled = true;
								}

								if (!isHandled)
								{
									apiActivity.showUnknownAPIError();
								}

								if (handler != null)
								{
									handler.onFailure(error);
								}

								apiActivity.showProgress(false);
							}
						}));
			}
		});
	}

	/**
	 * Only status 0 is acted on. For example, 0 opens the no-connection screen, finishes the
	 * caller and returns true, while 500 does nothing and returns false.
	 */
	public static boolean handleNoConnection(Activity activity, int statusCode, int gameId)
	{
		if (activity == null)
		{
			return false;
		}

		boolean isHandled = false;

		if (statusCode == 0)
		{
			TransitionsHelper.setNone(activity);
			WinGameNoConnectionActivity.startActivity(activity, gameId);
			activity.finish();
			isHandled = true;
		}

		return isHandled;
	}

	@Override
	public StatViewEvent getStatEvent()
	{
		// Tags the view event with the game id, which is still 0 if this runs before
		// onCreateViewHelper.
		StatViewEvent e = super.getStatEvent();
		if (e != null)
		{
			e.setId(mId);
		}
		return e;
	}

	@Override
	public String getStatEventName()
	{
		return "Game";
	}

	@Override
	public boolean isSendingStatsOnPause()
	{
		return true;
	}

	/**
	 * Binds a header's title and thumbnail. A null root leaves the child views null, and the
	 * instance setters then return without doing anything.
	 */
	public static class HeaderWidget
	{
		private final View    root;
		private final ImageView image;
		private final TextView  title;

		public static void setTitle(TextView v, int format, WinGameV1 game)
		{
			if (game == null)
			{
				return;
			}

			ViewHelper.setOrHide(v, format, game.title);
		}

		public static void setImage(ImageView v, WinGameV1 game)
		{
			if (v == null || game == null)
			{
				return;
			}

			ViewHelper.set(v, game.thumbnail, true);
		}

		/**
		 * v must be non-null, since its context supplies the string. expireIn is passed before
		 * inviteIn, matching the order used by the other occurrence setters below.
		 */
		public static void setTimeToAcceptInvite(TextView v, int inviteIn, int expireIn, WinGameV1 game)
		{
			if ((game == null))
			{
				return;
			}

			ViewHelper.setTextOccurrence(v,
					R.color.twoxpr_color,
					expireIn,
					inviteIn,
					v.getContext().getString(R.string.game_time_to_invite));
		}

		public static void setTimeToClaimPrize(TextView v, int claimIn, int expireIn, WinGameV1 game)
		{
			if ((game == null))
			{
				return;
			}

			ViewHelper.setTextOccurrence(v,
					R.color.twoxpr_color,
					expireIn,
					claimIn,
					v.getContext().getString(R.string.game_time_to_claim_prize));
		}

		public static void setFriendsLeft(TextView v, int allowedToBePlusOne, int allowedToBeMinusOne, int inviteesLeft)
		{
			// Negative counts are clamped to zero, and the singular format is used only for
			// exactly 1. For example, -3 gives the plural format with 0, and 1 gives the singular
			// format.
			inviteesLeft = inviteesLeft < 0 ? 0 : inviteesLeft;

			String text = v.getContext().getString((inviteesLeft != 1)
					? R.string.friends_format
					: R.string.friend_format, inviteesLeft);

			ViewHelper.setTextOccurrence(v, R.color.twoxpr_color, allowedToBeMinusOne, allowedToBePlusOne, text);
		}

		public static void setDateSent(TextView v, int reedemableIn, int redeemedIn, Calendar redeemedOn)
		{
			// A null date gives empty text, not a formatted date.
			String text = redeemedOn == null ? ""
					: BaseApplication.PlaneDateFormatFullMonthAndTime.format(redeemedOn.getTime());

			ViewHelper.setTextOccurrence(v, R.color.twoxpr_color, redeemedIn, reedemableIn, text);
		}

		public HeaderWidget(View root)
		{
			this.root = root;
			if (root == null)
			{
				image = null;
				title = null;
				return;
			}

			this.image = root.findViewById(R.id.header_image);
			this.title = root.findViewById(R.id.header_title);

			if (this.title != null)
			{
				FontHelper.setTypefaceMedium(title);
			}
		}

		public void setGameData(WinGameV1 game)
		{
			if (root == null || game == null)
			{
				return;
			}

			setTitle(title, R.string.game_header_format, game);
			setImage(image, game);
		}

		public void setPrizeData(Prize prize)
		{
			if (root == null || prize == null)
			{
				return;
			}

			// Prizes use ImageDisplayOptions and no URL adjuster, unlike the game path through
			// setImage.
			ViewHelper.set(image, prize.thumbnail, true, BaseApplication.ImageDisplayOptions, null);
			ViewHelper.setOrHide(title, R.string.game_header_format, prize.title);
		}
	}

	/**
	 * An empty thumbnail sets the placeholder resource directly. Otherwise Picasso loads a resized
	 * URL into a 100 dp square, centred inside, with a corner radius equal to the side so the
	 * image is drawn round.
	 */
	public static class HeaderWidgetPicasso
	{
		private final View    root;
		private final ImageView image;
		private final TextView  title;

		/**
		 * Used both as the target size and as the corner radius.
		 */
		private final int dp100 = Tools.dpToPx(100);

		public HeaderWidgetPicasso(View root)
		{
			this.root = root;
			if (root == null)
			{
				image = null;
				title = null;
			}
			else
			{
				this.image = root.findViewById(R.id.header_image);
				this.title = root.findViewById(R.id.header_title);
			}

			FontHelper.setTypefaceMedium(title);
		}

		public void setPrizeData(Prize prize)
		{
			if (root == null || prize == null)
			{
				return;
			}

			if (TextUtils.isEmpty(prize.thumbnail))
			{
				image.setImageResource(R.drawable.ic_empty_prize_circle);
			}
			else
			{
				RequestCreator request = Picasso.get()
						.load(Resizer.resizeSquare250(prize.thumbnail))
						.noFade()
						.resize(dp100, dp100)
						.centerInside()
						.placeholder(R.drawable.ic_empty_prize_circle)
						.error(R.drawable.ic_empty_prize_circle)
						.transform(new RoundedCornersTransformation(dp100, 0));

				ViewHelper.setPicasso(image, request, false);
			}

			ViewHelper.setOrHide(title, R.string.game_header_format, prize.title);
		}
	}

	/**
	 * root must be non-null, because findViewById is called on it directly. Any child missing from
	 * the layout stays null, and setGameData does nothing when the header container is missing.
	 */
	public static class HeaderWidgetExclusive
	{
		private final boolean     mResize;

		private final View      mHeaderContainer;
		private final View      mHeaderImageContainer;
		private final TextView  mHeaderTitle;
		private final ImageView mHeaderImage;
		private final ImageView mHeaderImageBorder;

		public HeaderWidgetExclusive(View root, boolean resize)
		{
			mResize = resize;
			mHeaderImageContainer = root.findViewById(R.id.header_image_container);
			mHeaderImage = root.findViewById(R.id.header_image);
			mHeaderImageBorder = root.findViewById(R.id.header_image_border);
			mHeaderTitle = root.findViewById(R.id.header_title);
			mHeaderContainer = root.findViewById(R.id.header_container);
		}

		public void setGameData(WinGameV1 game)
		{
			if (mHeaderContainer != null)
			{
				if (game != null)
				{
					ViewHelper.set(mHeaderImage,
							game.thumbnail,
							true,
							BaseApplication.ImageDisplayOptionsCircle,
							BaseApplication.ImageLoaderUrlAdjusterFullPhoto);

					HeaderWidget.setTitle(mHeaderTitle, R.string.game_slot_machine_title_format, game);

					// After layout, shrinks the border and the image when the border is taller
					// than the container allows.
					if (mResize)
					{
						ViewHelper.preDraw(mHeaderContainer, new DoneHandler<View>()
						{
							@Override
							public void onDone(View v)
							{
								// shrink the border and the image so they fit into the container
								int margin = Tools.dpToPx(16);
								// Example with a 16 px margin: a 100 px container gives hdiff 84;
								// with a 100 px border and a 90 px image, diff = 16*90/100 = 14,
								// so the border becomes 84 and the image 76 px square.
								int hdiff = mHeaderImageContainer.getHeight() - margin;
								// A border height of zero is treated as 1 so the division below
								// cannot divide by zero.
								int iheight = mHeaderImageBorder.getHeight() > 0 ? mHeaderImageBorder.getHeight() : 1;
								if (hdiff >= iheight)
								{
									return;
								}

								int diff = (iheight - hdiff) * mHeaderImage.getHeight() / iheight;
								int p = mHeaderImage.getHeight() - diff;

								mHeaderImageBorder.getLayoutParams().height = hdiff;
								mHeaderImageBorder.getLayoutParams().width = hdiff;

								mHeaderImage.getLayoutParams().height = p;
								mHeaderImage.getLayoutParams().width = p;
							}

							@Override
							public void onFailure(Throwable error)
							{
							}
						});
					}
				}
				else
				{
					// With no game, the header shows the fallback drawable and hides the title.
					ViewHelper.setPicassoFullScreen(mHeaderImage, R.drawable.ic_intro_appic);
					ViewHelper.setOrHide(mHeaderTitle, (String) null);
				}
			}
		}
	}

}
