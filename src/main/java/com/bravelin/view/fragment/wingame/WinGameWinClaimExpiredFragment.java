/*
 * Shows the screen for a prize claim whose time has run out. Once game data arrives it fills the
 * description with the claim time text from HeaderWidget, and the close button ends the hosting
 * activity.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;

public class WinGameWinClaimExpiredFragment extends BaseWinGameSessionFragment implements View.OnClickListener {
    private TextView mDescriptionText;
    private View mCloseButton;

    public static BaseWinGameSessionFragment instance(Intent intent) {
        return instance(intent, new WinGameWinClaimExpiredFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win_game_claim_expired, container, false);

        mDescriptionText = v.findViewById(R.id.description);
        mCloseButton = v.findViewById(R.id.close_button);

        ViewHelper.setClickListener(mCloseButton, this);

        super.onCreateViewHelper(v);

        return v;
    }

    @Override
    protected void setGameData() {
        // The description text needs game data, so nothing is filled until mGame is set.
        if (mGame == null)
            return;

        // The game is formatted into the expired description string at the large text size.
        HeaderWidget.setTimeToClaimPrize(mDescriptionText, R.string.game_claim_expired_description_format,
                R.dimen.text_size_large, mGame);
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until game data is present, so the close button does nothing before
        // then.
        if (mGame == null)
            return;

        switch (view.getId()) {
            case R.id.close_button:
                // Closing finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
                break;
        }
    }
}
