/*
 * Animates a ProgressBar's value over a fixed duration; one instance belongs to one bar and is
 * started again for each setProgress.
 */
package com.bravelin.tools;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar smoothly from its current progress to the one set.
 */
public class ProgressBarAnimation extends Animation {
    private static final long DURATION_MS = 300;

    private final ProgressBar progressBar;
    private float from;
    private float to;

    /**
     * Sets the bar's maximum once, so later progress values are on that scale.
     */
    public ProgressBarAnimation(ProgressBar progressBar, int max) {
        this.progressBar = progressBar;
        progressBar.setMax(max);
        setDuration(DURATION_MS);
    }

    public void setProgress(int progress) {
        // Starts from what the bar shows now, so calling again mid-animation continues from the
        // intermediate value.
        from = progressBar.getProgress();
        to = progress;
        progressBar.startAnimation(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear between the two values, truncated: from 20 to 80 at time 0.5 gives 50.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
