/*
 * Shows the screen after a winner has passed on the prize and offers two actions. The invite
 * button hands the game to the inherited invite flow, and the close button finishes the hosting
 * activity. Game data is needed only so the buttons respond.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;

public class WinGameWinClaimPassFragment extends BaseWinGameSessionFragment implements View.OnClickListener {
    private View mInviteButton;
    private View mCloseButton;

    public static BaseWinGameSessionFragment instance(Intent intent) {
        return instance(intent, new WinGameWinClaimPassFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win_game_claim_pass, container, false);

        mInviteButton = v.findViewById(R.id.invite_button);
        mCloseButton = v.findViewById(R.id.close_button);

        // Both buttons share this fragment as their listener and are told apart in onClick by view
        // id.
        ViewHelper.setClickListener(this, mInviteButton, mCloseButton);

        super.onCreateViewHelper(v);

        return v;
    }

    @Override
    protected void setGameData() {
        if (mGame == null)
            return;
    }

    @Override
    public void onClick(View view) {
        // Both actions wait for game data, so even close does nothing until mGame is set.
        if (mGame == null)
            return;

        switch (view.getId()) {
            case R.id.invite_button:
                performInviteFriends(getActivity(), mGame);
                break;

            case R.id.close_button:
                // Close ends the hosting activity rather than only removing this fragment.
                getActivity().finish();
                break;
        }
    }
}
