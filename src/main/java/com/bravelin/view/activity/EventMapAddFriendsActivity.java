/*
 * Hosts a friends fragment from the onboarding flow over a full-screen blurred background, with
 * both toolbars hidden, and sets the status bar from the default theme on each resume.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.onboarding.Onboarding7FriendsFragment;

public class EventMapAddFriendsActivity extends BaseActivity {



    public static void startActivity(Activity context) {
        context.startActivity(new Intent(context, EventMapAddFriendsActivity.class));
    }


    private ImageView mBackgroundView;
    private Onboarding7FriendsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideTopToolbar();
        toggleBottomToolbar(false);

        setContentView(R.layout.activity_event_map_add_friends);

        mBackgroundView = findViewById(R.id.bg_image);
        // The background image is loaded from a global layout listener, which runs after the view
        // has been laid out. The listener stays registered, so it runs again on later layout
        // passes.
        mBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewHelper.setPicassoFullScreen(mBackgroundView, R.drawable.bg_blured);
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // A new fragment is added only on a fresh start. After recreation the fragment manager
        // restores it into the same container, and it is looked up there instead.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.form, mFragment = new Onboarding7FriendsFragment())
                    .commit();
        } else {
            mFragment = (Onboarding7FriendsFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing null always uses the default theme for the current dark-mode setting.
        setUI(null);
    }

    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity,
                ViewHelper.isDarkMode(activity, false));
        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionsHelper.setNone(this);
    }
}
