/*
 * Hosts the manage-logins list in a single fragment container and forwards back presses and
 * activity results to that fragment. Callers go through startActivity, which opens the screen only
 * after LoginActivity.authorize reports success, and with no transition animation. On first
 * creation onCreate adds a new LoginsFragment; after recreation it looks up the fragment the
 * fragment manager restored, so mFragment refers to the fragment actually on screen.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.user.LoginsFragment;

/**
 * Activity showing Manage logins screen. Hosting LoginsFragment inside.
 */

public class LoginsActivity extends BaseActivity {

    /**
     * Set in onCreate to the new or the restored fragment; findFragmentById can return null, which
     * is why every use checks for null.
     */
    private LoginsFragment mFragment;

    public static Intent getStartIntent(Context context, boolean withAnimation) {
        return new Intent(context, LoginsActivity.class);
    }

    public static void startActivity(final Activity activity) {
        if (activity == null) {
            return;
        }
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                activity.startActivity(getStartIntent(activity, false));
                TransitionsHelper.setNone(activity);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logins);
        FragmentManager manager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            manager.beginTransaction()
                    .replace(R.id.form, mFragment = LoginsFragment.instance())
                    .commit();
        } else {
            mFragment = (LoginsFragment) manager.findFragmentById(R.id.form);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first: when its onBackPressed returns true the press is
        // consumed and the activity stays open.
        if (mFragment != null && mFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mFragment != null) {
            // Forwards the result before the base class handles it, so the hosted fragment can
            // react to results delivered to this activity.
            mFragment.onActivityResultFragment(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getStatEventName() {
        return "Manage logins";
    }

    @Override
    public String getChangesScreen() {
        return "me logins";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }
}
