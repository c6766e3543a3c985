/*
 * Displays the expired-game layout and registers it with the base helper. Beyond that it shows no
 * game data and handles no clicks: setGameData and onClick only return early when the game is
 * missing and otherwise do nothing.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravelin.R;
import com.bravelin.api.data.win.v1.WinGameV1;

public class WinGameExpiredFragment extends BaseWinGameFragment implements View.OnClickListener {
    public static BaseWinGameFragment instance(final Intent input) {
        // Delegates to the inherited instance factory with a new fragment.
        return instance(input, new WinGameExpiredFragment());
    }

    public WinGameExpiredFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_win_game_expired, container, false);
        super.onCreateViewHelper(v);
        return v;
    }

    @Override
    protected void setGameData() {
        WinGameV1 game = mGame;
        if (game == null)
            return;
    }

    @Override
    public void onClick(View view) {
        if (mGame == null)
            return;

        int id = view.getId();
        switch (id ) {
        }
    }
}
