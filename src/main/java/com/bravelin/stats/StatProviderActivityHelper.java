/*
 * Watches a ViewPager and drives StatProvider fragments as pages change. On a selection, the new
 * page starts timing first, and then the previous page sends its event and stops, each only when
 * the fragment opts in. onPause flushes the current page the same way, and onDestroy detaches the
 * listener.
 */
package com.bravelin.stats;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class StatProviderActivityHelper implements ViewPager.OnPageChangeListener {

    private final StatProviderPagerAdapter mAdapter;
    private final ViewPager mPager;
    /**
     * Starts at 0, so the first selection away from page 0 flushes page 0.
     */
    private int lastPage;

    public StatProviderActivityHelper(StatProviderPagerAdapter adapter, ViewPager viewPager) {
        this.mAdapter = adapter;
        this.mPager = viewPager;
        mPager.addOnPageChangeListener(this);
    }


    private StatProvider getAnalysable(int page) {

        StatProvider analysable = null;

        if (mAdapter == null) {
            return analysable;
        }

        Fragment fragment = null;
        // Any exception from the adapter is treated as no fragment.
        try {
            fragment = mAdapter.getFragment(page);
        }
        catch (Throwable t) {
        }
        if (fragment == null) {
            return analysable;
        }

        // Fragments that do not implement StatProvider give null, just like missing ones.
        if (!(fragment instanceof StatProvider)) {
            return null;
        }

        return (StatProvider) fragment;
    }

    @Override
    public void onPageSelected(int newPage) {

        StatProvider oldAnalysable = null;

        // Reselecting the current page leaves the old provider null, so nothing is flushed and
        // only startTimeSpent runs again.
        if (newPage != lastPage) {
            oldAnalysable = getAnalysable(lastPage);
        }

        StatProvider newAnalysable = getAnalysable(newPage);

        // update last page
        lastPage = newPage;

        if (newAnalysable != null) {

            if (newAnalysable.isSendingStatsOnChangingTab()) {

                newAnalysable.startTimeSpent();
            }
        }

        if (oldAnalysable != null) {

            if (oldAnalysable.isSendingStatsOnChangingTab()) {

                // The event is sent before the timer stops.
                oldAnalysable.sendStatEvent();
                oldAnalysable.stopTimeSpent();
            }
        }
    }

    public void onDestroy() {
        if (mPager != null) {
            mPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * The page is only flushed here; nothing in this class restarts its timer afterwards.
     */
    public void onPause() {
        StatProvider analysable = getAnalysable(lastPage);
        if (analysable != null) {
            if (analysable.isSendingStatsOnChangingTab()) {
                analysable.sendStatEvent();
                analysable.stopTimeSpent();
            }
        }
    }
}
