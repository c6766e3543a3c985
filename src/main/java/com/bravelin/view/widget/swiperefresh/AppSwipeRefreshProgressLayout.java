/*
 * Swipe-refresh layout used only as a progress indicator: the constructor starts the spinner and
 * turns off the swipe gesture. The static postRefreshing queues setRefreshing on the given view
 * with post, so it runs later rather than at the call site.
 */
package com.bravelin.view.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;

public class AppSwipeRefreshProgressLayout extends SwipeRefreshLayout {
    public AppSwipeRefreshProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeResources(R.color.twoxpr_color);

        requestDisallowInterceptTouchEvent(true);

        // Posted instead of called directly, so the spinner is switched on after construction has
        // finished.
        postRefreshing(true);
        setEnabled(false);
    }

    public static void postRefreshing(final SwipeRefreshLayout refresh, final boolean show) {
        // A null layout posts nothing.
        if (null == refresh) {
            return;
        }

        refresh.post(new Runnable() {
            @Override
            public void run() {
                if (null != refresh) {
                    refresh.setRefreshing(show);
                }
            }
        });
    }

    public void postRefreshing(final boolean show) {
        postRefreshing(this, show);
    }
}
