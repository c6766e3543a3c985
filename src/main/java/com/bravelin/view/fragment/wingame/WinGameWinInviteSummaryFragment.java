/*
 * Main screen for a won game while invites remain: it shows the original winner, the people who
 * have claimed invites and, while some are left, a count of remaining invites and a pass option.
 * The fragment also acts as its own APIActivity. Its winners request sends progress and error
 * calls to itself, so progress only stops the pull-to-refresh spinner and errors appear as short
 * Toasts. A pull to refresh checks for a game state transition and then fetches the winners again.
 * The invite button shares the invitation code from the last response, and the pass button starts
 * attemptPass.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.data.win.v1.WinGameV1Session;
import com.bravelin.api.data.win.v1.WinGameV1Winner;
import com.bravelin.api.data.win.v1.WinGameV1Winners;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Main screen for Won event games when we have invites that we should
 * either fill or pass along.
 */

public class WinGameWinInviteSummaryFragment extends BaseWinGameSessionFragment implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Kept from onCreateView so the winner rows can be inflated later, when the asynchronous
	 * response arrives.
	 */
	private LayoutInflater mInflater;

	/**
	 * Null until a fetch succeeds, which is why the invite button checks it before reading
	 * invitation_code.
	 */
	private WinGameV1Winners mWinGameWinners;
	private WinnerWidget mWinnerWidget;
	private TextView mDescriptionText;
	private LinearLayout mWinnersContainer;
	private View mInviteButton;
	private View mPassContainer;
	private View mPassButton;
	private SwipeRefreshLayout mPullRefreshView;

	public static BaseWinGameSessionFragment instance(Intent intent) {
		BaseWinGameSessionFragment fragment = new WinGameWinInviteSummaryFragment();
		return instance(intent, fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;

		View view = inflater.inflate(R.layout.fragment_win_game_invite_summary, container, false);

		mWinnerWidget = new WinnerWidget(view.findViewById(R.id.item), this);
		mDescriptionText =view.findViewById(R.id.description);
		mWinnersContainer = view.findViewById(R.id.winners_container);
		mInviteButton = view.findViewById(R.id.invite_button);
		mPassContainer = view.findViewById(R.id.pass_container);
		mPassButton = view.findViewById(R.id.pass_button);
		mPullRefreshView = view.findViewById(R.id.pull);
		mPullRefreshView.setOnRefreshListener(this);

		// Reported under the "event_wingame_won" key each time the view is created;
		// NotificationsPermissionManager decides whether anything is shown.
		NotificationsPermissionManager.showIfNeeded(getActivity(), "event_wingame_won");

		ViewHelper.setClickListener(this, mInviteButton, mPassButton);

		super.onCreateViewHelper(view);

		return view;
	}

	@Override
	protected void setGameData() {
		if (null == mGame)
			return;
		attemptGetWinners();
	}

	private void attemptGetWinners() {
		APIActivity activity = getAPIActivity();

		if (null == activity)
			return;

		Activity baseActivity = activity.getActivity();
		if (null == baseActivity)
			return;

		// These call this fragment's own overrides rather than the looked-up activity: the text is
		// ignored, and showProgress(true) has no effect.
		setProgressText(R.string.event_venue_progress_getting_data);
		showProgress(true);
		APIClient.getWinGameWinners(baseActivity, Session.instance().getToken(), mSessionId, new APIClientResponseHandler(new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				APIActivity activity = getAPIActivity();
				if (null == activity)
					return;
				// Here progress is stopped on the looked-up APIActivity, while the error message
				// below comes from this fragment as a Toast.
				activity.showProgress(false);
				if (!LoginActivity.handleAPIErrors(activity.getActivity(), statusCode, false))
				{
					showUnknownAPIError();
				}
				// Whether or not handleAPIErrors took the status code, the hosting activity is
				// finished.
				activity.getActivity().finish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				APIActivity activity = getAPIActivity();
				if (null == activity)
					return;

				Activity baseActivity = getActivity();
				if (null == baseActivity)
					return;

				showProgress(false);
				try {
					mWinGameWinners = WinGameV1Winners.fromJson(responseString, WinGameV1Winners.class);
				} catch (JsonSyntaxException e) {
					// Malformed JSON is logged against the winners endpoint template, reported and
					// handled like a failed request.
					APIClient.logAPIException("rest-api/v1/win-games/%d/sessions/%d/winners", null, null, responseString, e);
					showUnknownAPIError();
					activity.getActivity().finish();
					return;
				}

				// A null parse result or a response with errors closes the screen.
				if (null == mWinGameWinners || mWinGameWinners.hasErrors()) {
					showUnknownAPIError();
					activity.getActivity().finish();
					return;
				}

				setGameWinnersData();
			}
		}));
	}

	private void setGameWinnersData() {
		if (null == mGame || null == mWinGameWinners)
			return;

		mWinnerWidget.setData(mWinGameWinners.original_winner, R.string.winner);
		// Uses the remaining count as the format argument; for example, getRemaining() of 2 makes
		// the description and pass container visible, while 0 hides both.
		BaseWinGameFragment.HeaderWidget.setFriendsLeft(mDescriptionText, R.string.game_invite_summary_description_format, R.dimen.text_size_medium, mWinGameWinners.getRemaining());
		mDescriptionText.setVisibility(mWinGameWinners.getRemaining() > 0 ? View.VISIBLE : View.GONE);
		ViewHelper.setVisible(mPassContainer, mWinGameWinners.getRemaining() > 0);
		setWinners();
	}

	private void setWinners() {
		// Clearing first keeps a refresh from appending a second copy of every row.
		mWinnersContainer.removeAllViews();
		if (mWinGameWinners.hasWinners()) {
			for (WinGameV1Winner winner : mWinGameWinners.winners) {
				View view = mInflater.inflate(R.layout.list_view_row_game_person, mWinnersContainer, false);
				FontHelper.setTypeface(view);
				WinnerWidget winner2Widget = new WinnerWidget(view, this);
				// Each listed winner is labelled R.string.claimed; the original winner above uses
				// R.string.winner.
				winner2Widget.setData(winner, R.string.claimed);
				mWinnersContainer.addView(view);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (null == mGame)
			return;

		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		switch (view.getId()) {

			case R.id.item:
				// The header widget's view is tagged with the player id by WinnerWidget.setData,
				// and -1 means there is no usable tag.
				int personId = WinnerWidget.getProfileId(view);
				if (personId > 0) {
					PageActivity.startActivity(activity, personId, "profile");
				}
				break;

			case R.id.invite_button:
				// With a loaded response, a session is assembled from mSessionId, mGame and the
				// response's invitation code; before any load, only the game is passed.
				if (mWinGameWinners != null) {
					WinGameV1Session session = new WinGameV1Session();
					session.id = mSessionId;
					session.game = mGame;
					session.invitation_code = mWinGameWinners.invitation_code;
					BaseWinGameFragment.performInviteFriends(activity, session);
				}
				else {
					BaseWinGameFragment.performInviteFriends(activity, mGame);
				}
				break;

			case R.id.pass_button:
				attemptPass();
				break;
		}

	}

	@Override
	public void onRefresh() {
		// The transition check runs before the winners are fetched again through setGameData.
		performCheckGameStateTransition(true);
		setGameData();
	}

	@Override
	public void showProgress(boolean show) {
		// Only the hide request is acted on, turning off the spinner that the user's pull started;
		// there is no separate progress view.
		if (null != mPullRefreshView) {
			if (!show) {
				mPullRefreshView.setRefreshing(false);
			}
		}
	}

	@Override
	public void setProgressText(int resourceId) {
		//ignore
	}

	@Override
	public void showUnknownAPIError() {
		showAPIError(R.string.error_api_unknown);
	}

	@Override
	public void showAPIError(String message) {
		FragmentActivity activity = getActivity();
		if (null == activity)
			return;

		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void showAPIError(int messageResourceId) {
		FragmentActivity activity = getActivity();
		if (null == activity)
			return;

		Toast toast = Toast.makeText(activity, messageResourceId, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void showAPIError(int titleResourceId, int errorResourceId) {
		// Resolves both resources to strings and passes them to the two-string overload.
		showAPIError(getString(titleResourceId), getString(errorResourceId));
	}

	@Override
	public void showAPIError(String title, String detail) {
		// Title and detail are joined with a single space and shown as one Toast.
		showAPIError(Tools.join(" ", new String[]{title, detail}));
	}


	/**
	 * Binds one person row, found by the ids photo, name, date and status, and uses the root
	 * view's tag to carry the person's id between setData and getProfileId.
	 */
	public static class WinnerWidget {
		private final View mRoot;
		private final ImageView mPhoto;
		private final TextView mName;
		private final TextView mDate;
		private final TextView mStatus;

		public WinnerWidget(View rootView, View.OnClickListener clickListener) {
			mRoot = rootView;

			mPhoto = rootView.findViewById(R.id.photo);
			mName = rootView.findViewById(R.id.name);
			mDate = rootView.findViewById(R.id.date);
			mStatus = rootView.findViewById(R.id.status);

			ViewHelper.setClickListener(rootView, clickListener);
		}

		public void setData(WinGameV1Winner player, int statusResourceId) {
			// A null player hides the whole row and leaves the old tag in place.
			mRoot.setVisibility(null == player ? View.GONE : View.VISIBLE);
			if (null == player)
				return;

			ViewHelper.set(mPhoto, player.thumbnail, false);
			ViewHelper.setOrHide(mName, player.getFullName());
			ViewHelper.setOrHide(mDate, player.getCreatedAt(), BaseApplication.PlaneDateFormatFullMonthAndTimeWithSpaces);
			ViewHelper.setOrHide(mStatus, statusResourceId);
			// Stored so a click handler can recover the id from the clicked view through
			// getProfileId.
			mRoot.setTag(player.getId());
		}

		/**
		 * Returns the tag as an int when it is an Integer, for example 42, and returns -1 when the
		 * tag is missing or of another type.
		 */
		public static int getProfileId(View rootView) {
			Object tag = rootView.getTag();
			if (null == tag)
				return -1;

			if (tag instanceof Integer) {
				return ((Integer) tag).intValue();
			}

			return -1;
		}
	}
}
