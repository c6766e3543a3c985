/*
 * Onboarding step where the user turns meet-up on or off and chooses which gender to meet, keeping
 * the choice in the shared onboarding session settings. onCreateView reads the activity's session,
 * the token and the logged-in user, wires the checkable widget and the segmented gender control to
 * this fragment, and then calls setData to fill the controls. Each user change calls save, which
 * passes 5 to setActivityData, queues a background job that posts the settings, and stores them in
 * the global Session. While resumed, the fragment also listens for session events and forces
 * meet-up on when the session reason is 3.
 */
package com.bravelin.view.fragment.onboarding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.bravelin.R;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PostSettingsMeetupPreferencesJob;
import com.bravelin.session.Session;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.dialog.PreferencesNotificationsDialog;
import com.squareup.otto.Subscribe;

public class Onboarding6MeetFragment extends OnboardingBaseFragment implements CompoundButton.OnCheckedChangeListener, SegmentedButtonGroup.OnPositionChangedListener {
    /**
     * Segment positions in the gender control; setGender and getGender map them to and from
     * "male", "female" and "both".
     */
    private static final int GenderMale = 0;
    private static final int GenderFemale = 1;
    private static final int GenderBoth = 2;

    private ImageView mImage;
    private OnboardingActivity.Session mSession;
    private String mToken;
    private LoginResponse mUser;
    private PreferencesNotificationsDialog.CheckableItemWidget mMeetUpWidget;
    private View mGenderContainer;
    private SegmentedButtonGroup mGender;
    /**
     * Raised by setData around a programmatic setChecked so that restoring stored state neither
     * redraws through onCheckedChanged nor triggers save.
     */
    private boolean mSuppressOnCheckedChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSession = getActivityData();
        mToken = Session.instance().getToken();
        mUser = Session.instance().get();

        View v = inflater.inflate(R.layout.fragment_onboarding_6_meet, container, false);

        mImage = v.findViewById(R.id.image);
        // Picks one of two drawables by the user's isMale(), so the image differs for male and
        // female users.
        mImage.setImageResource(mUser.isMale() ? R.drawable.ic_onboarding_meetup_woman_330x120dp : R.drawable.ic_onboarding_meetup_man_330x120dp);

        mMeetUpWidget = new PreferencesNotificationsDialog.CheckableItemWidget(v, R.id.meetup, R.id.meetup_container, this);
        mGenderContainer = v.findViewById(R.id.gender_container);
        mGender = v.findViewById(R.id.gender);
        mGender.setOnPositionChangedListener(this);

        setData(mSession);
        return v;
    }

    private void updateCheckedUI(boolean checked) {
        // When meet-up is off, the gender area is drawn at 40% opacity and stops taking input, but
        // its position is kept.
        mGenderContainer.setAlpha(checked ? 1.0f : 0.4f);
        mGender.setEnabled(checked);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mSuppressOnCheckedChange)
            return;
        updateCheckedUI(isChecked);
        save();
    }

    @Override
    public void onPositionChanged(int position) {
        save();
    }

    public void setGender(String gender) {
        // Any unmatched value, null included, falls back to Both, so "any" ends up at position 2.
        int position = GenderBoth;
        if (TextUtils.equals(gender, "male"))
            position = GenderMale;
        else if (TextUtils.equals(gender, "female"))
            position = GenderFemale;
        else if (TextUtils.equals(gender, "both"))
            position = GenderBoth;
        // Before onCreateView has run, the control does not exist yet and the value is dropped.
        if (mGender != null)
            mGender.setPosition(position, false);
    }

    public String getGender() {
        // Without a view, "both" is returned, matching the fallback in setGender.
        int position = mGender == null ? GenderBoth : mGender.getPosition();
        switch (position) {
            case GenderMale:
                return "male";
            case GenderFemale:
                return "female";
            case GenderBoth:
            default:
                return "both";
        }
    }

    public void save() {
        // The remote job and the in-memory Session both receive the same mSession.settings object.
        setActivityData(5);
        // Update remotely as well
        JobManagerProvider.getInstance().provide()
                .addJobInBackground(new PostSettingsMeetupPreferencesJob(mSession.settings, mToken));
        // Update in memory as well
        Session.instance().setSettings(mSession.settings);
    }

    // Data API

    @Override
    protected OnboardingActivity.Session getData() {
        // Copies the current control state into the shared session settings in place, so other
        // holders of mSession see it.
        mSession.settings.meet_up_preferences.is_enabled = mMeetUpWidget.isChecked();
        mSession.settings.meet_up_preferences.gender_preference = getGender();
        return mSession;
    }

    @Override
    public void setData(OnboardingActivity.Session session) {
        if (session == null)
            return;
        // Clears the flag right after setChecked, so only this programmatic change is ignored.
        mSuppressOnCheckedChange = true;
        mMeetUpWidget.setChecked(session.settings.meet_up_preferences.is_enabled);
        mSuppressOnCheckedChange = false;
        setGender(mSession.settings.meet_up_preferences.gender_preference);
        // Called directly because the suppressed listener skipped the redraw.
        updateCheckedUI(mMeetUpWidget.isChecked());
        // Finally, enable meet-up if that is the onboarding reason
        enableMeetUpIfReasonIsMeet(session);
    }

    private void enableMeetUpIfReasonIsMeet(OnboardingActivity.Session session) {
        if (session == null)
            return;
        // For reason 3, meet-up is enabled and the preference becomes the opposite of the user's
        // gender: for a male user it is "female", which is position 1.
        if (session.reason == 3) {
            session.settings.meet_up_preferences.is_enabled = true;
            session.settings.meet_up_preferences.gender_preference = mUser.isMale() ? "female" : "male";
            // NOTE: Following updates are required to have the UI reflect the data
            setGender(session.settings.meet_up_preferences.gender_preference);
            updateCheckedUI(mMeetUpWidget.isChecked());
            mMeetUpWidget.setChecked(session.settings.meet_up_preferences.is_enabled);
        }
    }

    // Events

    @Override
    public void onResume() {
        super.onResume();
        // Registers only while resumed and unregisters in onPause, so session events reach this
        // fragment only while it is in the foreground.
        OnboardingActivity.Manager.instance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OnboardingActivity.Manager.instance().unregister(this);
    }

    @Subscribe
    public void onDataChanged(OnboardingActivity.SessionEvent e) {
        if (e == null)
            return;
        // Events from any source other than 0 are ignored.
        if (e.source != 0)
            return;
        enableMeetUpIfReasonIsMeet(e.session);
    }
}
