/*
 * Callback that list rows use to report clicks on their inner views to one listener.
 */
package com.bravelin.view.widget.recyclerview;

/**
 * Click on something inside a list row: id names what was clicked (a view id), position the row
 * (or -1), item what it carries.
 */
public interface OnItemClickListener<T> {
    void onItemClick(int id, int position, T item);
}
