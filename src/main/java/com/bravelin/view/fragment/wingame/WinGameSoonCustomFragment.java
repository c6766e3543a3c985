/*
 * Shows a notice for a game that is coming soon. The text states the game's minimum age, and the
 * close button finishes the host activity. Game data comes from the base class through
 * setGameData.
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

public class WinGameSoonCustomFragment extends BaseWinGameFragment implements View.OnClickListener {

    private TextView mDesciptionText;

    public static BaseWinGameFragment instance(Intent i) {
        WinGameSoonCustomFragment f = new WinGameSoonCustomFragment();
        return BaseWinGameFragment.instance(i, f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win_game_soon_custom, container, false);

        mDesciptionText = v.findViewById(R.id.description);
        View closeButton = v.findViewById(R.id.close_button);
        ViewHelper.setClickListener(closeButton, this);

        super.onCreateViewHelper(v);
        return v;
    }

    @Override
    protected void setGameData() {
        if (mGame == null) {
            return;
        }

        // The minimum age is inserted into the description format, and an empty string is passed
        // as the second argument to ViewHelper.set.
        String text = getString(R.string.game_soon_custom_description_format, mGame.getMinAge());
        ViewHelper.set(mDesciptionText, text, "");
    }

    /**
     * Clicks are ignored until game data has loaded. The close button then finishes the whole
     * activity, not just this fragment.
     */
    @Override
    public void onClick(View v) {
        if (mGame == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.close_button:
                getActivity().finish();
                break;
        }
    }
}
