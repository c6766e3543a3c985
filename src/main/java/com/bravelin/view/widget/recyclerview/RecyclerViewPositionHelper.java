/*
 * Finds the adapter position of the first row that shows below a start offset. It works from the
 * laid-out children through an OrientationHelper, so it does not depend on a particular layout
 * manager. createHelper captures the list's layout manager at creation time.
 */
package com.bravelin.view.widget.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Finds visible rows of a RecyclerView whatever its layout manager, treating the first offset
 * pixels of the list (for example under an overlaid toolbar) as not visible.
 */
public class RecyclerViewPositionHelper {
    private final RecyclerView mRecyclerView;
    private final RecyclerView.LayoutManager mLayoutManager;
    private final int mStartOffset;

    private RecyclerViewPositionHelper(RecyclerView recyclerView, int startOffset) {
        mRecyclerView = recyclerView;
        // Captured once. If the list gets another layout manager later, create a new helper.
        mLayoutManager = recyclerView.getLayoutManager();
        mStartOffset = startOffset;
    }

    /**
     * Fails at once on a null list. A list without a layout manager is accepted, and every lookup
     * then returns NO_POSITION.
     */
    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView, int startOffset) {
        if (recyclerView == null) {
            throw new NullPointerException("Recycler View is null");
        }
        return new RecyclerViewPositionHelper(recyclerView, startOffset);
    }

    /**
     * Adapter position of the first row at least partly visible below the offset, or
     * RecyclerView.NO_POSITION.
     */
    public int findFirstVisibleItemPosition() {
        if (mLayoutManager == null) {
            return RecyclerView.NO_POSITION;
        }
        // Picks the axis from the scroll direction; a manager that scrolls neither way is treated
        // as horizontal.
        OrientationHelper helper = mLayoutManager.canScrollVertically()
                ? OrientationHelper.createVerticalHelper(mLayoutManager)
                : OrientationHelper.createHorizontalHelper(mLayoutManager);
        // Example: top padding 0, offset 56, end 1000. A child spanning 20..56 is skipped because
        // its end is not past 56, while one spanning 50..120 counts.
        int start = helper.getStartAfterPadding() + mStartOffset;
        int end = helper.getEndAfterPadding();
        View first = null;
        int firstPosition = RecyclerView.NO_POSITION;
        // Scans every child and compares decorated starts, so the result does not depend on the
        // order of the children.
        for (int i = 0; i < mLayoutManager.getChildCount(); i++) {
            View child = mLayoutManager.getChildAt(i);
            if (child == null) {
                continue;
            }
            int childStart = helper.getDecoratedStart(child);
            int childEnd = helper.getDecoratedEnd(child);
            if (childStart >= end || childEnd <= start) {
                continue;
            }
            if (first == null || childStart < helper.getDecoratedStart(first)) {
                first = child;
                // This can be NO_POSITION when the chosen child has no adapter position, such as
                // while it is being removed.
                firstPosition = mRecyclerView.getChildAdapterPosition(child);
            }
        }
        return firstPosition;
    }
}
