/*
 * Linear layout manager that asks RecyclerView to lay out rows beyond the viewport. The amount
 * comes from the constructor, defaults to the display's length along the scroll axis, and can be
 * changed later.
 */
package com.bravelin.view.widget.recyclerview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Linear layout manager that lays out rows beyond the visible area, by default one screen length,
 * so they are bound and their images loading before they scroll in.
 */
public class PreCachingLinearLayoutManager extends LinearLayoutManager {
    private int mExtraLayoutSpace;

    public PreCachingLinearLayoutManager(Context context) {
        super(context);
        // The one-argument super constructor makes a vertical list, so the display height is used.
        mExtraLayoutSpace = getScreenLength(context, VERTICAL);
    }

    public PreCachingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mExtraLayoutSpace = getScreenLength(context, orientation);
    }

    public PreCachingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int extraLayoutSpace) {
        super(context, orientation, reverseLayout);
        mExtraLayoutSpace = extraLayoutSpace;
    }

    /**
     * Uses the whole display size from resources, not the list's own size. For example, a vertical
     * list on a 1080x2400 display gets 2400 extra pixels on each side.
     */
    private static int getScreenLength(Context context, int orientation) {
        return orientation == HORIZONTAL
                ? context.getResources().getDisplayMetrics().widthPixels
                : context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Read at the next layout pass; zero or less returns to the parent class's computation.
     */
    public void setExtraLayoutSpace(int extraLayoutSpace) {
        mExtraLayoutSpace = extraLayoutSpace;
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        // Index 0 is the extra space before the first visible row and index 1 is the space after
        // the last; both get the same value.
        if (mExtraLayoutSpace > 0) {
            extraLayoutSpace[0] = mExtraLayoutSpace;
            extraLayoutSpace[1] = mExtraLayoutSpace;
        } else {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace);
        }
    }
}
