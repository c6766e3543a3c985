/*
 * Throttles visibility checks of tracked views. Each pre-draw of the activity's decor view, and
 * each addView, calls scheduleCheck. scheduleCheck posts one check 100 ms later on the main looper
 * and ignores further calls until that check runs. The check compares each view's on-screen
 * rectangle with its required percentage and reports two lists. Tracked views sit in a WeakHashMap
 * and drop out once they are collected.
 */
package com.bravelin.view.widget.recyclerview.impressions;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches views for how much of them is on screen. Whenever the activity's window is about to
 * draw, at most every 100 ms, every tracked view is measured and the listener gets the views
 * showing at least their minimum percentage and those that do not. Views are held weakly.
 */
public class VisibilityTracker {
    private static final long CHECK_INTERVAL_MS = 100;

    public interface VisibilityTrackerListener {
        /**
         * Both lists are reported on every check, not just the changes, so the same view can
         * appear in several reports in a row.
         */
        void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews);
    }

    /**
     * The key is the view and the value is its minimum percentage. Weak keys mean the map does not
     * keep a tracked view alive.
     */
    private final Map<View, Integer> mTrackedViews = new WeakHashMap<>();
    private final WeakReference<View> mRootView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused by every check to avoid allocating a new Rect each time.
     */
    private final Rect mClipRect = new Rect();
    private VisibilityTrackerListener mListener;
    /**
     * True from posting a check until it runs; this flag limits checks to one per interval.
     */
    private boolean mCheckScheduled;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            mCheckScheduled = false;
            List<View> visible = new ArrayList<>();
            List<View> invisible = new ArrayList<>();
            // Copies the entries so the map cannot change during the loop, and skips keys that
            // have already been cleared.
            for (Map.Entry<View, Integer> entry : new ArrayList<>(mTrackedViews.entrySet())) {
                View view = entry.getKey();
                if (view == null) {
                    continue;
                }
                if (isVisible(view, entry.getValue())) {
                    visible.add(view);
                } else {
                    invisible.add(view);
                }
            }
            if (mListener != null) {
                mListener.onVisibilityChanged(visible, invisible);
            }
        }
    };

    public VisibilityTracker(Activity activity) {
        mRootView = new WeakReference<>(activity.getWindow().getDecorView());
        View root = mRootView.get();
        ViewTreeObserver observer = root.getViewTreeObserver();
        // A dead observer gets no listener, so such a tracker only checks after addView.
        if (observer.isAlive()) {
            mPreDrawListener = () -> {
                scheduleCheck();
                // Returning true lets the draw go ahead.
                return true;
            };
            observer.addOnPreDrawListener(mPreDrawListener);
        }
    }

    public void setVisibilityTrackerListener(VisibilityTrackerListener listener) {
        mListener = listener;
    }

    /**
     * Tracks view; it counts as visible when at least minPercentageViewed percent of its area is on
     * screen. Adding a tracked view again updates its percentage.
     */
    public void addView(View view, int minPercentageViewed) {
        // Schedules a check so a newly added view is reported without waiting for a draw.
        mTrackedViews.put(view, minPercentageViewed);
        scheduleCheck();
    }

    private void scheduleCheck() {
        if (mCheckScheduled) {
            return;
        }
        mCheckScheduled = true;
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    private boolean isVisible(View view, int minPercentageViewed) {
        // Cheap checks come first: a view that is hidden, detached or under a hidden ancestor is
        // not visible.
        if (view.getVisibility() != View.VISIBLE || view.getParent() == null || !view.isShown()) {
            return false;
        }
        // False when none of the view is on screen.
        if (!view.getGlobalVisibleRect(mClipRect)) {
            return false;
        }
        long visibleArea = (long) mClipRect.height() * mClipRect.width();
        long totalArea = (long) view.getHeight() * view.getWidth();
        // Integer comparison with longs avoids rounding and overflow. Example: a 200x100 view with
        // 200x50 on screen has 10000 of 20000 pixels showing; with a minimum of 50, 100*10000 >=
        // 50*20000, so it is visible. A view of zero size is never visible.
        return totalArea > 0 && 100 * visibleArea >= (long) minPercentageViewed * totalArea;
    }
}
