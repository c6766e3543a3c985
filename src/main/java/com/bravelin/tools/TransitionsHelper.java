/*
 * Static wrappers around Activity.overridePendingTransition, each choosing an enter and exit
 * animation pair and returning quietly on a null activity. overridePendingTransition only affects
 * the transition just started, so these belong right after startActivity or finish.
 */
package com.bravelin.tools;

import android.app.Activity;
import android.content.Context;

import com.bravelin.R;

public class TransitionsHelper {
    public static void setSlideFromBottom(Activity activity) {
        if (activity == null) return;
        // The enter animation is the app's slide_in_up resource and the exit animation is
        // slide_out_up.
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * * Создает эффект сдвигая активити из правой стороны в левую
     */
    public static void setSlideFromLeft(Activity activity) {
        if (activity == null) return;
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * * Создает эффект сдвигая активити из левой стороны в правую
     */
    public static void setSlideFromRight(Activity activity) {
        if (activity == null) return;
        // Unlike the two methods above, this pair comes from the platform's android.R animations
        // rather than the app's R.
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static void setFade(Activity activity) {
        if (activity == null) return;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void setNone(Activity activity) {
        if (activity == null) return;
        // Zero for both resource ids means no animation at all.
        activity.overridePendingTransition(0, 0);
    }

    public static void setNone(Context context) {
        // Only an Activity can override transitions, so any other Context, such as an application
        // context, is ignored.
        if (context != null && context instanceof Activity)
            ((Activity) context).overridePendingTransition(0, 0);
    }
}
