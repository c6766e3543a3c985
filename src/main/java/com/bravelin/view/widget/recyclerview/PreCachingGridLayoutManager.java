/*
 * Grid layout manager with a fixed amount of extra layout space. RecyclerView asks
 * calculateExtraLayoutSpace before laying out, and cells within that many extra pixels on each
 * side are laid out and bound ahead of time.
 */
package com.bravelin.view.widget.recyclerview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager that lays out the given extra space beyond the visible area, so cells are
 * bound before they scroll in.
 */
public class PreCachingGridLayoutManager extends GridLayoutManager {
    private final int mExtraLayoutSpace;

    public PreCachingGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout, int extraLayoutSpace) {
        super(context, spanCount, orientation, reverseLayout);
        mExtraLayoutSpace = extraLayoutSpace;
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        // Zero or less falls back to the parent class's own computation. Otherwise the same pixels
        // go before the visible area (index 0) and after it (index 1).
        if (mExtraLayoutSpace > 0) {
            extraLayoutSpace[0] = mExtraLayoutSpace;
            extraLayoutSpace[1] = mExtraLayoutSpace;
        } else {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace);
        }
    }
}
