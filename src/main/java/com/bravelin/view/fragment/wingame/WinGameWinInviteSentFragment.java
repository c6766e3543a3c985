/*
 * Loads the winners of a won game session and shows the original winner above one row for each
 * person listed in the response. Once a game is present, setGameData starts an asynchronous
 * request with the session token and mSessionId. A failed request, unparseable JSON or an error
 * flag in the response shows a generic error and finishes the hosting activity. A good response
 * fills the header widget and rebuilds the rows, using WinnerWidget from
 * WinGameWinInviteSummaryFragment with this fragment as the click listener. Progress and errors go
 * through the APIActivity returned by getAPIActivity.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.data.win.v1.WinGameV1Winner;
import com.bravelin.api.data.win.v1.WinGameV1Winners;
import com.bravelin.session.Session;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class WinGameWinInviteSentFragment extends BaseWinGameSessionFragment implements View.OnClickListener {

	/**
	 * Holds the last parsed winners response and stays null until a fetch succeeds, so
	 * setGameWinnersData does nothing before then.
	 */
	private WinGameV1Winners mWinGameWinners;
	private WinGameWinInviteSummaryFragment.WinnerWidget mWinnerWidget;
	/**
	 * Kept from onCreateView because the rows are inflated later, inside the asynchronous success
	 * callback.
	 */
	private LayoutInflater mInflater;
	private LinearLayout mWinnersContainer;

	public static BaseWinGameSessionFragment instance(Intent intent) {
		BaseWinGameSessionFragment fragment = new WinGameWinInviteSentFragment();
		return instance(intent, fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;

		View view = inflater.inflate(R.layout.fragment_win_game_invite_sent, container, false);

		// Wraps the header view with id R.id.item and registers this fragment as its click
		// listener, so a tap reaches onClick below.
		mWinnerWidget = new WinGameWinInviteSummaryFragment.WinnerWidget(view.findViewById(R.id.item), this);
		mWinnersContainer = view.findViewById(R.id.winners_container);

		super.onCreateViewHelper(view);

		return view;
	}

	@Override
	protected void setGameData() {
		if (null == mGame)
			return;
		// Each call sends a new request, and the rows are rebuilt from whatever it returns.
		attemptGetWinners();
	}

	private void attemptGetWinners() {
		APIActivity activity = getAPIActivity();

		if (null == activity)
			return;

		Activity baseActivity = activity.getActivity();
		if (null == baseActivity)
			return;

		activity.setProgressText(R.string.event_venue_progress_getting_data);
		activity.showProgress(true);
		APIClient.getWinGameWinners(baseActivity, Session.instance().getToken(), mSessionId, new APIClientResponseHandler(new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Looked up again because the fragment may have lost its activity while the
				// request was running, in which case the result is dropped.
				APIActivity activity = getAPIActivity();
				if (null == activity)
					return;
				activity.showProgress(false);
				// The generic error is shown only when handleAPIErrors does not take the status
				// code; either way the hosting activity is then finished.
				if (!LoginActivity.handleAPIErrors(activity.getActivity(), statusCode, false))
				{
					activity.showUnknownAPIError();
				}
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

				activity.showProgress(false);
				try {
					mWinGameWinners = WinGameV1Winners.fromJson(responseString, WinGameV1Winners.class);
				} catch (JsonSyntaxException e) {
					// Malformed JSON is logged against the winners endpoint template and ends the
					// screen the same way a failed request does.
					APIClient.logAPIException("rest-api/v1/win-games/%d/sessions/%d/winners", null, null, responseString, e);
					activity.showUnknownAPIError();
					activity.getActivity().finish();
					return;
				}

				// A null parse result or a response flagged with errors is treated as a failure.
				if (null == mWinGameWinners || mWinGameWinners.hasErrors()) {
					activity.showUnknownAPIError();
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
		setWinners();
	}

	private void setWinners() {
		// Clearing first means a repeated fetch replaces the rows instead of appending duplicates.
		mWinnersContainer.removeAllViews();
		if (mWinGameWinners.hasWinners()) {
			for (WinGameV1Winner winner : mWinGameWinners.winners) {
				View view = mInflater.inflate(R.layout.list_view_row_game_person, mWinnersContainer, false);
				FontHelper.setTypeface(view);
				WinGameWinInviteSummaryFragment.WinnerWidget winner2Widget = new WinGameWinInviteSummaryFragment.WinnerWidget(view, this);
				// Listed winners get R.string.empty as their status, while the original winner
				// above is labelled R.string.winner.
				winner2Widget.setData(winner, R.string.empty);
				mWinnersContainer.addView(view);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (null == mGame)
			return;

		Context context = getContext();
		if (context == null)
			return;

		if (view.getId() == R.id.item) {
			// getProfileId returns -1 when the view has no Integer tag, so the check below ignores
			// a widget that was never given a player.
			int personId = WinGameWinInviteSummaryFragment.WinnerWidget.getProfileId(view);
			if (personId > 0) {
				PageActivity.startActivity(context, personId, "profile");
			}
		}
	}
}
