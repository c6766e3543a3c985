/*
 * Connects taps to the decoration's last drawn header rectangles. RecyclerView passes each touch
 * to onInterceptTouchEvent, where a GestureDetector recognises a single tap, finds the header
 * position under it and calls the listener. Returning true takes the gesture away from the rows,
 * and nothing is intercepted while no listener is set.
 */
package com.bravelin.view.widget.recyclerview.stickyheaders;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps on the headers drawn by a StickyRecyclerHeadersDecoration; a tap on a header is
 * not passed on to the rows beneath it.
 */
public class StickyRecyclerHeadersTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnHeaderClickListener {
        void onHeaderClick(View header, int position, long headerId);
    }

    private final RecyclerView mRecyclerView;
    private final StickyRecyclerHeadersDecoration mDecoration;
    private final GestureDetector mGestureDetector;
    private OnHeaderClickListener mListener;

    public StickyRecyclerHeadersTouchListener(final RecyclerView recyclerView, final StickyRecyclerHeadersDecoration decoration) {
        mRecyclerView = recyclerView;
        mDecoration = decoration;
        // The detector keeps its gesture state between events, so it needs every event of a
        // gesture to recognise taps.
        mGestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Event coordinates are relative to the list, the same space the header rectangles
                // were recorded in.
                int position = mDecoration.findHeaderPositionUnder((int) e.getX(), (int) e.getY());
                if (position == -1 || mListener == null) {
                    return false;
                }
                // The header view, which getHeaderView rebuilds if invalidateHeaders cleared it
                // after the last draw.
                View header = mDecoration.getHeaderView(mRecyclerView, position);
                // Plays the click sound here because the header is drawn, not a clickable view in
                // the hierarchy.
                mRecyclerView.playSoundEffect(SoundEffectConstants.CLICK);
                mListener.onHeaderClick(header, position, mDecoration.getHeaderId(position));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Consumes a double tap on a header, so the second tap is not handed on to the
                // rows either.
                return mDecoration.findHeaderPositionUnder((int) e.getX(), (int) e.getY()) != -1;
            }
        });
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        // Without a listener the detector sees no events, and only gestures that start after one
        // is set are recognised.
        if (mListener == null) {
            return false;
        }
        // Intercepting the lift of a header tap cancels the touch for the row beneath it.
        return mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        // Reached only after this listener intercepted; feeds the rest of the gesture to the
        // detector.
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
