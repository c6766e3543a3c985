/*
 * Calls a load-more callback whenever the last adapter item is attached to the RecyclerView, which
 * happens when the list has scrolled to its end. The constructor registers the listener on the
 * view, so creating it is enough to start listening. It keeps no loading state, so the callback
 * fires each time the last item is attached again, for example after scrolling away and back.
 */
package com.bravelin.tools.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EndlessRecyclerOnChildAttachStateChangeListener implements RecyclerView.OnChildAttachStateChangeListener {
    private final RecyclerView recyclerView;
    private final OnLoadMoreListener listener;

    public EndlessRecyclerOnChildAttachStateChangeListener(RecyclerView view, OnLoadMoreListener listener) {
        recyclerView = view;
        this.listener = listener;

        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        if (listener != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();

                // getPosition gives the attached child's adapter position; an empty adapter makes
                // the target -1, which no child matches.
                if (layout != null && layout.getPosition(view) == adapter.getItemCount() - 1) {
                    listener.onLoadMore();
                }
            }
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {

    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
