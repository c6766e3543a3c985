/*
 * Lays out PerformanceBlock children as a timetable grid: each block's left and right edges come
 * from the time ruler's offsets for its start and finish, and its top comes from the area ruler's
 * offset for its area, with a fixed performance height. Both rulers must be set through their
 * setters; until then onMeasure asks for zero size and onLayout positions nothing. Its own size is
 * the time ruler's measured width by the area ruler's measured height. Drawing puts hourly
 * vertical dividers and a current-time line under the children. updateBlocks filters blocks by
 * star and reports which areas still show any, and getPerformanceToHighlight picks the child most
 * visible within a given view.
 */
package com.bravelin.view.widget.timetable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class PerformanceTableView extends ViewGroup {

    /**
     * The default colours and widths below are replaced by styled attributes when the theme
     * defines them.
     */
    private int mDividerColor = 0xFF515151;
    private Paint mDividerPaint;
    private float mDividerWidth;
    private int mDividerSubColor = 0x99878787;
    private Paint mNowViewPaint;
    private float mNowViewWidth = 4;
    private int mNowViewColor = 0xFFFF0000;
    private TimeRulerView mTimeRulerView;
    private AreaRulerView mAreaRulerView;
    private int mPrimaryColor;
    private int mPrimaryTextColor;

    public PerformanceTableView(Context context) {
        this(context, null);
    }

    public PerformanceTableView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.ptv_PerformanceTableStyle);
    }

    public PerformanceTableView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ViewGroups skip their own drawing pass by default; this turns it on.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        final TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.PerformanceTable, defStyleAttr, 0);
        mDividerColor = typedArray.getColor(R.styleable.PerformanceTable_ptv_dividerColor,
                mDividerColor);

        mDividerSubColor = typedArray.getColor(R.styleable.PerformanceTable_ptv_dividerSubColor,
                mDividerSubColor);

        mDividerWidth = typedArray.getDimension(R.styleable.PerformanceTable_ptv_dividerWidth,
                mDividerWidth);

        mNowViewWidth = typedArray.getDimension(R.styleable
                .PerformanceTable_ptv_nowViewWidth, mNowViewWidth);

        mNowViewColor = typedArray.getColor(R.styleable.PerformanceTable_ptv_nowViewColor,
                mNowViewColor);

        typedArray.recycle();

        mNowViewPaint = new Paint();
        mNowViewPaint.setColor(mNowViewColor);
        mNowViewPaint.setStrokeWidth(mNowViewWidth);
        mNowViewPaint.setStyle(Paint.Style.STROKE);

        mDividerPaint = new Paint();
        mDividerPaint.setColor(mDividerColor);
        mDividerPaint.setStrokeWidth(mDividerWidth);
        mDividerPaint.setStyle(Paint.Style.STROKE);
    }

    public void setDividerColor(int dividerColor) {
        mDividerColor = dividerColor;
        mDividerPaint.setColor(mDividerColor);
    }

    public void setNowViewColor(int nowViewColor) {
        mNowViewColor = nowViewColor;
        mNowViewPaint.setColor(mNowViewColor);
    }

    /**
     * The rulers are only referenced, not added as children; measure, layout and drawing read
     * their sizes and offsets.
     */
    public void setAreaRulerView(AreaRulerView areaRulerView) {
        mAreaRulerView = areaRulerView;
    }

    public void setTimeRulerView(TimeRulerView timeRulerView) {
        mTimeRulerView = timeRulerView;
    }

    /**
     * Blocks are positioned by onLayout from their performance data, so any layout params are
     * ignored.
     */
    public void addBlock(PerformanceBlock block) {
        addView(block);
    }

    public void clearBlocks() {
        removeAllViews();
    }

    private void ensureChildren() {
        if (mTimeRulerView == null)
            throw new IllegalStateException("Time ruler must be set before.");
        if (mAreaRulerView == null)
            throw new IllegalStateException("Area ruler must be set before.");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (mTimeRulerView != null && mAreaRulerView != null) {
            // Both rulers are measured with this view's own specs so their sizes are current
            // before being copied.
            mTimeRulerView.measure(widthMeasureSpec, heightMeasureSpec);
            mAreaRulerView.measure(widthMeasureSpec, heightMeasureSpec);
            width = mTimeRulerView.getMeasuredWidth();
            height = mAreaRulerView.getMeasuredHeight();
        }
        // resolveSize fits the ruler-derived size to what the parent allows.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mTimeRulerView != null && mAreaRulerView != null) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                // Hidden blocks and children that are not blocks get no layout pass here.
                if (view.getVisibility() != View.GONE && view instanceof PerformanceBlock) {
                    PerformanceBlock block = (PerformanceBlock) view;
                    Integer areaId = block.getAreaId();
                    int top = mAreaRulerView.getAreaVerticalOffset(areaId);
                    int bottom = top + mAreaRulerView.getPerformanceHeight();
                    // The incoming l and r are overwritten with each block's own edges; the parent
                    // bounds are not used.
                    l = mTimeRulerView.getTimeHorizontalOffset(block.getStart());
                    r = mTimeRulerView.getTimeHorizontalOffset(block.getFinish());
                    block.layout(
                            l,
                            top,
                            r,
                            bottom);
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        TimeRulerView timeRulerView = mTimeRulerView;
        // Without a time ruler or its dates nothing is drawn at all, children included.
        if (timeRulerView == null || timeRulerView.getStartDate() == null
                || timeRulerView.getEndDate() == null)
            return;

        canvas.save();

        Paint nowPaint = mNowViewPaint;
        final Paint dividersPaint = mDividerPaint;
        final int width = getWidth();
        final int height = getHeight();
        final long end = timeRulerView.getEndDate().getTimeInMillis();
        // Cloned so stepping through the hours leaves the ruler's start date unchanged.
        Calendar date = (Calendar) timeRulerView.getStartDate().clone();
        // One divider every 60 minutes from the start up to and including the end, so a span from
        // 18:00 to 21:00 draws four lines.
        while (date.getTimeInMillis() <= end) {
            float x = timeRulerView.getTimeHorizontalOffset(date);
            canvas.drawLine(x, 0, x, height, dividersPaint);
            date.add(Calendar.MINUTE, 60);
        }

        // The now line is drawn only when the current time maps inside the view's width.
        int now = timeRulerView.getTimeHorizontalOffset(Tools.getNow());
        if (now >= 0 && now <= width)
            canvas.drawLine(now, 0, now, height, nowPaint);

        // Children are drawn after the lines, so blocks cover them.
        super.dispatchDraw(canvas);

        canvas.restore();
    }

    /**
     * Returns the visible child with the largest area on screen shared with the given view, as
     * computed by ViewHelper; ties keep the earlier child, and the result is null when no child
     * overlaps by more than zero.
     */
    public View getPerformanceToHighlight(View view) {
        int bestI = -1, bestArea = 0;
        int count = getChildCount();
        if (count == 0)
            return null;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;
            int guessArea = ViewHelper.getViewAreaOnScreen(view, child);
            if (bestArea < guessArea) {
                bestArea = guessArea;
                bestI = i;
            }
        }
        return bestI > -1 ? getChildAt(bestI) : null;
    }

    /**
     * return areas Id with one or more performances visible.
     *
     * @param starredOnly show only the starred performances
     * @return the area ids of the visible performances
     */
    public Set<Integer> updateBlocks(boolean starredOnly) {
        Set<Integer> areas = new HashSet<>();
        // An empty set comes back while the rulers are not set.
        if (mTimeRulerView == null || mAreaRulerView == null)
            return areas;

        boolean visible;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof PerformanceBlock) {
                PerformanceBlock block = (PerformanceBlock) view;
                // With starredOnly false every block is shown; otherwise only blocks whose star is
                // on.
                visible = !starredOnly || block.isStarVisible();
                ViewHelper.setVisible(block, visible);
                if (visible)
                    areas.add(block.getAreaId());
            }
        }
        return areas;
    }
}
