/*
 * Shows a confirmation screen after a complaint about an exclusive-code game, with only the
 * exclusive header filled from the game data. It is built through a static instance method that
 * copies the game id, game and data string from the launching intent into the fragment arguments,
 * as the sibling exclusive-code fragments do. Its click handler only checks that the game and the
 * activity exist.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;

public class WinGameExclusiveCodeComplaintSentFragment extends BaseWinGameFragment implements View.OnClickListener {

    private HeaderWidgetExclusive mHeaderWidgetExclusive;

    /**
     * Returns null when the intent carries no extras; otherwise the id defaults to 0 and the data
     * string defaults to "".
     */
    public static BaseWinGameFragment instance(Intent intent) {
        BaseWinGameFragment fragment = new WinGameExclusiveCodeComplaintSentFragment();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        Bundle args = new Bundle();
        args.putInt("com.bravelin.extra.ID", bundle.getInt("com.bravelin.extra.ID", 0));
        args.putSerializable("com.bravelin.extra.GAME", bundle.getSerializable("com.bravelin.extra.GAME"));
        args.putString("com.bravelin.extra.DATA", bundle.getString("com.bravelin.extra.DATA", ""));

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_win_game_exclusive_code_complaint_sent, container, false);

        mHeaderWidgetExclusive = new HeaderWidgetExclusive(view, false);

        FontHelper.setTypeface(view);

        if (!super.onCreateViewHelper(view)) {
            return view;
        }


        return view;
    }

    /**
     * Called with the game held by the base class; a null game leaves the header untouched.
     */
    @Override
    protected void setGameData() {
        if (mGame == null) {
            return;
        }
        mHeaderWidgetExclusive.setGameData(mGame);
    }

    @Override
    public void onClick(View view) {

        if (mGame == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (view.getId()) {
        }
    }
}
