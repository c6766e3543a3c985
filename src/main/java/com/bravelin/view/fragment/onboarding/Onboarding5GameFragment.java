/*
 * Runs the onboarding step with one switch for win-game push notifications. getData copies the
 * switch state into the session settings, and setData copies the saved value back onto the switch
 * when the view is created. Every switch change sends the session to the activity, queues a
 * background job to post the settings and stores them in the app-wide Session.
 */
package com.bravelin.view.fragment.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PostSettingsJob;
import com.bravelin.session.Session;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.dialog.PreferencesNotificationsDialog;

public class Onboarding5GameFragment extends OnboardingBaseFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Data
     */
    private OnboardingActivity.Session mSession;
    /**
     * Read once when the view is created and used for the settings upload job.
     */
    private String                      mToken;

    /**
     * UI
     */
    private TextView                    mTitle;
    private PreferencesNotificationsDialog.CheckableItemWidget mWinGameWidget;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSession = getActivityData();
        mToken = Session.instance().getToken();

        View rootView = inflater.inflate(R.layout.fragment_onboarding_5_game, container, false);

        mTitle = rootView.findViewById(R.id.title);
        mWinGameWidget = new PreferencesNotificationsDialog.CheckableItemWidget(rootView, R.id.wingame,
                R.id.wingame_container, this);

        setData(mSession);

        return rootView;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Notifications
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setActivityData(4) runs first, before the settings are queued and stored.
        setActivityData(4);
        // Posting runs as a background job, so the switch responds without waiting for the
        // network. The same settings object is then stored locally.
        JobManagerProvider.getInstance().provide().addJobInBackground(new PostSettingsJob(mSession.settings, mToken,
                4, true));
        Session.instance().setSettings(mSession.settings);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected OnboardingActivity.Session getData() {
        // The live switch state is written into the session settings on every read, so callers
        // always get the current value.
        mSession.settings.push_notifications.win_games = mWinGameWidget.isChecked();
        return mSession;
    }

    @Override
    public void setData(OnboardingActivity.Session session) {
        // A session without notification settings leaves the switch in its layout default.
        if (session == null || session.settings == null || session.settings.push_notifications == null) {
            return;
        }

        mWinGameWidget.setChecked(session.settings.push_notifications.win_games);
    }
}
