package com.bravelin.view.widget.drag;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

/**
 * Animates view height
 */
public class HeightAnimation extends Animation {
    private View view;
    private final int fromHeight;
    private final int toHeight;
    private int newHeight;

    public HeightAnimation(View v, int fromHeight, int toHeight) {
        this.view = v;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend truncated to int: from 100 to 300 at interpolatedTime 0.25 gives 100 + 200
        // * 0.25 = 150.
        newHeight = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);

        // Frames are skipped while the view's layout height already equals the new height, so no
        // layout pass is requested for them.
        if (view.getLayoutParams().height == newHeight) {
            return;
        }

        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    /**
     * Simple way for animating view height
     * @param v the view what heights is being animated
     * @param startHeight Start height value
     * @param endHeight End height value
     * @param animationDurationInMilliseconds Animation duration in milliseconds
     * @param interpolator Animation interpolator, or null to keep the default one
     */
    public static void animateHeight(View v,
                                     int startHeight,
                                     int endHeight,
                                     int animationDurationInMilliseconds,
                                     Interpolator interpolator)
    {
        Animation heightAnim = new HeightAnimation(v, startHeight, endHeight);
        if (interpolator!=null)
            heightAnim.setInterpolator(interpolator);
        heightAnim.setDuration(animationDurationInMilliseconds);
        // The animation instance is replaced on every call, so the newest call drives the height.
        v.setAnimation(heightAnim);
        v.startAnimation(heightAnim);
    }

    /**
     * Returning true tells the animation framework that this animation resizes the view.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
