/*
 * Opens the claim-prize screen for a promo code, after session and onboarding checks.
 * startActivity stores the code when no session exists, sends a signed-in user who has not
 * finished onboarding to onboarding and stops there, and otherwise authorizes and then opens this
 * screen with the code. onCreate builds the dark layout, the blurred background and the promo
 * fragment. The overrides below switch between the form and status panes and show API errors as
 * long toasts.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tracking.ReferrerReceiver;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.wingame.WinGamePromoFragment;

public class WinGamePromoActivity extends BaseActivity {

    private Fragment mFragment;

    private ImageView mBackgroundView;
    private TextView mStatusMessageView;
    private View mFormView;
    private View mStatusView;

    //
    // Public methods
    //

    public static Intent getStartIntent(final Context context, final String code) {
        // The code goes in the DATA extra, and onCreate hands this whole intent to the fragment
        // factory.
        final Intent intent = new Intent(context, WinGamePromoActivity.class);

        intent.putExtra("com.bravelin.extra.DATA", code);

        return intent;
    }

    public static void startActivity(final Activity activity, final String code) {
        // There are three routes. With no session, the code is stored and control still falls
        // through to authorize. With a session but onboarding not finished, the code is stored and
        // the method returns. With a session and onboarding done, it goes straight to authorize.
        if (!Session.instance().exists()) {
            ReferrerReceiver.storeWinGameCodeFromDeeplink(activity, code);
        } else if (Session.instance().exists() && !OnboardingActivity.getCompleted(activity)) {
            OnboardingActivity.startActivity(activity);

            ReferrerReceiver.storeWinGameCodeFromDeeplink(activity, code);
            return;
        }
        // This screen is started only inside the success callback, not directly here.
        LoginActivity.authorize(activity, new SuccessHandler() {

            @Override
            public void onSuccess() {
                if (activity == null) {
                    return;
                }

                activity.startActivity(WinGamePromoActivity.getStartIntent(activity, code));
            }
        });
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_win_game_dark);

        setLeftIconColor(ContextCompat.getColor(this, R.color.text_black));
        setTitle(R.string.claim_prize);

        toggleBottomToolbar(false);

        mBackgroundView = findViewById(R.id.bg_image);

        // Loading waits for a global layout pass, by which point the view has been measured.
        mBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewHelper.setPicassoFullScreen(mBackgroundView, R.drawable.bg_blured);
            }
        });

        // These are looked up before the fragment step, so they are set even if onCreate finishes
        // early below.
        mFormView = findViewById(R.id.form);
        mStatusView = findViewById(R.id.status);
        mStatusMessageView = findViewById(R.id.status_message);

        final FragmentManager manager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = WinGamePromoFragment.instance(getIntent());

            if (mFragment == null) {
                finish();
                return;
            }

            manager.beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        } else {
            mFragment = manager.findFragmentById(R.id.fragment_container);
        }
    }

    //
    // Public methods
    //

    @Override
    public void showProgress(final boolean show) {
        // Passes opposite flags to the status and form panes, so one replaces the other.
        ViewHelper.toggle(mStatusView, show);
        ViewHelper.toggle(mFormView, !show);
    }

    @Override
    public void showAPIError(final String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAPIError(final int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showUnknownAPIError() {
        // Falls back to the generic unknown-error string through the resource-id overload.
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void setProgressText(final int messageId) {
        // Expects a string resource id; mStatusMessageView is assigned in onCreate, so calls must
        // come after it.
        mStatusMessageView.setText(messageId);
    }
}
