/*
 * Shows a layout-defined screen with one close button that finishes the host activity; nothing is
 * fetched and no text is filled in.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.fragment.BaseFragment;

public class WinGamePromoOwnFragment extends BaseFragment implements View.OnClickListener {

    private View mCloseButton;
    private TextView mDescriptionText;

    /**
     * The intent is ignored, so every instance is identical.
     */
    public static WinGamePromoOwnFragment instance(Intent intent) {
        return new WinGamePromoOwnFragment();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (activity == null) {
            return new View(container.getContext());
        }

        // Closes the host activity when no APIActivity is available, matching the other promo
        // screens.
        if (getAPIActivity() == null) {
            activity.finish();
            return new View(container.getContext());
        }

        // Inflate the layout
        final View rootView = inflater.inflate(R.layout.fragment_win_game_promo_own, container, false);

        mCloseButton = rootView.findViewById(R.id.close_button);
        ViewHelper.setClickListener(mCloseButton, this);

        FontHelper.setTypeface(rootView);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_button:
                // Closing finishes the host activity instead of opening the main screen.
                getActivity().finish();
                break;
        }
    }

}
