/*
 * Ties an AutofitHelper to a radio button. The text size and line limits set on the view reach the
 * helper, which fits the label text.
 */
package com.bravelin.view.widget.autofit;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import me.grantland.widget.AutofitHelper;

/**
 * RadioButton whose text shrinks to fit its width, sized by me.grantland's AutofitHelper.
 */
public class AutofitRadioButton extends AppCompatRadioButton {
    /**
     * Unassigned while AppCompatRadioButton's constructor runs, hence the null checks in the
     * overrides that forward to it.
     */
    private AutofitHelper mHelper;

    public AutofitRadioButton(Context context) {
        super(context);
        mHelper = AutofitHelper.create(this);
    }

    public AutofitRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHelper = AutofitHelper.create(this, attrs);
    }

    public AutofitRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHelper = AutofitHelper.create(this, attrs, defStyle);
    }

    /**
     * The size set here becomes the largest size autofit may use.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (mHelper != null) {
            mHelper.setTextSize(unit, size);
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // setLines has no separate helper call, so its count is forwarded as the maximum lines.
        if (mHelper != null) {
            mHelper.setMaxLines(lines);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (mHelper != null) {
            mHelper.setMaxLines(maxLines);
        }
    }

    public void setMaxTextSize(int unit, float size) {
        // Assumes the helper exists, as each constructor creates it before returning.
        mHelper.setMaxTextSize(unit, size);
    }
}
