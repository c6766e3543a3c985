/*
 * Detects when scrolling has come to rest by polling the vertical scroll position.
 * startScrollerTask records the position and posts a check every 100 ms. The check reschedules
 * itself while the position keeps changing, and notifies the registered listener once two samples
 * match.
 */
package com.bravelin.view.widget.timetable;

import android.content.Context;
import android.util.AttributeSet;

public class ResponsiveObservableScrollView extends ObservableScrollView {
    private OnScrollStoppedListener onScrollStoppedListener;
    private int initialPosition;
    private int newCheck = 100;

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    public ResponsiveObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollStoppedListener(ResponsiveObservableScrollView.OnScrollStoppedListener listener) {
        onScrollStoppedListener = listener;
    }

    private Runnable scrollerTask = new Runnable() {
        public void run() {
            int newPosition = getScrollY();
            // Equal samples 100 ms apart count as stopped; with no listener set, the stop goes
            // unreported.
            if (initialPosition - newPosition == 0) {
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                }
            } else {
                initialPosition = getScrollY();
                ResponsiveObservableScrollView.this.postDelayed(scrollerTask, newCheck);
            }
        }
    };

    public void startScrollerTask() {
        initialPosition = getScrollY();
        ResponsiveObservableScrollView.this.postDelayed(scrollerTask, newCheck);
    }
}
