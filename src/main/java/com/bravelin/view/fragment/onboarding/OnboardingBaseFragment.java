/*
 * Base for onboarding steps: fetches the session held by the hosting OnboardingActivity and posts
 * a step's data on the activity's manager as a SessionEvent tagged with a source number.
 */
package com.bravelin.view.fragment.onboarding;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.fragment.BaseFragment;

public abstract class OnboardingBaseFragment extends BaseFragment {
    protected OnboardingActivity.Session getActivityData() {
        // Get data
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return null;
        }
        // Returns null for any other host, so subclasses must cope with a null session.
        if(!(activity instanceof OnboardingActivity)) {
            return null;
        }
        return ((OnboardingActivity) activity).getSession();
    }

    protected void setActivityData(final int source) {
        // getData runs before posting, so the event carries the subclass's latest values.
        OnboardingActivity.Manager.instance().post(new OnboardingActivity.SessionEvent(source, getData()));
    }

    /**
     * ABSTRACT METHODS
     */
    protected abstract OnboardingActivity.Session getData();
    public abstract void setData(final OnboardingActivity.Session data);
}
