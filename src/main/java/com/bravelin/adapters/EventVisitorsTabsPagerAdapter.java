/*
 * Serves one or two EventVisitorsFragment pages for a single event. Page 0 uses the "all" mode,
 * and page 1 uses the meet-up mode and exists only while meetUp is set. For each forwarded event,
 * the live fragment is looked up through the base adapter, and a position with no fragment is
 * skipped. Filters and menu items go to the page the pager shows, clicks to the given position,
 * and results to every page.
 */
package com.bravelin.adapters;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.api.contracts.EventVisitorsContract;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventVisitorsActivity;
import com.bravelin.view.fragment.EventVisitorsFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * The visitors tab and, for adults, the meet-up tab of one event. Calls from the activity go to
 * the page they are for.
 */
public class EventVisitorsTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter {

    /**
     * The mode of page 0; page 1 uses BaseActivity.MODE_MEET_UP.
     */
    private static final String MODE_ALL = "all";

    private final EventVisitorsActivity activity;
    private final int eventId;
    /**
     * Read for its current item whenever an event must go to the visible page.
     */
    private final ViewPager pager;
    /**
     * Starts false, so the pager has a single page until toggleMeetUp(true).
     */
    private boolean meetUp;

    public EventVisitorsTabsPagerAdapter(EventVisitorsActivity activity, FragmentManager fm, int eventId, ViewPager pager) {
        super(fm);
        this.activity = activity;
        this.eventId = eventId;
        this.pager = pager;
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 is the meet-up page.
        return EventVisitorsFragment.instance(eventId, position == 0 ? MODE_ALL : BaseActivity.MODE_MEET_UP);
    }

    @Override
    public int getCount() {
        return meetUp ? 2 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.title_visitors : R.string.title_activity_preferences_meet_up);
    }

    /**
     * The meet-up tab is there only while enabled (for adults).
     */
    public void toggleMeetUp(boolean enabled) {
        // An unchanged value returns early, so no needless notifyDataSetChanged is sent.
        if (meetUp == enabled) return;
        meetUp = enabled;
        // Needed so that the pager rereads getCount and adds or drops the second tab.
        notifyDataSetChanged();
    }

    private EventVisitorsFragment getVisitorsFragment(int position) {
        Fragment f = getFragment(position);
        return f instanceof EventVisitorsFragment ? (EventVisitorsFragment) f : null;
    }

    /**
     * The filter chosen on the current page is applied to it and the page reloads.
     */
    public void onFilter(EventVisitorsContract contract) {
        EventVisitorsFragment fragment = getVisitorsFragment(pager.getCurrentItem());
        if (fragment == null) return;
        fragment.setFilter(contract);
        // Runs after setFilter so that the reload uses the new filter.
        fragment.onRefresh();
    }

    public void onClick(int position, View v) {
        EventVisitorsFragment fragment = getVisitorsFragment(position);
        // The click goes to the page given by position, not to the current page.
        if (fragment != null) fragment.onClick(v);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        EventVisitorsFragment fragment = getVisitorsFragment(pager.getCurrentItem());
        // False when no fragment is at the current page, as when the fragment itself does not
        // handle the item.
        return fragment != null && fragment.onOptionsItemSelected(item);
    }

    /**
     * Every page gets the result; the tabs follow the page the pager shows.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, TabLayout tabs) {
        // A result may concern either tab, so both pages receive it, whichever one is shown.
        for (int i = 0; i < getCount(); i++) {
            EventVisitorsFragment fragment = getVisitorsFragment(i);
            if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        }
        TabLayout.Tab tab = tabs == null ? null : tabs.getTabAt(pager.getCurrentItem());
        // Only a tab that is not selected yet is selected, so the tab strip matches the pager
        // without selecting the same tab again.
        if (tab != null && !tab.isSelected()) tab.select();
    }
}
