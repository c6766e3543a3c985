package com.bravelin.view.widget.recyclerview.drag;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter side of drag-to-reorder and swipe-to-dismiss.
 */
public interface ItemTouchHelperAdapter {
    /**
     * A dragged row passed over another. Return true when the item was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * A row was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * The drag of this row ended (it was dropped).
     */
    void onItemMoved(RecyclerView.ViewHolder viewHolder);
}
