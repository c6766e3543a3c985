/*
 * Callbacks through which a row asks its host to begin dragging it and reports when that drag
 * ends.
 */
package com.bravelin.view.widget.recyclerview.drag;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows ask the host to start dragging them, and tell it when the drag is over.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onStopDrag(RecyclerView.ViewHolder viewHolder);
}
