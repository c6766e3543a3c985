package com.bravelin.tools;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravelin.tools.handler.DoneHandler;

public class ExpandableView {
    public static int measureViewHeight(@NonNull final View view, @NonNull final View measureView) {
        // Width is capped at the view's current width and height is unconstrained, so the result
        // is the content's natural height. A view not yet laid out has width 0.
        measureView.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return measureView.getMeasuredHeight();
    }

    /**
     * Will toggle between the minimum and maximum heights, depending on state
     * @param view the view that will be animated
     * @param measure The view that should be used for measurement
     * @param minheight minimum height to start animation from
     */
    public static void expandOrCollapse(@NonNull final View view, @NonNull final View measure, final int minheight) {
        expandOrCollapse(view, measure, minheight, null);
    }

    /**
     * Will toggle between the minimum and maximum heights, depending on state
     * @param view the view that will be animated
     * @param measure The view that should be used for measurement
     * @param minheight minimum height to start animation from
     */
    public static void expandOrCollapse(@NonNull final View view, @NonNull final View measure, final int minheight, @Nullable DoneHandler<Integer> doneHandler) {
        // Views shorter than the minimum are left untouched, and the handler gets 0.
        if (view.getHeight() < minheight) {
            // No changes to make
            if (doneHandler != null) {
                doneHandler.onDone(0);
            }
        } else {
            int targetHeight = measureViewHeight(view, measure);
            if (targetHeight < minheight) {
                targetHeight = minheight;
            }
            // Toggle the target height
            int currentHeight = view.getHeight();
            // Anything taller than the minimum collapses. Exactly the minimum expands to the
            // measured height, floored at the minimum. For example, with min 100 and measured 300,
            // 100 goes to 300 and 300 goes to 100.
            targetHeight = currentHeight > minheight ? minheight : targetHeight;
            if (currentHeight != targetHeight) {
                animate(view, measure, currentHeight, targetHeight, doneHandler);
            } else {
                if (doneHandler != null) {
                    doneHandler.onDone(0);
                }
            }
        }
    }

    /**
     * Will expand to the maximum height or collapse to the minimum height
     * @param expand true will expand, false will collapse
     * @param view the view that will be animated
     * @param measure The view that should be used for measurement
     * @param minimumCollapsedHeightOfView minimum height to start animation from
     */
    public static void toggleExpanded(boolean expand, @NonNull final View view, @NonNull final View measure, final int minimumCollapsedHeightOfView, @Nullable DoneHandler<Integer> doneHandler) {
        if (view.getHeight() < minimumCollapsedHeightOfView) {
            // No changes to make
            if (doneHandler != null) {
                doneHandler.onDone(0);
            }
        } else {
            int targetHeight = measureViewHeight(view, measure);
            if (targetHeight < minimumCollapsedHeightOfView) {
                targetHeight = minimumCollapsedHeightOfView;
            }
            int currentHeight = view.getHeight();
            // Unlike the toggle, the direction here is explicit. Already at the target means no
            // animation and a 0 result.
            targetHeight = expand ? targetHeight : minimumCollapsedHeightOfView;
            if (currentHeight != targetHeight) {
                animate(view, measure, currentHeight, targetHeight, doneHandler);
            } else {
                if (doneHandler != null) {
                    doneHandler.onDone(0);
                }
            }
        }
    }

    private static void animate(@NonNull final View view,
                                @NonNull final View measure,
                                final int startHeight,
                                final int finishHeight,
                                @Nullable final DoneHandler<Integer> aHandler) {
        Animation animation = new ExpandAnimation(view, startHeight, finishHeight);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Re-lays out the measurement view once the final height is in place.
                measure.requestLayout();
                if (aHandler != null) {
                    // Signed change in height: 200 for 100→300 and -200 for 300→100.
                    aHandler.onDone(finishHeight - startHeight);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    private static class ExpandAnimation extends Animation {
        private final View view;
        private final int startHeight;
        private final int finishHeight;

        public ExpandAnimation(@NonNull final View view, final int startHeight, final int finishHeight) {
            super();
            this.view = view;
            this.startHeight = startHeight;
            this.finishHeight = finishHeight;
            // Fixed 220 ms for every distance.
            setDuration(220);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that layout bounds change every frame.
            return true;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear in interpolatedTime, e.g. 100→300 at 0.5 gives 200. The layout height stays
            // at finishHeight after the animation ends.
            view.getLayoutParams().height = (int)(startHeight + (finishHeight - startHeight) * interpolatedTime);
            view.requestLayout();
        }
    }
}
