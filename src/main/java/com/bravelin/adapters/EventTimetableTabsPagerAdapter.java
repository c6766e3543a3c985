/*
 * Pages an event's timetable into one EventTimetableFragment tab per timetable day, each titled by
 * its day. setEvent swaps the event and redraws the tabs. The adapter keeps an only-selected
 * filter, passes it to new fragments and pushes changes to the ones that already exist.
 * getCurrentDayOrNextDayTabIndex picks the tab to open on.
 */
package com.bravelin.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bravelin.api.data.Event;
import com.bravelin.stats.StatPagerAdapterHelper;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.view.fragment.EventTimetableFragment;

import java.util.Calendar;

public class EventTimetableTabsPagerAdapter extends FragmentStatePagerAdapter implements StatProviderPagerAdapter {
    private Event mEvent;
    private boolean mOnlySelected;
    private final FragmentManager mFragmentManager;
    private final ViewGroup mContainer;

    public EventTimetableTabsPagerAdapter(final FragmentManager fm, final ViewGroup container, final Event event) {
        super(fm);
        mFragmentManager = fm;
        mContainer = container;
        mEvent = event;
    }

    public void setEvent(final Event event) {
        mEvent = event;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // The first tab is marked through position == 0, and each new fragment takes the current
        // filter.
        return mEvent == null ? null : EventTimetableFragment.instance(mEvent, position, position == 0, mOnlySelected);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (mEvent == null) return "";

        Event.TimetableDay day = mEvent.getTimetableDay(position);
        if (day == null) return "";

        // The title is the day's string form with two spaces on each side.
        return String.format("  %s  ", day);
    }

    @Override
    public int getCount() {
        // There are no pages when there is no event or it has no timetable days.
        return mEvent == null ? 0 : (mEvent.hasTimetableDays() ? mEvent.timetable_days.size() : 0);
    }

    @Override
    public Fragment getFragment(int position) {
        return StatPagerAdapterHelper.getFragment(mFragmentManager, mContainer.getId(), position);
    }

    /**
     * Returns today's tab if there is one, otherwise the first day after now, otherwise 0. With
     * days Fri, Sat, Sun: on Sat it returns 1; before Fri the second loop returns 0; after Sun the
     * fallback returns 0.
     */
    public int getCurrentDayOrNextDayTabIndex() {
        if (mEvent == null) return 0;
        if (!mEvent.hasTimetableDays()) return 0;

        Calendar cal = Calendar.getInstance();
        int count = mEvent.timetable_days.size();
        Event.TimetableDay day;
        for (int i = 0; i < count; i++) {
            day = mEvent.timetable_days.get(i);
            if (day != null && day.contains(cal)) {
                return i;
            }
        }

        for (int i = 0; i < count; i++) {
            day = mEvent.timetable_days.get(i);
            if (day != null && day.isAfter(cal)) {
                return i;
            }
        }

        return 0;
    }

    public void toggleOnlySelected(boolean on) {
        // An unchanged value returns early, without walking all tabs.
        if (on == mOnlySelected) {
            return;
        }

        mOnlySelected = on;

        Object item;
        // instantiateItem returns each existing fragment or creates it through getItem, which
        // already reads the new mOnlySelected.
        for (int i = 0; i < getCount(); i++) {
            item = instantiateItem(mContainer, i);
            if (item != null && item instanceof EventTimetableFragment) {
                ((EventTimetableFragment) item).toggleOnlySelected(on);
            }
        }
    }

    public boolean getOnlySelected() {
        return mOnlySelected;
    }
}
