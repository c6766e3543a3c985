/*
 * Base RecyclerView holder whose subclasses return their row's Vid tile through getVid.
 */
package com.bravelin.view.widget.media3;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that holds a video tile.
 */
public abstract class VideoViewHolder extends RecyclerView.ViewHolder {

    public VideoViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract Vid getVid();
}
