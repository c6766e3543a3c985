package com.bravelin.view.widget.drag;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Dragging down grows the view's height toward its measured full height, and dragging up shrinks
 * it toward its starting height. On release it snaps to one of the two.
 */
public class OnDragDownExpandUpCollapseTouchListener implements View.OnTouchListener {

    // Interpolators for different animations
    private static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();

    private float yWhenAttached;

    // Bounds
    private float maxLeft;
    private float maxRight;
    private float maxTop;
    private float maxBottom;
    private int maxHeight;

    private int width;
    private int height;

    private float dX;
    private float dY;
    private float dH;

    private boolean isInitialized = false;

    /**
     * Set to true by initListener; while false, onTouch consumes nothing.
     */
    private boolean enabled;
    private boolean isDragging;

    private View mParent;
    private View mView;

    // Height threshold below which the view collapses when released
    private float dismissMargin;

    private OnDragActionListener mOnDragActionListener;

    private float xWhenAttached;

    public interface OnDragActionListener {

        void onDragStart(View view);

        /**
         * Called when dragging ends
         *
         * @param view View dragging of what ended
         * @param viewDismissed True if view is collapsed after dragging, false if view is expanded
         */
        void onDragEnd(View view, boolean viewDismissed);

    }

    // Initialize with bounds
    // =================================================================================================================

    /**
     * Initialize drag-to-dismiss rules for the view.<br></br>
     * Size bounds are calculated automatically and drag logic works correctly with paddings and margins
     * When all initialized, drag-dismiss-like touches are automatically processed. <b>Dragging can be interrupted
     * or continued only from inside this class (this touch listener). Do not manually set view's translation during
     * dragging. Similarly, do not override view's onTouchEvent, your actions will be overridden and
     * will result in an unexpected behavior.</b>
     *
     * @param view The view to make draggable
     * @param parent Parent that contains bounds for view dragging. For the view margin calculation use the view's parent.
     *               Must be a parent for the view the dragging will be applied to.
     */
    public OnDragDownExpandUpCollapseTouchListener(View view, View parent, OnDragActionListener listener) {
        initListener(view, parent);
        setOnDragActionListener(listener);
    }

    /**
     * Initialize drag-to-dismiss rules for the view with no listener
     *
     * @param view The view to make draggable
     * @see OnDragDownExpandUpCollapseTouchListener#OnDragDownExpandUpCollapseTouchListener(View, View, OnDragActionListener)
     */
    public OnDragDownExpandUpCollapseTouchListener(View view) {
        this(view, (View)view.getParent(), null);
    }

    /**
     * Initialize drag-to-dismiss rules for the view with no listener
     *
     * @param view The view to make draggable
     * @param parent Parent that contains bounds it wouldn't be robust to query parent each time
     * @see OnDragDownExpandUpCollapseTouchListener#OnDragDownExpandUpCollapseTouchListener(View, View, OnDragActionListener)
     */
    public OnDragDownExpandUpCollapseTouchListener(View view, View parent) {
        this(view, parent, null);
    }

    /**
     * Initialize drag-to-dismiss rules for the view
     *
     * @param view The view to make draggable
     * @see OnDragDownExpandUpCollapseTouchListener#OnDragDownExpandUpCollapseTouchListener(View, View)
     */
    public OnDragDownExpandUpCollapseTouchListener(View view, OnDragActionListener onDragActionListener) {
        this(view, (View)view.getParent(), onDragActionListener);
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Set OnDragActionListener for start/finish events
     *
     * @param onDragActionListener Action listener to listen to dragging events
     */
    public void setOnDragActionListener(OnDragActionListener onDragActionListener) {
        mOnDragActionListener = onDragActionListener;
    }

    // Init calculations...
    public void initListener(View view, View parent) {
        mView = view;
        mParent = parent;
        enabled = true;
        isDragging = false;
        isInitialized = false;
    }

    /**
     * Refresh bounds for both view and parent
     */
    public void updateBounds() {
        updateViewBounds();
        updateParentBounds();
        isInitialized = true;
    }

    /**
     * Refresh bounds based on view size and position
     */
    public void updateViewBounds() {
        // Calc view boundaries
        width = mView.getWidth();
        xWhenAttached = mView.getX();
        dX = 0;
        height = mView.getHeight();
        yWhenAttached = mView.getY();
        dY = 0;
        dH = 0;
        mView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // This measured height becomes the fully expanded height and the upper limit for dragging.
        maxHeight = mView.getMeasuredHeight();
        // Midway between collapsed and expanded: height 100 and maxHeight 300 give 200.
        dismissMargin = height + 0.5f * (maxHeight - height);
    }

    /**
     * Refresh parent left/right bounds. Parent size can be changed by other views in target parent
     */
    public void updateParentBounds() {
        // Horizontal bounds
        // Here we think that view cannot change its start position nor parent's margins
        maxLeft = xWhenAttached;
        maxRight = maxLeft + mParent.getWidth();
        // Top bound is the position of the view when it was attached
        maxTop = yWhenAttached;
        // Bottom bound is the bottom of the fully expanded view
        maxBottom = yWhenAttached + maxHeight;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!enabled) return false;
        if (isDragging) {
            // Determine bounds
            float newLeft, newTop;
            newLeft = event.getRawX() + dX;
            if (newLeft < maxLeft) newLeft = maxLeft;
            float newRight = newLeft + width;
            if (newRight > maxRight) {
                newRight = maxRight;
                newLeft = maxRight - width;
            }
            newTop = yWhenAttached;
            // With view y 0, height 100 and the finger at raw y 500 at ACTION_DOWN, moving to 580
            // gives 580 - 500 + 100 = 180.
            float newBottom = event.getRawY() + dY + dH - newTop;
            // Clamped so the value never exceeds maxHeight and never drops below the starting
            // height.
            if (newBottom > maxHeight) {
                newBottom = maxHeight;
            } else if (newBottom < height) {
                newBottom = height;// min height
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Clearing first stops an earlier height animation from applying its own
                    // values after this one starts.
                    mView.clearAnimation();
                    // Zero duration applies the dragged height on the next frame.
                    HeightAnimation.animateHeight(v, v.getHeight(), (int)newBottom, 0, null);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mView.clearAnimation();
                    // With a threshold of 200, releasing at 180 collapses to 100 and releasing at
                    // 250 expands to 300.
                    boolean dismissed = newBottom - dismissMargin < 0;
                    if (dismissed) {
                        // Collapse back to the initial height
                        HeightAnimation.animateHeight(v, v.getHeight(), height, 300, ACCELERATE_INTERPOLATOR);
                    }
                    else {
                        // Expand to the full height
                        HeightAnimation.animateHeight(v, v.getHeight(), maxHeight, 300, DECELERATE_INTERPOLATOR);
                    }
                    // The listener is told at the start of the 300 ms animation, not after it
                    // ends.
                    onDragFinish(dismissed);
                    break;
                default:
                    break;
            }
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isDragging = true;
            if (!isInitialized) {
                updateBounds();
            }
            dX = v.getX() - event.getRawX();
            dY = v.getY() - event.getRawY();
            // The height at touch start is kept, so a drag continues from the current height even
            // when already expanded.
            dH = v.getHeight();
            if (mOnDragActionListener != null) {
                mOnDragActionListener.onDragStart(mView);
            }
            return true;
        }
        return false;
    }

    private void onDragFinish(boolean isDismissing) {
        if (mOnDragActionListener != null) {
            mOnDragActionListener.onDragEnd(mView, isDismissing);
        }
        dX = 0;
        dY = 0;
        dH = 0;
        isDragging = false;
    }

    /**
     * Simply expand the view to max height after a delay
     */
    public void expand() {
        // Must be called on a thread with a Looper. The expansion runs 1500 ms later, ignores
        // enabled and does not notify the listener.
        new Handler().postDelayed(() -> {
            if (mView == null) return;
            // Bounds may be taken here if no touch has happened yet.
            if (!isInitialized) {
                updateBounds();
            }
            mView.clearAnimation();
            HeightAnimation.animateHeight(mView, mView.getHeight(), maxHeight, 300, DECELERATE_INTERPOLATOR);
        }, 1500);
    }
}
