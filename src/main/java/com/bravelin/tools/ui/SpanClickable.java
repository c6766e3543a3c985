/*
 * Provides a clickable text span that passes clicks to an optional listener and paints its text in
 * a fixed color, with or without an underline, both chosen when it is built.
 */
package com.bravelin.tools.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.bravelin.BaseApplication;
import com.bravelin.R;

/**
 * Span intérieur de texte recoit un click.
 */
public class SpanClickable extends ClickableSpan {
    private final View.OnClickListener listener;
    private final int textColorInt;
    private final boolean underline;

    public SpanClickable(View.OnClickListener listener) {
        this.listener = listener;
        // Reads the color from the application context, so that context must already exist when
        // this constructor runs.
        textColorInt = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.appic);
        underline = true;
    }

    public SpanClickable(View.OnClickListener listener, @ColorInt int textColorInt, boolean underline) {
        this.listener = listener;
        this.textColorInt = textColorInt;
        this.underline = underline;
    }

    @Override
    public void onClick(View view) {
        // A null listener makes the click do nothing; subclasses rely on this when they have no
        // target.
        if (listener != null) {
            listener.onClick(view);
        }
    }

    /**
     * Pour pouvoir eventuellement (stylo) définir la couleur.
     * @param textPaint Stylo.
     */
    @Override
    public void updateDrawState(TextPaint textPaint) {
        // The superclass sets the default link color and underline first; the two lines below then
        // override both.
        super.updateDrawState(textPaint);
        textPaint.setColor(textColorInt);
        textPaint.setUnderlineText(underline);
    }
}
