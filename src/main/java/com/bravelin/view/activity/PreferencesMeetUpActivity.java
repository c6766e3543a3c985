/*
 * Opens a screen holding a meet-up preferences form after the user is authorized. The form
 * fragment is created from the start intent's extras, placed below the toolbar, and restored
 * rather than added again after recreation.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PreferencesMeetUpFragment;

public class PreferencesMeetUpActivity extends BaseActivity {

    private PreferencesMeetUpFragment mFragment;

    /**
     * Opens the screen only after LoginActivity.authorize reports success.
     */
    public static void startActivity(@Nullable final Activity activity) {
        if (activity == null) return;

        // request authorization first
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) return;

                Intent intent = new Intent(activity, PreferencesMeetUpActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle args = intent == null ? null : intent.getExtras();

        setContentView(R.layout.activity_preferences_meet_up);

        setTitle(R.string.title_activity_preferences_meet_up);

        // offset form below the toolbar
        ViewHelper.setMarginTop(findViewById(R.id.form), Tools.getToolbarHeight(this));
        FragmentManager manager = getSupportFragmentManager();
        // The fragment is added only on first creation; after recreation the fragment manager has
        // restored it, so it is looked up by container id instead of being added a second time.
        if (savedInstanceState == null) {
            manager.beginTransaction().replace(R.id.form, mFragment = PreferencesMeetUpFragment.instance(args)).commit();
        } else {
            mFragment = (PreferencesMeetUpFragment) manager.findFragmentById(R.id.form);
        }

        // set drawer top margin
        setDrawerTop();
    }

    @Override
    public String getStatEventName() {
        return "Meetup Preferences";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        // Statistics for this screen are sent when it pauses.
        return true;
    }

    @Override
    public String getChangesScreen() {
        return "preferences meetup";
    }
}
