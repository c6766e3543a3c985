/*
 * Edits the meet-up preference, which is an on/off switch plus a choice of both, male or female.
 * The settings start from the Session copy, with defaults filled in for anything missing. Each
 * resume shows the spinner and runs an API check on a background thread. The response then
 * replaces the settings and is applied to the views on the UI thread. Every user change reads the
 * views back into the settings and replaces any queued meet-up post job with a new one. It also
 * stores the settings in Session and posts them on the bus. The chosen gender is not kept in a
 * field: it is read back from the option text colors.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PostMeetupPreferencesJob;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.user.LoginActivity;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

import timber.log.Timber;

public class PreferencesMeetUpFragment extends BaseFragment implements APIActivity,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Settings object shared by the UI, the save path and the API response, which replaces it
     * whole. init and the response handler keep meet_up_preferences non-null.
     */
    private SettingsContract mSettings = null;

    private SwitchCompat mMeetUpSwitch;
    private View mMeetUp;

    private View mGender;
    private TextView mGenderBoth, mGenderMale, mGenderFemale;

    private SwipeRefreshLayout mSwipe;

    /**
     * The only record of which gender option is selected. isSelected compares a TextView's text
     * color against selectedColor.
     */
    private int selectedColor, unselectedColor;

    private String mToken;

    /**
     * The bundle is ignored, and the fragment is created without arguments.
     */
    public static PreferencesMeetUpFragment instance(final Bundle bundle) {
        return new PreferencesMeetUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the views exist, so setUI below has settings to apply.
        init();

        selectedColor = ContextCompat.getColor(getContext(), R.color.text_light);
        unselectedColor = ContextCompat.getColor(getContext(), R.color.gray_22);

        View view = inflater.inflate(R.layout.fragment_preferences_meet_up, null);
        mSwipe = view.findViewById(R.id.swipe_refresh);
        mSwipe.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.appic), Color.BLACK);
        mSwipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getContext(), R.color.appic_toolbar_bg));
        mSwipe.setOnRefreshListener(this);

        mMeetUp = view.findViewById(R.id.perf_meet_up_meet_up);
        mMeetUpSwitch = view.findViewById(R.id.perf_meetup_meetup_check);
        mGender = view.findViewById(R.id.gender_container);
        mGenderBoth = view.findViewById(R.id.gender_both);
        mGenderMale = view.findViewById(R.id.gender_male);
        mGenderFemale = view.findViewById(R.id.gender_female);

        // The whole meet-up row acts as the switch's click target, and each gender option is
        // clickable.
        ViewHelper.setClickListener(this, mMeetUp, mGenderBoth, mGenderMale, mGenderFemale);

        FontHelper.setTypeface(view);
        FontHelper.setTypefaceMedium(mGenderBoth);
        FontHelper.setTypefaceMedium(mGenderMale);
        FontHelper.setTypefaceMedium(mGenderFemale);

        // Applying the gender here goes through onClick, which also calls
        // attemptSaveMeetUpPreferences.
        setUI();

        return view;
    }

    /**
     * Reads the token and settings from Session. It creates empty settings and meet-up preferences
     * when absent, so later reads need no null checks.
     */
    private void init() {
        mToken = Session.instance().getToken();

        mSettings = Session.instance().getSettings();
        if (mSettings == null) {
            mSettings = new SettingsContract();
        }

        if (mSettings.meet_up_preferences == null) {
            mSettings.meet_up_preferences = new SettingsContract.Meetup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner shows until returnRes or onFailure stops it.
        showProgress(true);
        // The Session copy is read again in case another screen changed it while this one was
        // paused.
        init();
        new Thread(null, load).start();
    }

    // The selected gender option is recognised by its text color
    private boolean isSelected(TextView tv) {
        return tv.getCurrentTextColor() == selectedColor;
    }

    private void attemptSaveMeetUpPreferences() {
        // Saving is skipped when getAPIActivity() returns null.
        if (getAPIActivity() == null) return;

        if (mSettings == null || mSettings.meet_up_preferences == null) return;

        // Stops the spinner, which also ends a pull-to-refresh gesture.
        showProgress(false);

        // Copies the switch state and the highlighted gender into mSettings before they are queued
        // and stored.
        getUI();

        // All pending jobs with the PostMeetupPreferencesJob tag are cancelled first, and the new
        // job is added only in the cancel callback. After rapid taps, only the latest preferences
        // are left queued.
        JobManagerProvider.getInstance().provide().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
            @Override
            public void onCancelled(CancelResult cancelResult) {
                JobManagerProvider.getInstance().provide().addJobInBackground(new PostMeetupPreferencesJob(mSettings.meet_up_preferences, mToken, false));
            }
        }, TagConstraint.ALL, "com.bravelin.job.PostMeetupPreferencesJob");

        // Session and bus listeners are updated at once, without waiting for the job to run.
        Session.instance().setSettings(mSettings);
        BusProvider.instance().post(mSettings);
    }

    /**
     * Checks the options in the order both, male, female. If none has the selected color, it falls
     * back to "both".
     */
    public String getGenderFromUI() {
        if (isSelected(mGenderBoth)) {
            return "both";
        } else if (isSelected(mGenderMale)) {
            return "male";
        } else if (isSelected(mGenderFemale)) {
            return "female";
        }
        return "both";
    }

    protected void getUI() {
        if (mSettings == null || mSettings.meet_up_preferences == null) return;

        mSettings.meet_up_preferences.is_enabled = mMeetUpSwitch.isChecked();
        mSettings.meet_up_preferences.gender_preference = getGenderFromUI();
    }

    protected void setUI() {
        // Does nothing when the fragment is not attached or the settings are missing.
        if (getActivity() == null) return;
        if (mSettings == null || mSettings.meet_up_preferences == null) return;

        mMeetUpSwitch.setChecked(mSettings.meet_up_preferences.is_enabled);

        // The gender options are shown only while meet-up is enabled.
        ViewHelper.setVisible(mGender, mSettings.meet_up_preferences.is_enabled);

        setGenderUI(mSettings.meet_up_preferences.gender_preference);
    }

    /**
     * Any value that isPreferenceGender does not match as male or female, null included, selects
     * "both". Selection goes through onClick so the colors and backgrounds come from one place,
     * and that click also saves.
     */
    private void setGenderUI(final String gender) {
        if (SettingsContract.Meetup.isGenderPreference(gender, "male")) {
            onClick(mGenderMale);
        } else if (SettingsContract.Meetup.isGenderPreference(gender, "female")) {
            onClick(mGenderFemale);
        } else {
            onClick(mGenderBoth);
        }
    }

    /**
     * Started on a new thread from onResume. It asks APIClient to check the token, with
     * API_LOAD_SETTINGS receiving the result.
     */
    private Runnable load = new Runnable() {
        @Override
        public void run() {
            Timber.i("load");
            APIClient.check(getActivity(), mToken, API_LOAD_SETTINGS);
        }
    };
    protected APIClientResponseHandler API_LOAD_SETTINGS = new APIClientResponseHandler(new TextCachedHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Activity activity = getActivity();
            if (activity == null) return;

            LoginResponse response;
            try {
                // A body that is not valid JSON shows the generic error and closes the activity.
                response = LoginResponse.fromJson(responseString, LoginResponse.class);
            } catch (JsonSyntaxException e) {
                setThrowable(e);
                showUnknownAPIError();
                activity.finish();
                return;
            }

            // Errors reported by the server are shown next to the generic message, and the
            // activity is closed.
            if (response.hasErrors()) {
                showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                activity.finish();
                return;
            }

            if (response != null && response.settings != null) {
                // Server settings replace the local ones, and the nickname is copied from the top
                // level of the response into them.
                mSettings = response.settings;
                mSettings.nick_name = response.nick_name;
            }

            if (mSettings == null) {
                mSettings = new SettingsContract();
            }

            // push_notifications and meet_up_preferences are made non-null before the settings
            // reach the UI.
            if (mSettings.push_notifications == null) {
                mSettings.push_notifications = new SettingsContract.PushNotifications();
            }
            if (mSettings.meet_up_preferences == null) {
                mSettings.meet_up_preferences = new SettingsContract.Meetup();
            }

            // setUI touches views, so it is posted to the main thread through the activity.
            activity.runOnUiThread(returnRes);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Activity activity = getActivity();
            if (activity == null) return;

            // On failure the spinner stops and the activity closes. LoginActivity.handleAPIErrors
            // gets the status code first, and the generic toast shows only when it returns false.
            showProgress(false);

            if (!LoginActivity.handleAPIErrors(activity, statusCode, false)) {
                showUnknownAPIError();
            }
            activity.finish();
        }
    });

    /**
     * Applies the loaded settings to the views, which goes through setGenderUI and so also saves,
     * and then stops the spinner.
     */
    private Runnable returnRes = () -> {
        setUI();
        showProgress(false);
    };

    @Override
    public void setProgressText(int stringResId) {

    }

    @Override
    public void showProgress(boolean show) {
        // The swipe-refresh indicator serves as this screen's spinner.
        mSwipe.setRefreshing(show);
    }

    @Override
    public void showAPIError(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int msgRes) {
        Toast.makeText(getActivity(), msgRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int txt1, int txt2) {
        showAPIError(getString(txt1), getString(txt2));
    }

    @Override
    public void showAPIError(String txt1, String txt2) {
        // Example: "Error" and "try later" become "Error try later".
        showAPIError(Tools.join(" ", txt1, txt2));
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    /**
     * Pulling to refresh saves the current choices. It does not reload them from the server.
     */
    @Override
    public void onRefresh() {
        attemptSaveMeetUpPreferences();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.perf_meet_up_meet_up:
                // Tapping the row flips the switch, shows or hides the gender options to match,
                // and saves.
                mMeetUpSwitch.setChecked(!mMeetUpSwitch.isChecked());
                ViewHelper.setVisible(mGender, mMeetUpSwitch.isChecked());
                attemptSaveMeetUpPreferences();
                break;
            case R.id.gender_both:
                // Each gender case gives the tapped option the selected color and a filled
                // background, and gives the other two the unselected color and an outline. For
                // example, tapping male fills its top-right shape and outlines both and female.
                mGenderMale.setTextColor(unselectedColor);
                mGenderMale.setBackgroundResource(R.drawable.bg_appic_22dp_top_right_outline);
                mGenderFemale.setTextColor(unselectedColor);
                mGenderFemale.setBackgroundResource(R.drawable.bg_appic_22dp_bottom_left_outline);
                mGenderBoth.setTextColor(selectedColor);
                mGenderBoth.setBackgroundResource(R.drawable.bg_appic_22dp);
                attemptSaveMeetUpPreferences();
                break;
            case R.id.gender_male:
                mGenderMale.setTextColor(selectedColor);
                mGenderMale.setBackgroundResource(R.drawable.bg_appic_22dp_top_right);
                mGenderFemale.setTextColor(unselectedColor);
                mGenderFemale.setBackgroundResource(R.drawable.bg_appic_22dp_bottom_left_outline);
                mGenderBoth.setTextColor(unselectedColor);
                mGenderBoth.setBackgroundResource(R.drawable.bg_appic_22dp_outline);
                attemptSaveMeetUpPreferences();
                break;
            case R.id.gender_female:
                mGenderMale.setTextColor(unselectedColor);
                mGenderMale.setBackgroundResource(R.drawable.bg_appic_22dp_top_right_outline);
                mGenderFemale.setTextColor(selectedColor);
                mGenderFemale.setBackgroundResource(R.drawable.bg_appic_22dp_bottom_left);
                mGenderBoth.setTextColor(unselectedColor);
                mGenderBoth.setBackgroundResource(R.drawable.bg_appic_22dp_outline);
                attemptSaveMeetUpPreferences();
                break;
        }
    }
}
