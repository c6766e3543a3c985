/*
 * Shows the "exclusive code already played" screen: a header filled from the game and a button to
 * invite friends. instance copies the game id, the game object and a data string, defaulting to
 * "", from the intent into the fragment arguments. onCreateView inflates the layout, sets up the
 * click listener and fonts, then runs the base helper and returns the view whatever the helper
 * reports. setGameData fills the header when a game is loaded. Clicks do nothing without a game or
 * an attached activity.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class WinGameExclusiveCodeAlreadyPlayedFragment extends BaseWinGameFragment implements View.OnClickListener {
	private HeaderWidgetExclusive mHeaderWidgetExclusive;
	private View mInviteButton;

	/**
	 * Returns null when the intent has no extras; a missing id defaults to 0 and missing data to
	 * an empty string.
	 */
	public static BaseWinGameFragment instance(Intent intent) {
		WinGameExclusiveCodeAlreadyPlayedFragment fragment = new WinGameExclusiveCodeAlreadyPlayedFragment();

		Bundle inExtras = intent.getExtras();
		if (inExtras == null)
			return null;
		Bundle outExtras = new Bundle();
		outExtras.putInt("com.bravelin.extra.ID", inExtras.getInt("com.bravelin.extra.ID", 0));
		outExtras.putSerializable("com.bravelin.extra.GAME", inExtras.getSerializable("com.bravelin.extra.GAME"));
		outExtras.putString("com.bravelin.extra.DATA", inExtras.getString("com.bravelin.extra.DATA", ""));
		fragment.setArguments(outExtras);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_win_game_exclusive_code_already_played, container, false);
		// The false flag is passed to the header widget for this layout.
		mHeaderWidgetExclusive = new HeaderWidgetExclusive(rootView, false);

		mInviteButton = rootView.findViewById(R.id.invite_button);

		ViewHelper.setClickListener(mInviteButton, this);

		FontHelper.setTypeface(rootView);

		// The helper's result is not checked, so the view is returned even if setup failed.
		super.onCreateViewHelper(rootView);
		return rootView;
	}

	@Override
	protected void setGameData() {
		if (mGame == null)
			return;

		mHeaderWidgetExclusive.setGameData(mGame);
	}

	@Override
	public void onClick(View v) {
		if (mGame == null)
			return;

		final FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		switch (v.getId()) {
		case R.id.invite_button:
			// Only the invite button is wired to this listener, so it is the only id handled.
			BaseWinGameFragment.performInviteFriends(activity, mGame);
			break;
		}
	}
}
