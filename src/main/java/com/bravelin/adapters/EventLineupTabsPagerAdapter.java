/*
 * Pages an event's lineup by day, with one tab per timetable day plus one extra tab when any
 * performance has no day. Each page is an EventLineupFragment built for its position. Tab titles
 * are the day formatted with the app's day-name format, padded with two spaces on each side, with
 * periods removed; a position with no day shows the "unknown" string. The "only selected" flag is
 * stored here and pushed to each page's fragment. A null event gives zero pages and empty titles.
 */
package com.bravelin.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Event;
import com.bravelin.stats.StatPagerAdapterHelper;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.view.fragment.EventLineupFragment;

import java.util.Calendar;

public class EventLineupTabsPagerAdapter extends FragmentStatePagerAdapter implements StatProviderPagerAdapter {

    private final FragmentManager mFragmentManager;
    private Event mEvent;
    private final ViewGroup mContainer;
    private boolean mOnlySelected;
    private final String mUnknown;

    public EventLineupTabsPagerAdapter(FragmentManager fm, ViewGroup container, Event event) {
        super(fm);
        mFragmentManager = fm;
        mContainer = container;
        mEvent = event;
        mUnknown = BaseApplication.getAppContext().getString(R.string.unknown);
    }

    public void setEvent(Event event) {
        mEvent = event;
        this.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // With no event getCount is 0, so this null return is reached only if a position is
        // requested anyway.
        if(mEvent == null) return null;
        return EventLineupFragment.instance(mEvent, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (mEvent == null) return "";
        Event.TimetableDay day = mEvent.getTimetableDay(position);
        if (day == null) return mUnknown;
        return String.format("  %s  ", day.toString(BaseApplication.DayNameFormat)).replace(".", "");
    }

    @Override
    public int getCount() {
        if(mEvent == null) return 0;
        // For example, three timetable days plus some performance without a day gives 4 tabs; the
        // same event with every day set gives 3.
        return (mEvent.hasTimetableDays() ? mEvent.timetable_days.size() : 0) + (mEvent.anyPerformanceHasDayEmpty() ? 1 : 0);
    }

    @Override
    public Fragment getFragment(int position) {
        // Finds a fragment already attached to the container by the container's id and the
        // position.
        return StatPagerAdapterHelper.getFragment(mFragmentManager, mContainer.getId(), position);
    }

    public int getCurrentDayOrNextDayTabIndex() {
        if(mEvent == null) return 0;
        if(!mEvent.hasTimetableDays()) return 0;

        // Two passes are made: the first looks for a day containing now, and the second looks for
        // the first day after now. If neither finds one, the result is 0. Returning the first
        // match relies on the days being in ascending order.
        Calendar now = Calendar.getInstance();
        // moving ascending order to get the correct position in the tabs
        final int count = mEvent.timetable_days.size();
        for(int i=0; i<count; i++) {
            Event.TimetableDay day = mEvent.timetable_days.get(i);
            if(day == null) continue;
            if(day.contains(now)) return i;
        }
        for(int i=0; i<count; i++) {
            Event.TimetableDay day = mEvent.timetable_days.get(i);
            if(day == null) continue;
            if(day.isAfter(now)) return i;
        }
        return 0;
    }

    public boolean getOnlySelected() {
        return mOnlySelected;
    }

    public void toggleOnlySelected(boolean onlySelected) {
        mOnlySelected = onlySelected;
        // pass the new state to the fragments present in the view
        for(int i=0; i<getCount(); i++) {
            Object item = instantiateItem(mContainer, i);
            if (item == null) continue;
            if (!(item instanceof EventLineupFragment)) continue;
            ((EventLineupFragment) item).toggleOnlySelected(onlySelected);
        }
    }
}
