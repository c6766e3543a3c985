/*
 * Applies a fixed Typeface to spanned text for both measuring and drawing, so layout widths match
 * what is drawn.
 */
package com.bravelin.tools.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a Typeface on a span of text, as TypefaceSpan(Typeface) does from Android 9 on.
 */
public class TypefaceSpanCompat extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpanCompat(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        // A null typeface leaves the paint untouched.
        if (typeface == null) return;
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        // Keeps the styles the old typeface had and the new one lacks. For example, old
        // BOLD_ITALIC (3) and new ITALIC (2) give 3 & ~2 = 1, so bold is faked and italic comes
        // from the font.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
        // A negative skew slants the glyphs to imitate italic.
        if ((fake & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
        paint.setTypeface(typeface);
    }
}
