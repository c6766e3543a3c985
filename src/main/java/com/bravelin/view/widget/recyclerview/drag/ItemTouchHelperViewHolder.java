/*
 * Lets a row change its look while it is picked up and restore it when released.
 */
package com.bravelin.view.widget.recyclerview.drag;

/**
 * A row that shows when it is being dragged or swiped.
 */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
