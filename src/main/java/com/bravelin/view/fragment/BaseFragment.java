/*
 * Gives fragments a time-spent tracker for view statistics. startTimeSpent stamps the current time
 * in mEntered, getTimeSpent measures from that stamp, and sendStatEvent wraps the result in a
 * StatViewEvent and saves it through StatManager. Both opt-in flags are false here, so onResume
 * and onPause do nothing with stats unless a subclass overrides a flag.
 */
package com.bravelin.view.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.api.APIActivity;
import com.bravelin.stats.StatManager;
import com.bravelin.stats.StatProvider;
import com.bravelin.stats.StatViewEvent;
import com.bravelin.view.activity.BaseActivity;

import java.util.Calendar;

@SuppressWarnings("WeakerAccess")
public class BaseFragment extends Fragment implements StatProvider {

    /**
     * Start time in milliseconds, or 0 when no measurement is running; any value below 1 makes
     * getTimeSpent report -1.
     */
    private long mEntered;

    // region Errors

    public void onSuccess(int code) {
    }

    public void onFailure(int code) {
    }

    // endregion

    // region API

    public APIActivity getAPIActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof APIActivity)) {
            return null;
        } else {
            return (APIActivity) activity;
        }
    }

    // endregion

    // region Stat

    @Override
    public StatViewEvent getStatEvent() {
        long timeSpent = getTimeSpent();
        if (timeSpent < 0) {
            return null;
        } else {
            return new StatViewEvent(getStatEventName(), timeSpent);
        }
    }

    @Override
    public String getStatEventName() {
        // Every occurrence of "Fragment" is removed from the simple class name, so ChangeFragment
        // gives Change.
        return getClass().getSimpleName().replace("Fragment", "");
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return false;
    }

    @Override
    public boolean isSendingStatsOnChangingTab() {
        return false;
    }

    @Override
    public long getTimeSpent() {
        if (mEntered < 1) {
            return -1;
        }

        long timeSpent = Calendar.getInstance().getTimeInMillis() - mEntered;
        // A zero or negative difference, for example after the wall clock moves back, also yields
        // -1, and getStatEvent then returns null.
        return timeSpent > 0 ? timeSpent : -1;
    }

    @Override
    @SuppressWarnings("unused")
    public void sendStatEvent() {
        // getStatEvent returns null when no time was measured, and that null is passed to
        // StatManager unchanged.
        StatManager.getInstance().save(getStatEvent());
    }

    @Override
    public void startTimeSpent() {
        mEntered = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void stopTimeSpent() {
        mEntered = 0;
    }

    // endregion

    // region Life Cycle

    @Override
    public void onResume() {

        if (isSendingStatsOnPause() || isSendingStatsOnChangingTab()) {
            startTimeSpent();
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        // The event is saved before super.onPause and the timer is reset after it. With only
        // tab-change sending, the timer keeps running across pauses until onResume stamps it
        // again.
        if (isSendingStatsOnPause()) {
            sendStatEvent();
        }

        super.onPause();

        if (isSendingStatsOnPause()) {
            stopTimeSpent();
        }
    }

    // endregion

    // region Helper methods

    @SuppressWarnings("unused")
    public void updateDrawer() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.updateDrawerLoggedIn();
        }
    }

    public Fragment getFragment() {
        return this;
    }

    // endregion

}
