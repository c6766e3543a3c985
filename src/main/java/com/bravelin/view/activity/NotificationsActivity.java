/*
 * Hosts the notifications list in a NotificationsFragment and marks the notifications tab in the
 * main toolbar. Opening it goes through a login check first, and the unread count is set to zero
 * both on opening and each time the screen is restarted. Back presses go to the fragment first.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.notification.NotificationsManager;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.NotificationsFragment;
import com.bravelin.view.widget.toolbar.MainToolbarWidget;

public class NotificationsActivity extends BaseActivity {

    private NotificationsFragment mFragment;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, NotificationsActivity.class);
    }

    public static void startActivity(final Activity activity) {
        if (activity == null) return;
        // The screen opens only after login succeeds; the count is cleared before starting it, and
        // the transition animation is turned off.
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                NotificationsManager.instance().setTotalCount(0);
                activity.startActivity(getStartIntent(activity));
                TransitionsHelper.setNone(activity);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setNotificationsActive();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fresh start adds a new fragment; after recreation the one the FragmentManager restored
        // is reused.
        if (savedInstanceState == null) {
            mFragment = NotificationsFragment.instance();
            fragmentManager.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            mFragment = (NotificationsFragment) fragmentManager.findFragmentById(R.id.form);
        }
    }

    private void setNotificationsActive() {
        MainToolbarWidget mainToolbar = getMainToolbar();
        // The toolbar may be missing from the layout, so the highlight is set only when it exists.
        if (mainToolbar != null) {
            mainToolbar.setNotificationsActive(false);
        }
    }

    // reset the notifications count when returning to this screen
    @Override
    protected void onRestart() {
        NotificationsManager.instance().setTotalCount(0);
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // The fragment can consume Back, for example to close its own state, before the activity
        // finishes.
        if (mFragment != null && mFragment.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public String getStatEventName() {
        return "Notifications";
    }

    @Override
    public String getChangesScreen() {
        // Screen key returned by getChangesScreen.
        return "notifications";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

}
