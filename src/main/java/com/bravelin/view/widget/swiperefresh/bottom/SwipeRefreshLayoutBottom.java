/*
 * Hosts one content child plus a circular spinner view laid out just below its bottom edge.
 * mCurrentOffset shifts the spinner upward through a translation, and every offset change goes
 * through setOffset, which hides the spinner at 0. A drag starts only when the content cannot
 * scroll further down and the finger moves up past the touch slop; half of the finger's travel
 * then becomes the offset through moveSpinner. On release past the final offset, setRefreshing
 * parks the spinner there and calls the listener. On a shorter release or a cancel,
 * animateOffsetTo slides it back to 0.
 */
package com.bravelin.view.widget.swiperefresh.bottom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * Pull-to-refresh from the bottom: when its content cannot scroll further down, pulling it up
 * brings a spinner in from the bottom edge, and letting go far enough refreshes. While refreshing
 * the spinner rests at the final offset above the bottom edge.
 */
public class SwipeRefreshLayoutBottom extends ViewGroup {
    private static final int CIRCLE_DIAMETER_DP = 40;
    private static final int DEFAULT_FINAL_OFFSET_DP = 64;
    private static final int CIRCLE_BACKGROUND = 0xFFFAFAFA;
    /**
     * The spinner moves half as far as the finger: a 200 px drag gives a 100 px offset.
     */
    private static final float DRAG_RATE = 0.5f;
    private static final int ANIMATION_DURATION_MS = 200;
    /**
     * Limits the arc drawn while pulling to 0.8 of a full circle.
     */
    private static final float MAX_PROGRESS_ANGLE = 0.8f;

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * The first child that is not the spinner, found on first use and cached after that.
     */
    private View mTarget;
    private final ImageView mCircleView;
    private final ShapeDrawable mCircleBackground;
    private final CircularProgressDrawable mProgress;
    private final int mCircleDiameter;
    private final int mTouchSlop;
    private int mSpinnerFinalOffset;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mIsBeingDragged;
    private float mInitialDownY;
    /**
     * Set to the down position minus the slop, so the overscroll starts near 0 at the moment
     * dragging begins.
     */
    private float mInitialMotionY;
    /**
     * How far the spinner's top is above the bottom edge; 0 hides it just below the edge.
     */
    private float mCurrentOffset;
    private ValueAnimator mOffsetAnimator;

    public SwipeRefreshLayoutBottom(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The dp constants are converted to pixels. At density 2, the diameter becomes 80 px and
        // the final offset 128 px.
        mCircleDiameter = (int) (CIRCLE_DIAMETER_DP * density);
        mSpinnerFinalOffset = (int) (DEFAULT_FINAL_OFFSET_DP * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mCircleBackground = new ShapeDrawable(new OvalShape());
        mCircleBackground.getPaint().setColor(CIRCLE_BACKGROUND);
        mProgress = new CircularProgressDrawable(context);
        mProgress.setStyle(CircularProgressDrawable.DEFAULT);
        mCircleView = new ImageView(context);
        mCircleView.setBackground(mCircleBackground);
        mCircleView.setImageDrawable(mProgress);
        mCircleView.setElevation(4 * density);
        // The spinner starts hidden and is added before any content child; getTarget skips it by
        // identity.
        mCircleView.setVisibility(GONE);
        addView(mCircleView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setColorSchemeColors(int... colors) {
        mProgress.setColorSchemeColors(colors);
    }

    public void setColorSchemeResources(int... colorResIds) {
        // Resolves each colour resource id to a colour value, keeping the same order.
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        setColorSchemeColors(colors);
    }

    public void setProgressBackgroundColorSchemeColor(int color) {
        mCircleBackground.getPaint().setColor(color);
        mCircleView.invalidate();
    }

    /**
     * Distance from the bottom edge to the top of the spinner while refreshing.
     */
    public void setSpinnerFinalOffset(int offset) {
        mSpinnerFinalOffset = offset;
        if (mRefreshing) {
            // While refreshing, the spinner jumps to the new offset at once.
            setOffset(offset);
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows or hides the refreshing spinner; the listener is not called.
     */
    public void setRefreshing(boolean refreshing) {
        setRefreshing(refreshing, false);
    }

    private void setRefreshing(boolean refreshing, boolean notify) {
        // Returns early when the wheel is already refreshing, or when it is not refreshing and the
        // spinner is already at 0. Turning refreshing off while the spinner is still out slides it
        // back.
        if (mRefreshing == refreshing && (refreshing || mCurrentOffset == 0)) {
            return;
        }
        mRefreshing = refreshing;
        if (refreshing) {
            mCircleView.setVisibility(VISIBLE);
            // The refreshing spinner spins at full opacity with no arrow.
            mProgress.setArrowEnabled(false);
            mProgress.setAlpha(255);
            mProgress.start();
            animateOffsetTo(mSpinnerFinalOffset);
            // The listener is called only from a user's release; setRefreshing(boolean) always
            // passes false.
            if (notify && mListener != null) {
                mListener.onRefresh();
            }
        } else {
            mProgress.stop();
            animateOffsetTo(0);
        }
    }

    private View getTarget() {
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mCircleView) {
                    mTarget = child;
                    break;
                }
            }
        }
        return mTarget;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View target = getTarget();
        if (target != null) {
            // The content fills the area inside the padding exactly.
            target.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        // The spinner is always a square of the circle diameter.
        mCircleView.measure(MeasureSpec.makeMeasureSpec(mCircleDiameter, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mCircleDiameter, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        View target = getTarget();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(),
                    width - getPaddingRight(), height - getPaddingBottom());
        }
        // Laid out just below the bottom edge; the offset moves it up into view.
        int left = (width - mCircleDiameter) / 2;
        // Reapplies the current offset as a translation, so the spinner keeps its place across
        // relayouts.
        mCircleView.layout(left, height, left + mCircleDiameter, height + mCircleDiameter);
        mCircleView.setTranslationY(-mCurrentOffset);
    }

    private boolean canChildScrollDown() {
        View target = getTarget();
        // A positive direction asks whether the content can still scroll to show more below it.
        // Pulling up only begins once it cannot.
        return target != null && target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, or while the content can still scroll, every gesture is left to the
        // content.
        if (!isEnabled() || mRefreshing || canChildScrollDown()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mInitialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragging(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
        }
        return mIsBeingDragged;
    }

    private void startDragging(float y) {
        // Moving up lowers y. With a slop of 16, a down at 500 and a move to 480, the travel of 20
        // starts the drag and the start point becomes 484.
        if (!mIsBeingDragged && mInitialDownY - y > mTouchSlop) {
            mIsBeingDragged = true;
            mInitialMotionY = mInitialDownY - mTouchSlop;
            // 76 of 255 keeps the spinner dim until the pull reaches the final offset.
            mProgress.setAlpha(76);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollDown()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mInitialDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                startDragging(ev.getY());
                if (mIsBeingDragged) {
                    // With a start point of 484 and the finger at 284, the overscroll is 200 * 0.5
                    // = 100.
                    float overscroll = (mInitialMotionY - ev.getY()) * DRAG_RATE;
                    // When the finger is back below the start point, the spinner is hidden and the
                    // move is not consumed.
                    if (overscroll <= 0) {
                        setOffset(0);
                        return false;
                    }
                    moveSpinner(overscroll);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    float overscroll = (mInitialMotionY - ev.getY()) * DRAG_RATE;
                    mIsBeingDragged = false;
                    // With a final offset of 128 px, releasing at an overscroll of 150 starts a
                    // refresh, while 100 slides the spinner back.
                    if (overscroll > mSpinnerFinalOffset) {
                        setRefreshing(true, true);
                    } else {
                        mProgress.setArrowEnabled(false);
                        animateOffsetTo(0);
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                animateOffsetTo(0);
                return false;
            default:
                // Other actions, such as extra pointers, are consumed so the gesture stays with
                // this view.
                return true;
        }
    }

    /**
     * Follows the finger up to twice the final offset, drawing more of the arrow the further it
     * goes.
     */
    private void moveSpinner(float overscroll) {
        cancelOffsetAnimator();
        mCircleView.setVisibility(VISIBLE);
        mProgress.setArrowEnabled(true);
        // An overscroll of 64 against a final offset of 128 gives 0.5: a trim of 0.4, an arrow
        // scale of 0.5, a rotation of 0.25, and low alpha until 1 is reached.
        float percent = Math.min(1f, overscroll / mSpinnerFinalOffset);
        mProgress.setAlpha(percent >= 1f ? 255 : 76);
        mProgress.setStartEndTrim(0f, Math.min(MAX_PROGRESS_ANGLE, percent * MAX_PROGRESS_ANGLE));
        mProgress.setArrowScale(percent);
        mProgress.setProgressRotation(0.5f * percent);
        setOffset(Math.min(overscroll, 2f * mSpinnerFinalOffset));
    }

    private void setOffset(float offset) {
        mCurrentOffset = offset;
        mCircleView.setTranslationY(-offset);
        // At 0 the spinner is hidden unless a refresh is running, so a refreshing spinner stays
        // visible.
        if (offset <= 0 && !mRefreshing) {
            mCircleView.setVisibility(GONE);
        }
    }

    private void animateOffsetTo(float offset) {
        cancelOffsetAnimator();
        // Starting from the current offset lets a slide interrupted by a new drag or a state
        // change continue smoothly.
        mOffsetAnimator = ValueAnimator.ofFloat(mCurrentOffset, offset);
        mOffsetAnimator.setDuration(ANIMATION_DURATION_MS);
        mOffsetAnimator.setInterpolator(new DecelerateInterpolator(2f));
        mOffsetAnimator.addUpdateListener(animation -> setOffset((float) animation.getAnimatedValue()));
        mOffsetAnimator.start();
    }

    private void cancelOffsetAnimator() {
        if (mOffsetAnimator != null) {
            // Cancelling stops the previous slide before a new one or a finger-driven move takes
            // over the offset.
            mOffsetAnimator.cancel();
            mOffsetAnimator = null;
        }
    }
}
