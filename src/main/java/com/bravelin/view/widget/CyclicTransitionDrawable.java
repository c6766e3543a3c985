/*
 * A layered drawable that cross-fades between two of its layers. The caller picks a from index, a
 * to index and an alpha fraction. draw paints the from layer at the inverse opacity and the to
 * layer over it at that opacity. Indices are clamped into range, and when they are equal only that
 * one layer is drawn.
 */
package com.bravelin.view.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class CyclicTransitionDrawable extends LayerDrawable implements Drawable.Callback {

    protected Drawable[] drawables;

    protected int alpha = 0;
    private int fromIndex, toIndex;

    public CyclicTransitionDrawable(Drawable[] drawables) {
        super(drawables);
        this.drawables = drawables;
    }

    public void setAlpha(float alpha) {
        // Scales a 0–1 fraction to 0–255; for example, 0.4 gives 102.
        this.alpha = (int) (255 * alpha);
    }

    public void setCurrentDrawableIndex(int fromIndex, int toIndex) {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void draw(Canvas canvas) {
        int frameCount = drawables.length;
        int _fromIndex = fromIndex;
        int _toIndex = toIndex;

        if (_fromIndex < 0) _fromIndex = 0;
        else if (_fromIndex >= frameCount)
            _fromIndex = frameCount - 1;

        if (_toIndex < 0) _toIndex = 0;
        else if (_toIndex >= frameCount)
            _toIndex = frameCount - 1;

        if (_fromIndex != _toIndex) {
            Drawable fromDrawable = getDrawable(_fromIndex);
            Drawable toDrawable = getDrawable(_toIndex);

            // Draw transitioning layers with dynamic alpha
            fromDrawable.setAlpha(255 - alpha);
            fromDrawable.draw(canvas);
            // Reset to full opacity so the faded alpha does not carry over into later draws of the
            // same layer.
            fromDrawable.setAlpha(255);

            // At alpha 0 the to layer would be invisible, so drawing it is skipped.
            if (alpha > 0) {
                toDrawable.setAlpha(alpha);
                toDrawable.draw(canvas);
                toDrawable.setAlpha(255);
            }
        } else
            getDrawable(_fromIndex).draw(canvas);
    }
}
