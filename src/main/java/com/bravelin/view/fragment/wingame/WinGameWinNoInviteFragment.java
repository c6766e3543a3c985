/*
 * Shown for a won game when no invites are available: it fills a header image and title from the
 * game and offers a close button that finishes the hosting activity. No winners are fetched, so
 * setGameData only updates the header.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.tools.ViewHelper;

/**
 * Main screen for Won event games when no invites are available.
 */

public class WinGameWinNoInviteFragment extends BaseWinGameSessionFragment implements View.OnClickListener {

	private ImageView mHeaderImage;
	private TextView mHeaderTitleText;
	private View mCloseButton;

	public static BaseWinGameSessionFragment instance(Intent intent) {
		BaseWinGameSessionFragment fragment = new WinGameWinNoInviteFragment();
		return instance(intent, fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_win_game_noinvite, container, false);

		mHeaderTitleText = view.findViewById(R.id.header_title);
		mHeaderImage = view.findViewById(R.id.header_image);

		mCloseButton = view.findViewById(R.id.close_button);
		ViewHelper.setClickListener(mCloseButton, this);

		// Turns session checking off through the base class before onCreateViewHelper runs.
		setCheckSession(false);

		NotificationsPermissionManager.showIfNeeded(getActivity(), "event_wingame_won");

		super.onCreateViewHelper(view);

		return view;
	}

	@Override
	protected void setGameData() {
		// The header stays empty until mGame is set; each later call redraws the image and the
		// formatted title.
		if (null == mGame)
			return;

		BaseWinGameFragment.HeaderWidget.setImage(mHeaderImage, mGame);
		BaseWinGameFragment.HeaderWidget.setTitle(mHeaderTitleText, R.string.game_noinvite_header_format, mGame);
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored until a game is loaded, so the close button does nothing before then.
		if (null == mGame)
			return;

		switch (view.getId()) {
			case R.id.close_button:
				getActivity().finish();
				break;
		}

	}

}
