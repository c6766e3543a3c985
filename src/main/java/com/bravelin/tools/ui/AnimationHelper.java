/*
 * Cross-fades between two views and animates a container's height to follow the swap. opaqueTo
 * fades one view out while the other fades in over the same delay and duration.
 * opaqueToAfterCollapse starts the fade-in only once the fade-out has had its full duration. In
 * both, once the container has been laid out, a ResizeHeightAnimation shrinks or grows it by the
 * difference between the two views' measured heights. The three builders apply the same start
 * offset, duration, fill-after and listener, and differ only in the animation they wrap.
 */
package com.bravelin.tools.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;

public class AnimationHelper {

    /**
     * Fill-after keeps the final, fully transparent alpha once the animation ends instead of
     * snapping back to opaque.
     */
    private static Animation buildHideAnimation(Context context, int delay, int duration, Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        animation.setStartOffset(delay);
        animation.setDuration(duration);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        return animation;
    }

    /**
     * Same setup as the hide builder, but wrapping the platform fade-in, which starts from
     * transparent.
     */
    private static Animation buildShowAnimation(Context context, int delay, int duration, Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        animation.setStartOffset(delay);
        animation.setDuration(duration);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        return animation;
    }

    /**
     * Wraps the container resize in the same timing and fill settings, so it can run in step with
     * the fades.
     */
    private static Animation buildResizeHeightAnimation(View view, int offset, int delay, int duration, Animation.AnimationListener listener) {
        Animation animation = new ResizeHeightAnimation(view, offset);
        animation.setStartOffset(delay);
        animation.setDuration(duration);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        return animation;
    }

    public static void opaqueTo(final View toHide, View toShow, final View container, int delay, int duration) {

        if (toHide != null) {
            // Made visible first so the fade-out can be seen even if the view was hidden before.
            toHide.setVisibility(View.VISIBLE);
            toHide.startAnimation(buildHideAnimation(toHide.getContext(), delay, duration, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the fade, clearAnimation drops the fill-after state and GONE removes
                    // the view from layout, so it stops taking space.
                    if (toHide != null) {
                        toHide.clearAnimation();
                        toHide.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }));
        }

        if (toShow != null) {
            toShow.setVisibility(View.VISIBLE);
            toShow.startAnimation(buildShowAnimation(toShow.getContext(), delay, duration, null));
        }

        // Resizes only when the container and both views exist, because the offset needs both
        // heights.
        if (container != null && toHide != null && toShow != null) {
            ViewHelper.afterLayout(container, new DoneHandler<View>() {
                @Override
                public void onDone(View ignore) {
                    // A positive offset shrinks the container: a hidden view of 300 px and a shown
                    // view of 120 px give an offset of 180, so a 400 px container ends at 220 px;
                    // a negative offset grows it.
                    int offset = toHide.getMeasuredHeight() - toShow.getMeasuredHeight();
                    container.startAnimation(buildResizeHeightAnimation(container, offset, delay, duration, null));
                }

                @Override
                public void onFailure(Throwable ex) {

                }
            });
        }
    }

    /**
     * Same as opaqueTo, except that the new view starts fading in only after the old one has
     * finished fading out.
     */
    public static void opaqueToAfterCollapse(final View toHide, View toShow, final View container, int delay, int duration) {
        if (toHide != null) {
            toHide.setVisibility(View.VISIBLE);
            toHide.startAnimation(buildHideAnimation(toHide.getContext(), delay, duration, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (toHide != null) {
                        toHide.clearAnimation();
                        toHide.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }));
        }

        if (toShow != null) {
            toShow.setVisibility(View.VISIBLE);
            // With delay 0 and duration 300, the fade-out runs from 0 to 300 ms and the fade-in
            // from 300 to 600 ms.
            toShow.startAnimation(buildShowAnimation(toShow.getContext(), delay + duration, duration, null));
        }

        if (container != null && toHide != null && toShow != null) {
            ViewHelper.afterLayout(container, new DoneHandler<View>() {
                @Override
                public void onDone(View ignore) {
                    int offset = toHide.getMeasuredHeight() - toShow.getMeasuredHeight();
                    // The resize keeps the original delay, so it runs alongside the fade-out, not
                    // the fade-in.
                    container.startAnimation(buildResizeHeightAnimation(container, offset, delay, duration, null));
                }

                @Override
                public void onFailure(Throwable ex) {

                }
            });
        }
    }

    /**
     * Animates a view's layout height linearly from its measured height to that height minus
     * offset.
     */
    private static class ResizeHeightAnimation extends Animation {
        private final View view;
        private final int offset;
        private final int height;

        public ResizeHeightAnimation(View view, int offset) {
            this.view = view;
            this.offset = offset;
            // The start height is captured at construction, so the view must already be measured;
            // the callers build it only after layout.
            this.height = view.getMeasuredHeight();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Writes the interpolated height straight into the layout params each frame and
            // requests layout, so parents re-measure around it.
            view.getLayoutParams().height = height - (int) (offset * interpolatedTime);
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
