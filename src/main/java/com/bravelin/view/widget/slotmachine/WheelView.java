/*
 * Draws a vertical reel of adapter-supplied item views straight onto the canvas and moves it
 * through one shared double, mPosition, counted in items. A free spin re-posts a frame runnable
 * that lowers mPosition by speed times elapsed time, while stopScrolling and animated
 * setCurrentItem hand a target to a single ValueAnimator. Spin frames and animation steps both go
 * through setPosition, which wraps or clamps the value and invalidates. onDraw rebuilds the
 * visible rows from mPosition on every draw, reusing the view last kept for each slot. mScrolling
 * and mNotifyScrolling are shared by all movement paths, so chained moves such as a spin followed
 * by its stop report one start and one finish.
 */
package com.bravelin.view.widget.slotmachine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.bravelin.view.widget.slotmachine.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items, like a slot machine reel. It can spin freely (scroll), slow down to
 * rest on an item (stopScrolling) or turn to a given item (setCurrentItem); scrolling listeners
 * hear when it starts moving and when it comes to rest. Items come from a WheelViewAdapter and
 * move downwards while spinning.
 */
public class WheelView extends View {
    /**
     * Rows reserved by onMeasure: the wrapped height is three items tall.
     */
    private static final int DEFAULT_VISIBLE_ITEMS = 3;
    /**
     * Milliseconds per item turned by an animated setCurrentItem, with one item as the floor; a
     * turn of 2.5 items lasts 1000 ms.
     */
    private static final int ITEM_TURN_DURATION_MS = 400;
    /**
     * Delay between spin frames; the motion uses measured elapsed time, so a late frame moves
     * further rather than slowing the spin.
     */
    private static final long FRAME_MS = 16;
    private static final int[] SHADOW_COLORS = new int[]{0xFF111111, 0x00AAAAAA, 0x00AAAAAA};

    /**
     * Null until setViewAdapter; getItemsCount then reports 0, so drawing and setCurrentItem do
     * nothing.
     */
    private WheelViewAdapter mAdapter;
    /**
     * Position on the wheel in items: a whole number means that item sits in the centre.
     */
    private double mPosition;
    private boolean mCyclic;
    private boolean mDrawShadows = true;
    private int mForegroundColor;
    /**
     * Read when animateTo builds its animator, so a new interpolator applies from the next move
     * on.
     */
    private Interpolator mInterpolator = new DecelerateInterpolator();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();

    /**
     * True from the first startScrolling of a movement until finishScrolling; while it is set, new
     * moves join the current movement instead of starting a new one.
     */
    private boolean mScrolling;
    /**
     * Whether the scrolling listeners hear of the current movement.
     */
    private boolean mNotifyScrolling = true;
    /**
     * Items per second of a free spin, 0 when not spinning.
     */
    private double mSpinSpeed;
    /**
     * Uptime of the last spin frame, reset by scroll and on reattach so the first frame does not
     * count time before spinning or while detached.
     */
    private long mLastFrameMillis;
    /**
     * The running turn, or null when none; cancelAnimator and a normal end both clear it.
     */
    private ValueAnimator mAnimator;

    /**
     * Only passed to the adapter as the parent argument; this view draws the item views itself.
     */
    private final LinearLayout mItemsParent;
    /**
     * Item views kept by drawing slot: slot k holds the view last drawn k rows from the top,
     * offered back to the adapter as the convert view.
     */
    private final List<View> mItemViews = new ArrayList<>();
    /**
     * Measured from item 0 once and cached; 0 means not yet measured, and setViewAdapter resets it
     * to force a new measurement.
     */
    private int mItemHeight;
    private int mItemWidth;
    private final Paint mForegroundPaint = new Paint();
    private final GradientDrawable mTopShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOW_COLORS);
    private final GradientDrawable mBottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOW_COLORS);

    /**
     * Each frame lowers mPosition by speed times the elapsed uptime, so a positive speed moves
     * items downwards; 10 items/s over a 32 ms gap moves 0.32 items. The runnable re-posts itself
     * while the speed is non-zero.
     */
    private final Runnable mSpinFrame = new Runnable() {
        @Override
        public void run() {
            // stopScrolling and setCurrentItem zero the speed, which ends the chain even if a
            // frame was already queued.
            if (mSpinSpeed == 0) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            double seconds = (now - mLastFrameMillis) / 1000.0;
            mLastFrameMillis = now;
            setPosition(mPosition - mSpinSpeed * seconds);
            postDelayed(this, FRAME_MS);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsParent = new LinearLayout(context);
        mItemsParent.setOrientation(LinearLayout.VERTICAL);
        // Centre lines are two density-independent pixels thick.
        mForegroundPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        // Old item views came from the previous adapter, so they are dropped rather than offered
        // as convert views; with mItemHeight at 0, item 0 of the new adapter is measured next.
        mItemViews.clear();
        mItemHeight = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void setDrawShadows(boolean drawShadows) {
        mDrawShadows = drawShadows;
        invalidate();
    }

    /**
     * Colour of the lines marking the centre item; 0 draws none.
     */
    public void setWheelForeground(int color) {
        mForegroundColor = color;
        mForegroundPaint.setColor(color);
        invalidate();
    }

    /**
     * Shapes the slowing down of stopScrolling and the turns of setCurrentItem.
     */
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /**
     * Spins freely at itemsPerSecond until stopScrolling.
     */
    public void scroll(int itemsPerSecond) {
        // A running turn is cancelled without finishing scrolling, so a spin started during a stop
        // stays part of the same movement for listeners.
        cancelAnimator();
        mSpinSpeed = itemsPerSecond;
        mLastFrameMillis = SystemClock.uptimeMillis();
        // Removing first keeps a single frame chain running when scroll is called again while
        // spinning.
        removeCallbacks(mSpinFrame);
        postDelayed(mSpinFrame, FRAME_MS);
        // Only a fresh movement is reported; a spin that joins one already under way keeps that
        // movement's notify setting.
        if (!mScrolling) {
            mNotifyScrolling = true;
        }
        startScrolling();
    }

    /**
     * Slows a free spin down to rest after turning about the given number of items more.
     */
    public void stopScrolling(int items) {
        // There is nothing to stop unless a free spin is running; a turn from setCurrentItem is
        // left alone.
        if (mSpinSpeed == 0) {
            return;
        }
        double speed = mSpinSpeed;
        mSpinSpeed = 0;
        removeCallbacks(mSpinFrame);
        // The target is a whole item past the current position in the spin's direction. Position
        // 7.3, speed 10 and items 5 give round(2.3) = 2, and the duration below is 3000 * 5 / 10 =
        // 1500 ms.
        double target = Math.round(mPosition - Math.signum(speed) * items);
        // With a decelerating curve the turn starts at about the spinning speed.
        long duration = (long) (3000 * Math.abs(items / speed));
        animateTo(target, duration, mNotifyScrolling);
    }

    /**
     * Shows item index in the centre; animated, the wheel turns there the shorter way round.
     *
     * @param notifyScrolling whether the scrolling listeners hear of this turn; one that ends a
     *                        movement under way is heard as that movement was
     */
    public void setCurrentItem(int index, boolean animated, boolean notifyScrolling) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (mCyclic) {
            // Wrapping copes with negative input: count 5 and index -1 give 4.
            index = ((index % count) + count) % count;
        } else {
            // Without cycling, out-of-range indexes are clamped to the first or last item.
            index = Math.max(0, Math.min(count - 1, index));
        }
        mSpinSpeed = 0;
        removeCallbacks(mSpinFrame);
        if (!animated) {
            // Jumping ends any movement at once, and listeners hear it finish if one was running.
            cancelAnimator();
            mPosition = index;
            if (mScrolling) {
                finishScrolling();
            }
            invalidate();
            return;
        }
        double delta = index - mPosition;
        // The difference is reduced modulo count and folded to at most half a turn. With count 10,
        // position 9 and index 1, the difference -8 becomes 2, so the wheel turns forward two
        // items to 11, which setPosition wraps to 1.
        if (mCyclic) {
            delta = delta % count;
            if (delta > count / 2.0) {
                delta -= count;
            } else if (delta < -count / 2.0) {
                delta += count;
            }
        }
        // A zero turn is skipped only when idle; during a movement it still runs, for at least 400
        // ms, so the movement ends and listeners hear it finish.
        if (Math.abs(delta) < 1e-6 && !mScrolling) {
            return;
        }
        long duration = (long) (ITEM_TURN_DURATION_MS * Math.max(1, Math.abs(delta)));
        animateTo(mPosition + delta, duration, notifyScrolling);
    }

    private void animateTo(final double target, long duration, boolean notifyScrolling) {
        cancelAnimator();
        // Only a new movement takes the caller's notify choice; a turn that continues one keeps
        // how that movement is reported.
        if (!mScrolling) {
            mNotifyScrolling = notifyScrolling;
        }
        // The start is captured after cancelling, so the turn begins wherever the cancelled move
        // left the wheel.
        final double start = mPosition;
        startScrolling();
        // The animated 0-to-1 fraction is scaled over start..target, so start 2, target 5 and
        // fraction 0.5 give 3.5.
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        // A zero duration, as from stopScrolling with items 0, is raised to 1 ms.
        mAnimator.setDuration(Math.max(1, duration));
        mAnimator.setInterpolator(mInterpolator);
        mAnimator.addUpdateListener(animation ->
                setPosition(start + (target - start) * (float) animation.getAnimatedValue()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Cancel is followed by end, and this flag stops a cancelled turn from jumping to its
            // target or reporting a finish, because the caller that cancelled it is starting a new
            // move.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                mAnimator = null;
                // The wheel is set exactly to the target so it rests on a whole item, whatever the
                // interpolator's last value was.
                setPosition(target);
                finishScrolling();
            }
        });
        mAnimator.start();
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            // The field is cleared before cancelling, so the callbacks fired by cancel never see
            // this animator as the running one.
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void startScrolling() {
        if (mScrolling) {
            return;
        }
        mScrolling = true;
        // mScrolling is set even when silent, so a silent movement that a notified call later
        // joins stays silent to its end.
        if (!mNotifyScrolling) {
            return;
        }
        // Iterating over a copy lets a listener add listeners from its callback without breaking
        // the loop.
        for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    private void finishScrolling() {
        mScrolling = false;
        if (!mNotifyScrolling) {
            return;
        }
        for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    private void setPosition(double position) {
        int count = getItemsCount();
        if (count > 0 && mCyclic) {
            // Kept within one turn so it never grows without bound.
            position = position % count;
            // Java's % keeps the sign, so -0.4 with count 10 becomes 9.6.
            if (position < 0) {
                position += count;
            }
        } else if (count > 0) {
            // Without cycling, the position stops at the first or last item; with no items it is
            // stored unchanged.
            position = Math.max(0, Math.min(count - 1, position));
        }
        mPosition = position;
        invalidate();
    }

    /**
     * The view for item index (any whole number; wrapped when cyclic), measured at its own size.
     */
    private View getItemView(int slot, int index) {
        int count = getItemsCount();
        // The slot's previous view, if there is one, becomes the convert view.
        View convert = slot < mItemViews.size() ? mItemViews.get(slot) : null;
        View view;
        if (mCyclic) {
            index = ((index % count) + count) % count;
        }
        // On a non-cyclic wheel, indexes beyond the list get the adapter's empty item, so the ends
        // show blank rows.
        if (index < 0 || index >= count) {
            view = mAdapter.getEmptyItem(convert, mItemsParent);
        } else {
            view = mAdapter.getItem(index, convert, mItemsParent);
        }
        // A null view leaves the slot's kept view as it was, and the callers skip it.
        if (view == null) {
            return null;
        }
        if (slot < mItemViews.size()) {
            mItemViews.set(slot, view);
        } else {
            mItemViews.add(view);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A positive layout width is used exactly; otherwise the wheel's width is used, or no
        // limit before the wheel has a width. The height is exact only when given, otherwise the
        // item's own.
        int width = params != null && params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(Math.max(0, getWidth()), getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
        int height = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
        // The item is laid out at the origin because no parent places it; onDraw translates the
        // canvas instead.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private void measureItems() {
        // Items are measured once per adapter; with no items the size stays 0.
        if (mItemHeight > 0 || getItemsCount() == 0) {
            return;
        }
        View view = getItemView(0, 0);
        if (view != null) {
            mItemHeight = view.getMeasuredHeight();
            mItemWidth = view.getMeasuredWidth();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureItems();
        int width = mItemWidth + getPaddingLeft() + getPaddingRight();
        // The wrap size is the first item's size plus padding, three rows tall; resolveSize then
        // applies the parent's limits.
        int height = mItemHeight * DEFAULT_VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        measureItems();
        if (mItemHeight <= 0) {
            return;
        }
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        float centerY = (top + bottom) / 2f;
        // Rows drawn on each side of the centre: content 300 px with items 100 px gives ceil(1.5)
        // + 1 = 3, so indexes center-3 to center+4 (eight slots) cover the partial rows at both
        // edges while the wheel moves.
        int half = (int) Math.ceil((bottom - top) / (2.0 * mItemHeight)) + 1;
        int center = (int) Math.floor(mPosition);

        canvas.save();
        canvas.clipRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), bottom);
        int slot = 0;
        for (int i = center - half; i <= center + half + 1; i++, slot++) {
            View view = getItemView(slot, i);
            if (view == null) {
                continue;
            }
            // Item i's top sits (i - mPosition) rows from the centre line, minus half a row; at
            // position 4.25, item 4 is a quarter row above centre.
            float y = centerY + (float) ((i - mPosition) * mItemHeight) - mItemHeight / 2f;
            // Each item is centred horizontally within the padded width.
            float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - view.getMeasuredWidth()) / 2f;
            canvas.save();
            canvas.translate(x, y);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.restore();

        // The lines span the full width, padding included, at the centre item's top and bottom
        // edges.
        if (mForegroundColor != 0) {
            float lineTop = centerY - mItemHeight / 2f;
            float lineBottom = centerY + mItemHeight / 2f;
            canvas.drawLine(0, lineTop, getWidth(), lineTop, mForegroundPaint);
            canvas.drawLine(0, lineBottom, getWidth(), lineBottom, mForegroundPaint);
        }
        if (mDrawShadows) {
            int shadowHeight = (int) (1.5 * mItemHeight);
            // Each shadow covers 1.5 rows but at most half the view, so the two do not overlap; a
            // height of 300 with items of 100 gives 0..150 and 150..300.
            mTopShadow.setBounds(0, 0, getWidth(), Math.min(shadowHeight, getHeight() / 2));
            mTopShadow.draw(canvas);
            mBottomShadow.setBounds(0, Math.max(getHeight() - shadowHeight, getHeight() / 2), getWidth(), getHeight());
            mBottomShadow.draw(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frames stop while detached; mSpinSpeed is kept, so reattaching resumes the spin.
        removeCallbacks(mSpinFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSpinSpeed != 0) {
            // The clock is reset so the first frame after reattach does not jump by the time spent
            // detached.
            mLastFrameMillis = SystemClock.uptimeMillis();
            postDelayed(mSpinFrame, FRAME_MS);
        }
    }
}
