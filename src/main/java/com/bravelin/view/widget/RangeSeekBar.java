/*
 * Stores each thumb as a fraction from 0 to 1 of the absolute range, keeping the minimum at or
 * below the maximum, and turns fractions into values of the bounds' Number type only when they are
 * read. A touch's x is mapped to a fraction across the padded track, which is inset by the thumb
 * radius at each end. ACTION_DOWN picks a thumb, moves drag it, and up or cancel reports
 * onSelectedValuesChanged(true) to subclasses. Drawing uses the same mapping for the grey track,
 * the coloured selected span, both thumbs and the optional labels.
 */
package com.bravelin.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs selecting a range between an absolute minimum and maximum. With a text
 * formatter set, each thumb carries a label drawn at the thumb moved down by the text offset
 * (negative moves it up; the label may sit outside the view's bounds).
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * The thumb radius also sets the track inset at each end and, together with padding, the
     * view's height.
     */
    private static final int THUMB_RADIUS_DP = 12;
    private static final int LINE_HEIGHT_DP = 4;
    private static final int DEFAULT_TEXT_SIZE_SP = 12;
    private static final int INACTIVE_LINE_COLOR = Color.LTGRAY;

    /**
     * The returned text is drawn as the thumb's label; a null or empty result draws no label.
     */
    public abstract static class ProgressTextFormatter<T> {
        public abstract String format(T value);
    }

    private enum Thumb { MIN, MAX }

    /**
     * Kept as given so that normalizedToValue can return the same Number subtype.
     */
    protected final T mAbsoluteMin;
    protected final T mAbsoluteMax;
    /**
     * Double copies of the bounds used for all arithmetic.
     */
    private final double mAbsoluteMinValue;
    private final double mAbsoluteMaxValue;
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;
    /**
     * Null while no drag is active; set on down and cleared on up or cancel.
     */
    private Thumb mPressedThumb;
    private boolean mNotifyWhileDragging;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private final float mLineHeight;
    private int mDefaultColor;
    private int mTextOffsetY;
    private ProgressTextFormatter<T> mTextFormatter;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        mAbsoluteMin = absoluteMinValue;
        mAbsoluteMax = absoluteMaxValue;
        mAbsoluteMinValue = absoluteMinValue.doubleValue();
        mAbsoluteMaxValue = absoluteMaxValue.doubleValue();
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = THUMB_RADIUS_DP * density;
        mLineHeight = LINE_HEIGHT_DP * density;
        mDefaultColor = Color.BLACK;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public boolean isNotifyWhileDragging() {
        return mNotifyWhileDragging;
    }

    /**
     * Colour of the selected part of the line and of the thumbs.
     */
    public void setDefaultColor(int color) {
        mDefaultColor = color;
        invalidate();
    }

    public TextPaint getTextPaint() {
        return mTextPaint;
    }

    public void setTextOffsetY(int offsetY) {
        mTextOffsetY = offsetY;
        invalidate();
    }

    public void setTextFormatter(ProgressTextFormatter<T> formatter) {
        mTextFormatter = formatter;
        invalidate();
    }

    public T getSelectedMinValue() {
        return normalizedToValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(mNormalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // With equal bounds the range has no length, so the fraction is pinned to that end instead
        // of dividing by zero.
        setNormalizedMin(mAbsoluteMaxValue == mAbsoluteMinValue ? 0d : valueToNormalized(value));
    }

    public void setSelectedMaxValue(T value) {
        setNormalizedMax(mAbsoluteMaxValue == mAbsoluteMinValue ? 1d : valueToNormalized(value));
    }

    private void setNormalizedMin(double value) {
        // Clamped into 0 to 1 and never past the other thumb: with the maximum at 0.6, asking for
        // 0.8 gives 0.6.
        mNormalizedMin = Math.max(0d, Math.min(1d, Math.min(value, mNormalizedMax)));
        invalidate();
    }

    private void setNormalizedMax(double value) {
        // Example: with the minimum at 0.3, asking for 0.1 gives 0.3, and asking for 1.4 gives 1.
        mNormalizedMax = Math.max(0d, Math.min(1d, Math.max(value, mNormalizedMin)));
        invalidate();
    }

    /**
     * Called when the selection changes: during a drag only if notifying while dragging, and always
     * once the finger lifts (with stoppedTracking true).
     */
    protected void onSelectedValuesChanged(boolean stoppedTracking) {
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Example: bounds 18 and 65 with fraction 0.5 give 41.5, which Math.round turns into 42
        // for an Integer bar.
        double value = mAbsoluteMinValue + normalized * (mAbsoluteMaxValue - mAbsoluteMinValue);
        if (mAbsoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (mAbsoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (mAbsoluteMin instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    private double valueToNormalized(T value) {
        // Not clamped here; setNormalizedMin and setNormalizedMax clamp the result.
        return (value.doubleValue() - mAbsoluteMinValue) / (mAbsoluteMaxValue - mAbsoluteMinValue);
    }

    private float normalizedToScreen(double normalized) {
        // Example: left and right padding of 16, a 24px radius and a 400px view give a start of 40
        // and a width of 400-32-48 = 320, so fraction 0.5 lands at x 200.
        float start = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        return (float) (start + normalized * width);
    }

    private double screenToNormalized(float x) {
        float start = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        // Before layout, or when padding and thumbs fill the view, every touch maps to 0.
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - start) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses 200px when the parent sets no width limit. The height is the thumb diameter plus
        // padding only, which leaves labels outside it.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical centre of the padded area, shared by the track, the thumbs and the label
        // offset.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = normalizedToScreen(0d);
        float right = normalizedToScreen(1d);
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(INACTIVE_LINE_COLOR);
        // The grey full track is drawn first, then the selected span over it in the chosen colour.
        canvas.drawRect(left, centerY - mLineHeight / 2f, right, centerY + mLineHeight / 2f, mPaint);
        mPaint.setColor(mDefaultColor);
        canvas.drawRect(minX, centerY - mLineHeight / 2f, maxX, centerY + mLineHeight / 2f, mPaint);

        drawThumb(canvas, minX, centerY, mPressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, centerY, mPressedThumb == Thumb.MAX);

        if (mTextFormatter != null) {
            drawLabel(canvas, mTextFormatter.format(getSelectedMinValue()), minX, centerY);
            drawLabel(canvas, mTextFormatter.format(getSelectedMaxValue()), maxX, centerY);
        }
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        mPaint.setColor(mDefaultColor);
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
        mPaint.setColor(pressed ? mDefaultColor : Color.WHITE);
        // A pressed thumb is filled solid; otherwise it gets a white centre at half the radius.
        canvas.drawCircle(x, y, mThumbRadius * 0.5f, mPaint);
    }

    private void drawLabel(Canvas canvas, String text, float x, float centerY) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The paint's CENTER alignment centres the label on the thumb, and the y passed here is
        // the text baseline.
        canvas.drawText(text, x, centerY + mTextOffsetY, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume touches, so they pass to its parents.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = closestThumb(event.getX());
                setPressed(true);
                // Keeps a scrolling parent from taking the gesture during the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch point straight away on down.
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != null) {
                    trackTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != null) {
                    // A cancel keeps the last tracked position and only a real lift moves to the
                    // final x, but onSelectedValuesChanged(true) runs for both.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTouch(event.getX());
                    }
                    mPressedThumb = null;
                    setPressed(false);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    invalidate();
                    onSelectedValuesChanged(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The thumb nearer the touch is taken; when both sit together, the side of the touch decides.
     */
    private Thumb closestThumb(float x) {
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);
        if (minX == maxX) {
            // Example: with both thumbs at 1.0, every touch takes MIN, the only thumb that can
            // still move; with both at 0.2, a touch to the right takes MAX.
            return x < minX || mNormalizedMax >= 1d ? Thumb.MIN : Thumb.MAX;
        }
        // A touch exactly halfway between the thumbs goes to MIN.
        return Math.abs(x - minX) <= Math.abs(x - maxX) ? Thumb.MIN : Thumb.MAX;
    }

    private void trackTouch(float x) {
        double normalized = screenToNormalized(x);
        // The read values are compared, not the fractions, so on an Integer bar a move too small
        // to change the rounded value does not notify.
        T before = mPressedThumb == Thumb.MIN ? getSelectedMinValue() : getSelectedMaxValue();
        if (mPressedThumb == Thumb.MIN) {
            setNormalizedMin(normalized);
        } else {
            setNormalizedMax(normalized);
        }
        T after = mPressedThumb == Thumb.MIN ? getSelectedMinValue() : getSelectedMaxValue();
        if (mNotifyWhileDragging && !after.equals(before)) {
            onSelectedValuesChanged(false);
        }
    }
}
