/*
 * Shows a no-connection screen with a blurred full-screen background, whose only action, the close
 * button, finishes the host activity.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;

public class WinGameNoConnectionFragment extends BaseWinGameFragment implements View.OnClickListener {
    public static BaseWinGameFragment instance(Intent intentArguments) {
        return BaseWinGameFragment.instance(intentArguments, new WinGameNoConnectionFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_win_game_noconnection, container, false);
        // Only the close button is wired, so onClick filters on its id.
        ViewHelper.setClickListener(rootView.findViewById(R.id.close_button), this);
        ViewHelper.setPicassoFullScreen((ImageView) rootView.findViewById(R.id.bg_image), R.drawable.bg_blured);
        return rootView;
    }

    @Override
    protected void setGameData() {
        if (mGame == null) {
            return;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.close_button) {
            return;
        }
        // Requires the fragment to be attached, since getActivity() is used directly.
        getActivity().finish();
    }
}
