/*
 * Serves as the base for the add-ticket wizard pages and links each page to the hosting
 * TicketAddActivity. That activity owns the shared TicketAddSession, the footer, the progress
 * display and the Next button. Every activity-facing helper first checks that a host is attached
 * and that it is a TicketAddActivity; otherwise it does nothing or returns null or false.
 * Subclasses supply validate, accept and isFooterVisible, and updateValidationLayout links
 * validate to the Next button. The fragment is registered on the shared event bus only from
 * onResume to onPause, and progress changes are sent as bus events.
 */
package com.bravelin.view.fragment.tickets;

import android.app.Activity;
import android.widget.Toast;

import com.bravelin.R;
import com.bravelin.adapters.TicketAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.TicketAddSession;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.TicketAddActivity;
import com.bravelin.view.fragment.BaseFragment;

import java.io.Serializable;

public abstract class TicketAddBaseFragment extends BaseFragment {
    /**
     * Returns the activity's session object, which pages change and then hand back through
     * setActivityData.
     */
    public TicketAddSession getActivityData() {
        final Activity activity = getActivity();
        if (activity == null) return null;

        if (!(activity instanceof TicketAddActivity)) return null;

        TicketAddActivity a = (TicketAddActivity) activity;
        return a.getSession();
    }

    public void setActivityData(TicketAddSession session) {
        final Activity activity = getActivity();
        if (activity == null) return;

        if (!(activity instanceof TicketAddActivity)) return;

        TicketAddActivity a = (TicketAddActivity) activity;
        a.setSession(session);
    }

    public abstract boolean validate();
    public abstract boolean accept();


    public abstract boolean isFooterVisible();
    /**
     * Returns false by default; pages may override it to react to back presses.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected void toggleFooter(boolean visible) {
        final Activity activity = getActivity();
        if (activity == null) return;

        if (!(activity instanceof TicketAddActivity)) return;
        TicketAddActivity a = (TicketAddActivity) activity;

        a.toggleFooter(visible);
    }

    protected void toggleProgress(boolean visible) {
        final Activity activity = getActivity();
        if (activity == null) return;

        if (!(activity instanceof TicketAddActivity)) return;
        TicketAddActivity a = (TicketAddActivity) activity;

        a.toggleProgress(visible);
    }

    protected void toggleNextActive(boolean active) {
        final Activity activity = getActivity();
        if (activity == null) return;

        if (!(activity instanceof TicketAddActivity)) return;
        TicketAddActivity a = (TicketAddActivity) activity;

        a.toggleNextActive(active);
    }

    protected boolean isCurrent() {
        final Activity activity = getActivity();
        if (activity == null) return false;

        if (!(activity instanceof TicketAddActivity)) return false;
        TicketAddActivity a = (TicketAddActivity) activity;

        return a.isCurrent(TicketAddBaseFragment.this);
    }

    /**
     * Shows the shared-from-sharing toast, opens PageActivity for redirectTo, finishes this
     * activity and calls TransitionsHelper.setNone on it.
     */
    public void finishToDestination(String redirectTo) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, R.string.shared_from_sharing, Toast.LENGTH_LONG).show();

        PageActivity.startActivity(activity, redirectTo);
        activity.finish();
        TransitionsHelper.setNone(activity);
    }

    public <T extends Serializable> void finishWithResult(T result, int resultID) {
        final Activity activity = getActivity();
        if (activity == null) return;

        // A host that is not a TicketAddActivity is just finished, and the result is dropped.
        if (!(activity instanceof TicketAddActivity)) {
            activity.finish();
            return;
        }

        TicketAddActivity a = (TicketAddActivity) activity;
        a.finishWithResult(result, resultID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so subclasses that override either method must
        // call super to keep registration balanced.
        CommunityRepository.instance().getBus().register(this);
    }

    @Override
    public void onPause() {
        CommunityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    public void showAPIError(int resID) {
        final Activity activity = getActivity();
        if (activity == null) return;

        Toast.makeText(activity, resID, Toast.LENGTH_LONG).show();
    }

    public void showProgress(boolean visible) {
        // Requests progress through a bus event instead of calling toggleProgress directly.
        CommunityRepository.instance().getBus().post(new TicketAddTabsPagerAdapter.ButtonProgressRequest(visible));
    }

    public void showProgress(boolean visible, int labelResID) {
        CommunityRepository.instance().getBus().post(new TicketAddTabsPagerAdapter.ButtonProgressRequest(visible, labelResID));
    }

    public void updateValidationLayout() {
        // Only the page the activity reports as current changes the Next button, so edits on pages
        // that are not shown leave it alone.
        if (isCurrent()) {
            boolean active = validate();
            toggleNextActive(active);
        }
    }
}
