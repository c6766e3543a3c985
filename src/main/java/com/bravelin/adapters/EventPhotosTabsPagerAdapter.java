/*
 * Pages an event's media into two tabs, photos and videos, each an EventMediaFragment built for
 * the same event id. The tab index picks both the fragment and the title. Refresh, back-press and
 * activity-result calls reach a tab's live fragment through instantiateItem, which returns the
 * existing fragment or creates one through getItem.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.stats.StatPagerAdapterHelper;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.view.fragment.EventMediaFragment;

public class EventPhotosTabsPagerAdapter extends FragmentStatePagerAdapter implements StatProviderPagerAdapter {
    private final Context mContext;
    private final FragmentManager mFragmentManager;
    private final ViewGroup mContainer;
    private final int mEventId;
    private final boolean mDetails;
    /**
     * The order sets the tab indices, so INDEX_PHOTOS and INDEX_VIDEOS must match their places in
     * this array.
     */
    private static final int[] tabs = {R.string.tab_photos, R.string.tab_videos};

    public static final int INDEX_PHOTOS = 0;
    public static final int INDEX_VIDEOS = 1;

    public EventPhotosTabsPagerAdapter(@NonNull Context context, @NonNull FragmentManager fm, @NonNull ViewGroup container, int eventId, boolean details) {
        super(fm);
        mContext = context;
        mFragmentManager = fm;
        mContainer = container;
        mEventId = eventId;
        mDetails = details;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case INDEX_PHOTOS:
                return EventMediaFragment.instance(mEventId, position, mDetails);
            case INDEX_VIDEOS:
                // The details flag applies only to the photos tab; the videos tab always gets
                // false.
                return EventMediaFragment.instance(mEventId, position, false);
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside tabs gives an empty title rather than an index error.
        return tabs.length > position ? mContext.getString(tabs[position]) : "";
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public Fragment getFragment(int position) {
        // Delegates to StatPagerAdapterHelper with the container's id and the position.
        return StatPagerAdapterHelper.getFragment(mFragmentManager, mContainer.getId(), position);
    }

    public void refresh() {
        refresh(INDEX_PHOTOS);
        refresh(INDEX_VIDEOS);
    }

    public void refresh(int position) {
        Object item = instantiateItem(mContainer, position);
        // Only fragments that implement OnRefreshListener are refreshed; any other fragment is
        // left alone.
        if (item != null && item instanceof SwipeRefreshLayout.OnRefreshListener) {
            ((SwipeRefreshLayout.OnRefreshListener) item).onRefresh();
        }
    }

    public boolean onBackPressed(int position) {
        Object item = instantiateItem(mContainer, position);
        if (item == null) {
            return false;
        } else if (item instanceof EventMediaFragment) {
            // Returns whether the media fragment consumed the back press; false lets the caller go
            // on handling it.
            return ((EventMediaFragment) item).onBackPressed();
        } else {
            return false;
        }
    }

    /**
     * Results always go to the photos tab's fragment, whichever tab is showing. The return value
     * is true when that fragment handled the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Object item = instantiateItem(mContainer, INDEX_PHOTOS);
        if (item == null) {
            return false;
        } else if (item instanceof EventMediaFragment) {
            return ((EventMediaFragment) item).onActivityResultInternal(requestCode, resultCode, data);
        } else {
            return false;
        }
    }
}
