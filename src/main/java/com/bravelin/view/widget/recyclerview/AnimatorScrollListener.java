/*
 * Does nothing until both setAdapter and setLayoutManager have been called. A visible item is
 * handled when it implements ItemAnimated and is not yet animated, and the holder bound at its
 * position implements ViewHolderAnimated. Each such item gets its flag set at once and a posted
 * partial rebind with PAYLOAD_ANIMATE. The flag lives on the item, so the animation plays once per
 * item even when its row is recycled and shown again.
 */
package com.bravelin.view.widget.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.adapters.BaseRecyclerAdapter;

/**
 * Plays each item's first-appearance animation once, when its row (one with an animation) first
 * comes into view: the item is marked animated and its row rebound with the animate payload, on which the adapter calls the
 * holder's animateOnFirstAppearance().
 */
public class AnimatorScrollListener extends RecyclerView.OnScrollListener {
    /**
     * The payload the post adapters answer with animateOnFirstAppearance().
     */
    public static final int PAYLOAD_ANIMATE = 1234569;

    /**
     * An item with an animation to play on its first appearance.
     */
    public interface ItemAnimated {
        boolean wasAnimated();

        void setAnimated(boolean animated);
    }

    /**
     * A row that can play (and clear) its item's first-appearance animation.
     */
    public interface ViewHolderAnimated {
        void animateOnFirstAppearance();

        void animateOnFirstAppearanceClear();
    }

    private BaseRecyclerAdapter<?> mAdapter;
    private LinearLayoutManager mLayoutManager;

    public void setAdapter(BaseRecyclerAdapter<?> adapter) {
        mAdapter = adapter;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    /**
     * Also called with 0, 0 after a layout changes the visible rows, so rows shown without any
     * scrolling are handled too.
     */
    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (mAdapter == null || mLayoutManager == null) {
            return;
        }
        int first = mLayoutManager.findFirstVisibleItemPosition();
        int last = mLayoutManager.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return;
        }
        // The item-count bound keeps getItem within the adapter's range.
        for (int position = first; position <= last && position < mAdapter.getItemCount(); position++) {
            Object item = mAdapter.getItem(position);
            // The holder must already be bound at this position; rows not yet laid out are picked
            // up on a later call.
            if (item instanceof ItemAnimated && !((ItemAnimated) item).wasAnimated()
                    && recyclerView.findViewHolderForAdapterPosition(position) instanceof ViewHolderAnimated) {
                ((ItemAnimated) item).setAnimated(true);
                final int changed = position;
                // Rebinding from inside a scroll or layout pass is not allowed, so it is posted.
                recyclerView.post(() -> {
                    // Items may have been removed before the post runs, so the position is checked
                    // against the count again.
                    if (changed < mAdapter.getItemCount()) {
                        // The payload makes this a partial rebind, which lets the adapter run the
                        // animation instead of binding the row again in full.
                        mAdapter.notifyItemChanged(changed, PAYLOAD_ANIMATE);
                    }
                });
            }
        }
    }
}
