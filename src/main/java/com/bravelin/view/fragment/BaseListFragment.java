/*
 * A ListFragment base that shows API errors as short toasts, adds an empty-view helper and tracks
 * time spent for view statistics as BaseFragment does, with both opt-in flags false by default.
 * Unlike BaseFragment, onPause always stops the timer. The progress methods do nothing. The
 * fragment implements APIActivity itself, while getAPIActivity still looks up the hosting
 * activity.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.stats.StatManager;
import com.bravelin.stats.StatProvider;
import com.bravelin.stats.StatViewEvent;
import com.bravelin.tools.Tools;

import java.util.Calendar;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class BaseListFragment extends ListFragment implements APIActivity, StatProvider {

    private long mEntered;

    public BaseListFragment() {
        mEntered = 0;
    }

    /**
     * Returns the inflated empty view, or null in three cases: the fragment is detached, the list
     * view is not created yet (getListView throws and the exception is logged), or resId is -1.
     * With -1 the list's empty view is cleared. Each call with a layout adds one more view to the
     * list's parent, and the cast requires that parent to be a ViewGroup.
     */
    protected View setEmptyView(int resId) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        ListView listView = null;

        try {
            listView = getListView();
        } catch (IllegalStateException e) {
            Timber.e(e, "Getting list view");
        }

        if (listView == null) {
            return null;
        }

        View view = null;
        // The layout is inflated against the list's parent and added to it there
        // immediately.
        if (resId != -1) {
            ViewGroup parent = (ViewGroup) listView.getParent();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resId, parent, false);
            parent.addView(view);
        }

        listView.setEmptyView(view);
        return view;
    }

    // region Progress Action

    @Override
    public void showProgress(boolean show) {
    }

    @Override
    public void setProgressText(int resId) {
    }

    // endregion

    // region Errors

    @Override
    public void showAPIError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resId, int message) {
        // getString needs the fragment to be attached. Both resolved strings are then joined with
        // a single space into one toast.
        showAPIError(getString(resId), getString(message));
    }

    @Override
    public void showAPIError(String message, String detail) {
        showAPIError(Tools.join(" ", new String[]{message, detail}));
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    // endregion

    // region API

    public APIActivity getAPIActivity() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment is detached or when its host does not implement
        // APIActivity.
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
        // A value of mEntered below 1 means the timer is stopped and gives -1; a non-positive
        // difference gives -1 too, and getStatEvent then returns null.
        if (mEntered < 1) {
            return -1;
        }

        long timeSpent = Calendar.getInstance().getTimeInMillis() - mEntered;
        return timeSpent > 0 ? timeSpent : -1;
    }

    @Override
    @SuppressWarnings("unused")
    public void sendStatEvent() {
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

        if (isSendingStatsOnPause()) {
            sendStatEvent();
        }

        super.onPause();
        // The timer is reset on every pause whatever the flags are, so a measurement never spans a
        // pause; the next onResume starts it again if either flag is set.
        stopTimeSpent();
    }

    // endregion

}
