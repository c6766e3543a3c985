/*
 * Draws one dot per adapter page of an attached ViewPager and slides the highlighted dot along
 * with the pager's scroll. setViewPager registers the view as the pager's page-change listener.
 * onPageScrolled then stores a page index and a fractional offset, and onDraw places the fill dot
 * at their sum. The measured size and every dot position come from the adapter's count through
 * getCount, so a pager without an adapter gives an empty row. Taps reuse the same dot geometry to
 * decide whether they land left or right of the current dot.
 */
package com.bravelin.view.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of filled dots, one per page of a ViewPager: the current page's dot in the fill colour,
 * the others in the stroke colour; the current dot follows the pager while it is swiped. A tap
 * left or right of the current dot turns one page, unless touch is disabled.
 */
public class CirclePageIndicatorFull extends View implements ViewPager.OnPageChangeListener {
    /**
     * Sizes in dp; the constructor multiplies them by the display density once, so they stay fixed
     * for the view's lifetime.
     */
    private static final int RADIUS_DP = 3;
    private static final int GAP_DP = 6;

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private ViewPager mViewPager;
    /**
     * mCurrentPage plus mPageOffset is where the fill dot is drawn; page 2 with offset 0.5 puts it
     * halfway between dots 2 and 3.
     */
    private int mCurrentPage;
    private float mPageOffset;
    private boolean mDisableTouch;

    public CirclePageIndicatorFull(Context context) {
        this(context, null);
    }

    public CirclePageIndicatorFull(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        mGap = GAP_DP * density;
        mPagePaint.setStyle(Paint.Style.FILL);
        mPagePaint.setColor(0x88FFFFFF);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.WHITE);
    }

    /**
     * Colour of the other pages' dots.
     */
    public void setStrokeColor(int color) {
        mPagePaint.setColor(color);
        invalidate();
    }

    /**
     * Colour of the current page's dot.
     */
    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    public void setDisableTouch(boolean disableTouch) {
        mDisableTouch = disableTouch;
    }

    public void setViewPager(ViewPager viewPager) {
        // Attaching the same pager again only re-reads its current item, so the listener is never
        // added twice.
        if (viewPager != null && mViewPager == viewPager) {
            mCurrentPage = viewPager.getCurrentItem();
            requestLayout();
            invalidate();
            return;
        }
        // The old pager is detached first so it can no longer move this view; passing null only
        // detaches.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            mCurrentPage = viewPager.getCurrentItem();
        }
        // Without this reset a stale fraction from the old pager would keep the fill dot off its
        // page.
        mPageOffset = 0;
        // The page count, and so the measured width, may have changed with the pager.
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            return;
        }
        mViewPager.setCurrentItem(item);
        // Mirrored locally so the fill dot moves to item without waiting for a scroll callback.
        mCurrentPage = item;
        invalidate();
    }

    private int getCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Row width plus padding, plus one pixel for what the int cast truncates; at density 2
        // with 3 pages, r is 6 and gap 12, so 36 + 24 = 60 px before padding. Math.max keeps a
        // zero count from giving a negative gap term.
        int width = (int) (count * 2 * mRadius + Math.max(0, count - 1) * mGap) + getPaddingLeft() + getPaddingRight() + 1;
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * X of the centre of dot page, the row being centred in the view.
     */
    private float getDotX(float page) {
        int count = getCount();
        // Same row width as onMeasure; any slack is split evenly on both sides. With a 100 px wide
        // view, no padding and the 60 px row above, start is 20, dot 0 sits at 26 and each later
        // dot 24 px further on.
        float rowWidth = count * 2 * mRadius + Math.max(0, count - 1) * mGap;
        float start = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        return start + mRadius + page * (2 * mRadius + mGap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // No adapter or an empty adapter draws nothing.
        if (count == 0) {
            return;
        }
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke dots are drawn first so the fill dot is painted over its own slot.
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(getDotX(i), cy, mRadius, mPagePaint);
        }
        canvas.drawCircle(getDotX(mCurrentPage + mPageOffset), cy, mRadius, mFillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here refuses ACTION_DOWN, so no later event of that gesture reaches this
        // view.
        if (mDisableTouch || mViewPager == null || getCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is what lets the matching ACTION_UP arrive.
                return true;
            case MotionEvent.ACTION_UP: {
                float current = getDotX(mCurrentPage);
                // Only taps more than one radius beyond the current dot's centre count; a tap on
                // the dot itself, or past the first or last page, changes nothing.
                if (event.getX() < current - mRadius && mCurrentPage > 0) {
                    mViewPager.setCurrentItem(mCurrentPage - 1);
                } else if (event.getX() > current + mRadius && mCurrentPage < getCount() - 1) {
                    mViewPager.setCurrentItem(mCurrentPage + 1);
                }
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the left edge of the scroll and positionOffset its fraction
        // toward the next one.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // A selection is taken only when no scroll fraction is pending; during a swipe
        // onPageScrolled keeps setting the position.
        if (mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
    }

    /**
     * Nothing to do: drawing depends only on the page and offset.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
