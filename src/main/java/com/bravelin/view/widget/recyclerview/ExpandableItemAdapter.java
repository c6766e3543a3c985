/*
 * Contract that lets list rows read and change which single row has a given kind of part expanded,
 * and ask the adapter to rebind a row after such a change.
 */
package com.bravelin.view.widget.recyclerview;

/**
 * Adapter whose rows can expand parts of themselves. For each type of expandable part at most one
 * row is expanded at a time; rows read that state back on bind.
 */
public interface ExpandableItemAdapter {
    /**
     * The position whose part of this type is expanded, or -1.
     */
    int getExpandedPosition(int type);

    void toggleExpanded(int type, int position, boolean expanded);

    /**
     * RecyclerView.Adapter's own method, so rows can rebind another row.
     */
    void notifyItemChanged(int position);
}
