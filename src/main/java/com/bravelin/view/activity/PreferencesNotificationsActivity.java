/*
 * Opens the notification settings screen once the user is authorized, clearing the notification
 * counter and skipping the transition animation. The settings fragment is added on first creation
 * and looked up after recreation, and the back key is offered to it before the activity closes.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.notification.NotificationsManager;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PreferencesNotificationsFragment;
import com.bravelin.view.widget.toolbar.MainToolbarWidget;

public class PreferencesNotificationsActivity extends BaseActivity {

    private PreferencesNotificationsFragment mFragment;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, PreferencesNotificationsActivity.class);
    }

    public static void startActivity(@Nullable final Activity activity) {
        if (activity == null) return;

        // request authorization first
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // The counter is cleared before the screen opens; TransitionsHelper.setNone is
                // called after startActivity so the switch runs without the usual animation.
                NotificationsManager.instance().setTotalCount(0);

                activity.startActivity(getStartIntent(activity));
                TransitionsHelper.setNone(activity);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences_notifications);

        setNotificationsActive();

        FragmentManager manager = getSupportFragmentManager();
        // Adds the fragment only on first creation; after recreation the restored fragment is
        // found by its container id.
        if (savedInstanceState == null) {
            manager.beginTransaction().replace(R.id.form, mFragment = PreferencesNotificationsFragment.instance()).commit();
        } else {
            mFragment = (PreferencesNotificationsFragment) manager.findFragmentById(R.id.form);
        }
    }

    private void setNotificationsActive() {
        MainToolbarWidget toolbar = getMainToolbar();
        // The toolbar may be absent, in which case nothing is changed.
        if (toolbar != null) toolbar.setNotificationsActive(false);
    }

    @Override
    public void onBackPressed() {
        // The fragment can consume back by returning true; otherwise the activity handles it
        // normally.
        if (mFragment != null && mFragment.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public String getStatEventName() {
        return "Notifications Settings";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    @Override
    public String getChangesScreen() {
        return "preferences notifications";
    }
}
