/*
 * Contract that the sticky header decoration reads: header ids group rows, and the adapter creates
 * and binds the header holder while the decoration draws it.
 */
package com.bravelin.view.widget.recyclerview.stickyheaders;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter that groups its rows under headers: rows with the same header id share one header; a
 * negative id means no header.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
