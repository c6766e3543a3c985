/*
 * Adds space to the edge rows of a list through getItemOffsets, which RecyclerView calls for every
 * child during layout. Only the topmost and bottommost rows get an offset; every other row keeps
 * zero.
 */
package com.bravelin.view.widget.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space above the first row and below the last one, for example room for a toolbar or a footer
 * that overlays the list. For a reversed list (position 0 at the bottom) set reversed, so the top
 * space still goes above the topmost row.
 */
public class PaddingDecoration extends RecyclerView.ItemDecoration {
    private int mTopPadding;
    private int mBottomPadding;
    private final boolean mReversed;

    public PaddingDecoration(int topPadding, int bottomPadding) {
        this(topPadding, bottomPadding, false);
    }

    public PaddingDecoration(int topPadding, int bottomPadding, boolean reversed) {
        mTopPadding = topPadding;
        mBottomPadding = bottomPadding;
        mReversed = reversed;
    }

    /**
     * Offsets are only read during layout, so a new value shows after the next layout pass.
     */
    public void setTopPadding(int topPadding) {
        mTopPadding = topPadding;
    }

    public void setBottomPadding(int bottomPadding) {
        mBottomPadding = bottomPadding;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A view that is being removed or not yet bound has no adapter position and gets no
        // offset.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Uses the state's count, so it matches the layout in progress. With one row, top and
        // bottom are the same row and it gets both paddings. Example: 5 rows, reversed: the top
        // row is position 4 and the bottom row is position 0.
        int last = state.getItemCount() - 1;
        int topPosition = mReversed ? last : 0;
        int bottomPosition = mReversed ? 0 : last;
        if (position == topPosition) {
            outRect.top = mTopPadding;
        }
        if (position == bottomPosition) {
            outRect.bottom = mBottomPadding;
        }
    }
}
