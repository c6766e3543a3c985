/*
 * Draws the normal seek bar, then a text label at the thumb position on top of it. The label's x
 * follows the thumb drawable's bounds, or the progress fraction of the track when there is no
 * thumb. Its y centres the text on the view's height before the offset is added.
 */
package com.bravelin.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar that writes a label for the current progress at the thumb, centred on it horizontally
 * and moved down by the text offset (negative moves it up). The label comes from the formatter,
 * or is the progress number without one.
 */
public class TextThumbSeekBar extends AppCompatSeekBar {
    private static final int DEFAULT_TEXT_SIZE_SP = 12;

    public interface ProgressTextFormatter {
        String format(int progress);
    }

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();
    private ProgressTextFormatter mFormatter;
    /**
     * Pixels added to the baseline. At 0 the text stays vertically centred.
     */
    private int mTextOffsetY;

    public TextThumbSeekBar(Context context) {
        super(context);
        init();
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
    }

    /**
     * Returns the live paint, so a caller can change its colour or size. Changes show at the next
     * draw.
     */
    public TextPaint getTextPaint() {
        return mTextPaint;
    }

    public void setTextFormatter(ProgressTextFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setTextOffsetY(int offsetY) {
        mTextOffsetY = offsetY;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int progress = getProgress();
        String text = mFormatter != null ? mFormatter.format(progress) : String.valueOf(progress);
        // A formatter that returns null or empty text hides the label for that progress.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Drawable thumb = getThumb();
        float x;
        if (thumb != null) {
            // The seek bar draws its thumb shifted by left padding minus thumb offset. Adding both
            // to the bounds' centre gives the thumb centre in view coordinates.
            x = getPaddingLeft() - getThumbOffset() + thumb.getBounds().centerX();
        } else {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // Width 200 and progress 25 of max 100 give padding + 50. A max of 0 pins the label to
            // the left.
            x = getPaddingLeft() + (getMax() > 0 ? width * (float) progress / getMax() : 0);
        }
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // drawText takes a baseline, so half the text height is added to centre the glyphs. Height
        // 40 and text height 10 give 25, before the offset.
        float y = getHeight() / 2f + mTextBounds.height() / 2f + mTextOffsetY;
        canvas.drawText(text, x, y, mTextPaint);
    }
}
