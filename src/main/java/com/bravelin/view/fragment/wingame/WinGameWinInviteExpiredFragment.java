/*
 * Inflates the screen shown when an invitation has expired and hands the view to the base class's
 * setup helper. The game-data and click handlers only check for a game and take no further action.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravelin.R;

public class WinGameWinInviteExpiredFragment extends BaseWinGameSessionFragment implements View.OnClickListener {
    public static BaseWinGameSessionFragment instance(Intent intent) {
        return instance(intent, new WinGameWinInviteExpiredFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win_game_invite_expired, container, false);

        // The base class's view setup runs on the inflated layout before it is returned.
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
        if (mGame == null)
            return;

        switch (view.getId()) {
        }
    }
}
