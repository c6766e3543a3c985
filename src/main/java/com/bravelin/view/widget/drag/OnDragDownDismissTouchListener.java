package com.bravelin.view.widget.drag;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * A {@link android.view.View.OnTouchListener} that makes the view it's attached to draggable by swiping down
 * on it. Works when padding and margins are included.
 */
public class OnDragDownDismissTouchListener implements View.OnTouchListener {

    // Interpolators for different animations
    private static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();

    private float xWhenAttached;
    private float yWhenAttached;

    // Bounds
    private float maxLeft;
    private float maxRight;
    private float maxTop;
    private float maxBottom;

    private int width;
    private int height;

    private float dX;
    private float dY;

    /**
     * Stays false until updateBounds runs, so sizes are read at the first touch, after layout, not
     * at construction.
     */
    private boolean isInitialized = false;

    private boolean isDragging;

    private View mParent;
    private View mView;

    // How much the user has to swipe to the view is hidden (as non-animated margin)
    private float dismissMargin;

    private OnDragActionListener mOnDragActionListener;

    // =================================================================================================================
    public interface OnDragActionListener {

        void onDragStart(View view);

        /**
         * Called when dragging ends
         *
         * @param view View dragging of what ended
         * @param viewDismissed True if view is dismissed and gone after dragging, false if view is returned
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
     * @param onDragActionListener OnDragActionListener to listen drag action events
     */
    public OnDragDownDismissTouchListener(View view, View parent, OnDragActionListener onDragActionListener) {
        initListener(view, parent);
        setOnDragActionListener(onDragActionListener);
    }

    /**
     * Initialize drag-to-dismiss rules for the view with no listener
     *
     * @param view The view to make draggable
     * @see OnDragDownDismissTouchListener#OnDragDownDismissTouchListener(View, View, OnDragActionListener)
     */
    public OnDragDownDismissTouchListener(View view) {
        // The view must already have a parent here; it is read once and kept.
        this(view, (View)view.getParent(), null);
    }

    /**
     * Initialize drag-to-dismiss rules for the view with no listener
     *
     * @param view The view to make draggable
     * @param parent Parent that contains bounds it wouldn't be robust to query parent each time
     * @see OnDragDownDismissTouchListener#OnDragDownDismissTouchListener(View, View, OnDragActionListener)
     */
    public OnDragDownDismissTouchListener(View view, View parent) {
        this(view, parent, null);
    }

    /**
     * Initialize drag-to-dismiss rules for the view without setting the touch listener
     *
     * @param view The view to make draggable
     * @param onDragActionListener Action listener for start/finish events
     * @see OnDragDownDismissTouchListener#OnDragDownDismissTouchListener(View, View, OnDragActionListener)
     */
    public OnDragDownDismissTouchListener(View view, OnDragActionListener onDragActionListener) {
        this(view, (View)view.getParent(), onDragActionListener);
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
        // Resetting isInitialized makes the next ACTION_DOWN recompute all bounds for the new view
        // and parent.
        mView = view;
        mParent = parent;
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
        // A view 200 px tall gets a 100 px margin, so it is dismissed once its bottom is within
        // 100 px of maxBottom.
        dismissMargin = 0.5f * height;
    }

    /**
     * Refresh parent left/right bounds. Parent size can be changed by other views in target parent
     */
    public void updateParentBounds() {
        // Horizontal bounds
        // Here we think that view cannot change its start position nor parent's margins
        maxLeft = 0;
        // Horizontal positions are kept between 0 and the parent's width.
        maxRight = maxLeft + mParent.getWidth();
        // Top bound is the position of the view when it was attached
        maxTop = yWhenAttached;
        // Bottom bound here means when the view is not visible, not only Y=0 (it will quite be off)
        // (as all dragging is considered view mustn't exceed that)
        maxBottom = height + mParent.getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isDragging) {
            // Determine bounds
            float newLeft, newTop;
            // dX keeps the finger on the same spot of the view; it is the gap between the view's x
            // and the raw x at ACTION_DOWN.
            newLeft = event.getRawX() + dX;
            if (newLeft < maxLeft) newLeft = maxLeft;
            float newRight = newLeft + width;
            // The right clamp runs after the left one, so it wins when the view is wider than the
            // allowed range.
            if (newRight > maxRight) {
                newRight = maxRight;
                newLeft = maxRight - width;
            }
            newTop = event.getRawY() + dY;
            // The view can never be dragged above the position it had when bounds were taken.
            if (newTop < maxTop) newTop = maxTop;
            float newBottom = newTop + height;
            if (newBottom > maxBottom) {
                newBottom = maxBottom;
                newTop = maxBottom - height;
            }

            switch (event.getAction()) {
                // A zero-duration animation puts the view at the clamped position at once on every
                // move.
                case MotionEvent.ACTION_MOVE:
                    // Prevent position going beyond bounds (if there was no if-block yet)
                    mView.animate()
                            .x(newLeft)
                            .y(newTop)
                            .setDuration(0)
                            .start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // With maxBottom 1200 and margin 100, release counts as dismissal once the
                    // bottom is at 1100 or lower, i.e. top at 900 or lower.
                    boolean dismissed = newBottom + dismissMargin >= maxBottom;
                    // In both branches x returns to its starting value; a dismissed view's top
                    // ends at maxBottom, below the parent.
                    if (dismissed) {
                        // Make view disappear
                        mView.animate()
                                .x(xWhenAttached)
                                .y(maxBottom)
                                .setDuration(300)
                                .setInterpolator(ACCELERATE_INTERPOLATOR)
                                .start();
                    }
                    else {
                        // Make view appear in place
                        mView.animate()
                                .x(xWhenAttached)
                                .y(yWhenAttached)
                                .setDuration(300)
                                .setInterpolator(DECELERATE_INTERPOLATOR)
                                .start();
                    }
                    // The listener is told at the start of the 300 ms animation, not after it
                    // ends.
                    onDragFinish(dismissed);
                    break;
                default:
                    break;
            }
            // While dragging, every event is consumed, including those the switch ignores.
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isDragging = true;
            // Bounds are taken lazily at the first touch.
            if (!isInitialized) {
                updateBounds();
            }
            // View x 40 and finger raw x 100 give dX = -60; a later raw x of 130 puts the view's
            // left at 70.
            dX = v.getX() - event.getRawX();
            dY = v.getY() - event.getRawY();
            if (mOnDragActionListener != null) {
                mOnDragActionListener.onDragStart(mView);
            }
            return true;
        }
        // Events other than ACTION_DOWN are not consumed while not dragging.
        return false;
    }

    private void onDragFinish(boolean isDismissing) {
        if (mOnDragActionListener != null) {
            mOnDragActionListener.onDragEnd(mView, isDismissing);
        }
        // Offsets are cleared so the next ACTION_DOWN starts from fresh values.
        dX = 0;
        dY = 0;
        isDragging = false;
    }
}
