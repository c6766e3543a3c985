/*
 * Keeps an empty view's visibility in step with the adapter. An AdapterDataObserver calls
 * checkIfEmpty on data changes; checkIfEmpty decides whether to show the view and either shows it
 * at once or posts a delayed show. setEmptyShown updates the view and notifies listeners only when
 * the state flips. mEmptyShown holds the last state, and null means none yet, so the first
 * decision always notifies.
 */
package com.bravelin.view.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView that shows an empty view while its adapter has no rows. The empty view can be held
 * back for a delay (so a list being refilled does not flash it) and by listeners whose shouldShow()
 * says no; listeners hear each time the empty view is shown or hidden.
 */
public class RecyclerViewWithEmpty extends RecyclerView {

    public abstract static class EmptyStateChangedListener {
        /**
         * @return false to keep the empty view hidden even though the list is empty
         */
        public boolean shouldShow() {
            return true;
        }

        public abstract void onVisibilityChanged(View emptyView, boolean visible);
    }

    private View mEmptyView;
    private int mEmptyDelay;
    private Boolean mEmptyShown;
    private final List<EmptyStateChangedListener> mListeners = new ArrayList<>();

    /**
     * Only whole changes, inserts and removes are watched, since only these can change the row
     * count.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    /**
     * Kept as one instance so removeCallbacks can cancel a pending delayed show.
     */
    private final Runnable mShowEmpty = () -> setEmptyShown(true);

    public RecyclerViewWithEmpty(Context context) {
        super(context);
    }

    public RecyclerViewWithEmpty(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithEmpty(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The observer moves from the old adapter to the new one, so a replaced adapter no longer
        // drives the empty view.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        // Forgets the old state so that listeners hear the state of the new view.
        mEmptyShown = null;
        checkIfEmpty();
    }

    /**
     * Milliseconds an empty list waits before its empty view shows.
     */
    public void setEmptyDelay(int delayMs) {
        // Only affects later checks; a show already posted keeps its old delay. Zero or less shows
        // the view at once.
        mEmptyDelay = delayMs;
    }

    public void addOnEmptyStateChangedListener(EmptyStateChangedListener listener) {
        mListeners.add(listener);
        // Re-evaluates so the new listener's shouldShow takes effect at once.
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (mEmptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        // With no adapter the list does not count as empty, so the empty view is hidden.
        boolean show = adapter != null && adapter.getItemCount() == 0;
        // Every listener must agree. Once one says no, the && skips shouldShow on the remaining
        // listeners.
        for (EmptyStateChangedListener listener : mListeners) {
            show = show && listener.shouldShow();
        }
        // Any pending delayed show is cancelled first, so rows that arrive during the delay keep
        // the empty view from flashing.
        removeCallbacks(mShowEmpty);
        // The delay applies only when moving from hidden or unknown to shown; hiding, and staying
        // shown, happen at once. Example: with a 300 ms delay the list empties and a show is
        // posted; if a row is inserted at 100 ms, the post is removed and the view stays hidden.
        if (show && mEmptyDelay > 0 && !Boolean.TRUE.equals(mEmptyShown)) {
            postDelayed(mShowEmpty, mEmptyDelay);
        } else {
            setEmptyShown(show);
        }
    }

    private void setEmptyShown(boolean shown) {
        if (mEmptyView == null) {
            return;
        }
        // Visibility is set every time, even when unchanged, but listeners hear only real changes.
        mEmptyView.setVisibility(shown ? VISIBLE : GONE);
        if (mEmptyShown == null || mEmptyShown != shown) {
            mEmptyShown = shown;
            // Iterates over a copy, so a listener may add listeners during the callback.
            for (EmptyStateChangedListener listener : new ArrayList<>(mListeners)) {
                listener.onVisibilityChanged(mEmptyView, shown);
            }
        }
    }
}
