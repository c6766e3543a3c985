/*
 * Paints the generic range bar in the venue teal colour and turns its selection-change hook into
 * listener calls. The base class calls onSelectedValuesChanged. This class maps that call to a
 * values-changed call while dragging and to a stopped-tracking call when the thumb is released.
 */
package com.bravelin.view.widget;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.bravelin.R;

/**
 * Teal two-thumb range bar without labels that reports its selection to a listener.
 */
public class RangeSeekBarTeal<T extends Number> extends RangeSeekBar<T> {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBarTeal<?> bar, T minValue, T maxValue);

        void onRangeSeekBarStoppedTrackingTouch(RangeSeekBarTeal<?> bar, T minValue, T maxValue);
    }

    /**
     * Null until set. With no listener, every selection change is dropped.
     */
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBarTeal(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(absoluteMinValue, absoluteMaxValue, context);
        setDefaultColor(ContextCompat.getColor(context, R.color.venue_teal));
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    @Override
    protected void onSelectedValuesChanged(boolean stoppedTracking) {
        if (mListener == null) {
            return;
        }
        if (stoppedTracking) {
            // Without notify-while-dragging, this is the only values-changed call for the whole
            // drag, so it is sent before the stop call.
            if (!isNotifyWhileDragging()) {
                mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
            }
            mListener.onRangeSeekBarStoppedTrackingTouch(this, getSelectedMinValue(), getSelectedMaxValue());
        } else {
            // Reached while the finger is still down, with the current selection.
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
