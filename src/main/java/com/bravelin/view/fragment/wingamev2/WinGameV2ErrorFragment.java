/*
 * Inflates the error screen of the win-game flow and leaves session and event handling to the base
 * fragment. setEventData, setGameData and onClick are empty, so only the colors step changes the
 * view once it is built.
 */
package com.bravelin.view.fragment.wingamev2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.bravelin.R;
import com.bravelin.api.data.win.v2.WinGameV2Colors;

public class WinGameV2ErrorFragment extends BaseWinGameV2Fragment implements View.OnClickListener {

    public static BaseWinGameV2Fragment instance(Intent intent) {
        return BaseWinGameV2Fragment.instance(intent, new WinGameV2ErrorFragment());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        setCheckSession(true);
        setNeedsEvent(true);

        final View root = inflater.inflate(R.layout.fragment_win_game_v2_error, container, false);

        super.onCreateViewHelper(root);

        return root;
    }

    @Override
    protected void setEventData() {}

    @Override
    protected void setGameData() {}

    @Override
    protected void setColors(WinGameV2Colors colors) {
        super.setColors(colors);
        // Null or default colors leave the background from the layout, so only a custom scheme
        // repaints mRoot.
        if (colors == null || colors.isDefault()) {
            return;
        }
        colors.setBackground(mRoot);
    }

    @Override
    public void onClick(View v) {
    }
}
