/*
 * Moves a ViewPager forward one page at a time on a timer and wraps from the last page to the
 * first. A java.util.Timer fires after delay and then every period milliseconds, posting the page
 * change to a Handler made in the constructor. Each page selection, whether by the user or by the
 * auto-scroll, restarts the timer, so a full delay always passes after a page change. set must
 * give a positive period before onResume, because Timer.schedule rejects a period of zero.
 */
package com.bravelin.tools.ui;

import android.os.Handler;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Timer;
import java.util.TimerTask;

public class PagerAutoScroll {
    private final Handler handler;
    private final Runnable runnable;

    private final ViewPager pager;
    private final PagerAdapter adapter;

    private Timer timer;

    private int delay;
    private int period;

    public PagerAutoScroll(ViewPager pager, PagerAdapter adapter) {
        this.pager = pager;
        this.adapter = adapter;

        // The no-argument Handler binds to the calling thread's looper, so the pager must be built
        // on the main thread for page changes to run there.
        handler = new Handler();
        runnable = () -> {
            if (pager == null || adapter == null) return;

            int total = adapter.getCount();
            if (total == 0) return;

            int current = pager.getCurrentItem();
            // With 3 pages, current item 2 becomes 3, which reaches the total and wraps to 0.
            pager.setCurrentItem(++current >= total ? 0 : current, true);
        };

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Restarts the countdown so a manual swipe is not followed at once by an automatic
                // one.
                PagerAutoScroll.this.onResume();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void set(int delay, int period) {
        this.delay = delay;
        this.period = period;
    }

    /**
     * A cancelled Timer cannot be reused, so onResume always creates a new one.
     */
    public void onPause() {
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
            } catch (Throwable ignore) {

            }
        }
    }

    public void onResume() {
        onPause();

        timer = new java.util.Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        }, delay, period);
    }

}
