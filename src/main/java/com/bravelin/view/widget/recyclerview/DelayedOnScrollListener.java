/*
 * Turns RecyclerView scroll states into one start and one finish per burst of scrolling. Any
 * non-idle state cancels a pending finish and reports a start once. The idle state schedules
 * mFinish on the main looper one second later.
 */
package com.bravelin.view.widget.recyclerview;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports when a list starts scrolling and, a moment after it comes to rest, that scrolling has
 * finished. A new scroll within that moment continues the same scrolling.
 */
public abstract class DelayedOnScrollListener extends RecyclerView.OnScrollListener {
    private static final long FINISH_DELAY_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True from onScrollStarted until mFinish runs; it keeps later drag and fling states from
     * reporting a second start.
     */
    private boolean mScrolling;
    private final Runnable mFinish = () -> {
        mScrolling = false;
        onScrollFinished();
    };

    public abstract void onScrollStarted();

    public abstract void onScrollFinished();

    /**
     * Runs onScrollFinished after the delay unless scrolling starts again first.
     */
    public void scheduleFinish() {
        // Removing the pending finish first keeps at most one queued, so the delay restarts from
        // the last call: idle at 0 ms and again at 600 ms finishes at 1600 ms.
        mHandler.removeCallbacks(mFinish);
        mHandler.postDelayed(mFinish, FINISH_DELAY_MS);
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            scheduleFinish();
            return;
        }
        mHandler.removeCallbacks(mFinish);
        if (!mScrolling) {
            mScrolling = true;
            onScrollStarted();
        }
    }
}
