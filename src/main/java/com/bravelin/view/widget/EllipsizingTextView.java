/*
 * Keeps the caller's full text separate from the text that is shown. setText stores it and marks
 * the view stale. onMeasure, once a positive width is known, lays the text out with StaticLayout
 * and, when it runs past maxLines, shortens it until the text plus the ellipsis fits. The
 * shortened text goes through super.setText while mProgrammaticChange is raised, so it never
 * replaces the stored full text. A new ellipsis, new maxLines or a width change all lead to the
 * same recalculation at the next measure.
 */
package com.bravelin.view.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that, when its text runs past maxLines, cuts it at the end of the last allowed line
 * and appends its own ellipsis (for example a styled "… read more"). isEllipsized() tells whether
 * the shown text was cut.
 */
public class EllipsizingTextView extends AppCompatTextView {
    // No field initialisers for these: TextView's constructor calls setText before they would run.
    private CharSequence mFullText;
    private BufferType mBufferType;
    /**
     * Set by setText, setMaxLines and setEllipsis; cleared once onMeasure recalculates at a
     * positive width.
     */
    private boolean mStale;
    /**
     * Raised only while applyEllipsis shows a cut, so the override does not record that cut as the
     * full text.
     */
    private boolean mProgrammaticChange;
    private boolean mEllipsized;
    /**
     * True while the shown text is a cut, so that when the full text fits again it is put back.
     */
    private boolean mShowingCut;
    private SpannableString mEllipsis;
    /**
     * A change of width recalculates even when nothing is stale.
     */
    private int mLastWidth;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEllipsized() {
        return mEllipsized;
    }

    public void setEllipsis(SpannableString ellipsis) {
        mEllipsis = ellipsis;
        mStale = true;
        requestLayout();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!mProgrammaticChange) {
            mFullText = text;
            mBufferType = type;
            mStale = true;
            mShowingCut = false;
        }
        super.setText(text, type);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        mStale = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // At width 0 nothing is computed and mStale stays set, so the work waits for a real width.
        if ((mStale || width != mLastWidth) && width > 0) {
            mStale = false;
            mLastWidth = width;
            if (applyEllipsis(width)) {
                // Measured again because the new text can have a different height.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Sets the text that fits maxLines at this width. Returns true when the shown text changed.
     */
    private boolean applyEllipsis(int width) {
        CharSequence full = mFullText == null ? "" : mFullText;
        CharSequence ellipsis = mEllipsis == null ? "\u2026" : mEllipsis;
        int maxLines = getMaxLines();
        CharSequence result = full;
        boolean ellipsized = false;
        // A maxLines of 0 or less, or Integer.MAX_VALUE, counts as no limit, and the full text is
        // shown.
        if (maxLines > 0 && maxLines < Integer.MAX_VALUE) {
            Layout layout = createLayout(full, width);
            if (layout.getLineCount() > maxLines) {
                ellipsized = true;
                // Offset where the last allowed line ends; with maxLines 2 this is the end of line
                // index 1.
                int end = layout.getLineEnd(maxLines - 1);
                SpannableStringBuilder cut = new SpannableStringBuilder();
                // Characters are dropped from the end of the last line until the text plus the
                // ellipsis fits.
                while (end > 0) {
                    int trimmed = end;
                    // Trailing whitespace is dropped so the ellipsis sits right after the last
                    // visible word.
                    while (trimmed > 0 && Character.isWhitespace(full.charAt(trimmed - 1))) {
                        trimmed--;
                    }
                    cut.clear();
                    cut.clearSpans();
                    cut.append(full.subSequence(0, trimmed)).append(ellipsis);
                    if (createLayout(cut, width).getLineCount() <= maxLines) {
                        break;
                    }
                    // Example: if end is 40 and index 39 holds a space, trimmed is 39. If the text
                    // before 39 plus the ellipsis still needs an extra line, the next try starts
                    // at 38. When end reaches 0, the loop ends and the last try is shown.
                    end = trimmed - 1;
                }
                result = cut;
            }
        }
        mEllipsized = ellipsized;
        // Nothing was cut and nothing needs restoring, so the shown text stays and no second
        // measure is needed.
        if (!ellipsized && !mShowingCut) {
            return false;
        }
        mShowingCut = ellipsized;
        mProgrammaticChange = true;
        try {
            super.setText(result, mBufferType == null ? BufferType.NORMAL : mBufferType);
        } finally {
            mProgrammaticChange = false;
        }
        return true;
    }

    private Layout createLayout(CharSequence text, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), width)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
    }
}
