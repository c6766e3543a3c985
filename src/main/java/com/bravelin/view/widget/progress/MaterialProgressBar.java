/*
 * Subclass of the material progress bar that adds only start, which switches to indeterminate mode
 * and runs the indeterminate drawable's animation.
 */
package com.bravelin.view.widget.progress;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Material-style spinner, from zhanghai's MaterialProgressBar; start() (re)starts its animation.
 */
public class MaterialProgressBar extends me.zhanghai.android.materialprogressbar.MaterialProgressBar {

    public MaterialProgressBar(Context context) {
        super(context);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        // Indeterminate mode is set before the drawable is fetched. A drawable that is not
        // Animatable is left as it is.
        setIndeterminate(true);
        Drawable drawable = getIndeterminateDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
