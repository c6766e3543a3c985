/*
 * Shows a fixed notice whose description embeds the contact email, with that email highlighted,
 * plus a close button that finishes the host activity. Nothing is fetched from the server, and the
 * intent given to instance is not read.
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

public class WinGamePromoWonAlreadyFragment extends BaseFragment implements View.OnClickListener {

    private TextView mDescriptionText;
    private View mCloseButton;

    /**
     * Ignores the intent and returns a new fragment with no arguments.
     */
    public static WinGamePromoWonAlreadyFragment instance(Intent intent) {
        return new WinGamePromoWonAlreadyFragment();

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
        final View rootView = inflater.inflate(R.layout.fragment_win_game_promo_won_already, container, false);

        mDescriptionText = rootView.findViewById(R.id.description);
        final String contactEmail = getString(R.string.contact_email);
        // Uses the same format string as the invited-already screen, so both screens show the same
        // text.
        mDescriptionText.setText(getString(R.string.game_promo_already_won_description_error_format, contactEmail));
        ViewHelper.highlightEmail(mDescriptionText, contactEmail, R.color.text_light);

        mCloseButton = rootView.findViewById(R.id.close_button);
        ViewHelper.setClickListener(mCloseButton, this);

        // The typeface is applied to the whole inflated tree after the text has been set.
        FontHelper.setTypeface(rootView);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_button:
                // Only the close button is handled, and it finishes the host activity.
                getActivity().finish();
                break;
        }
    }

}
