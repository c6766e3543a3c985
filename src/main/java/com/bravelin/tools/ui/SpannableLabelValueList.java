/*
 * Builds one text from "label value" pairs, with each label scaled by labelProportion and each
 * value colored. A separator follows each pair. Call appendLabelValue for each pair, then call
 * finishAppending once to turn the trailing separator into a period.
 */
package com.bravelin.tools.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

public class SpannableLabelValueList extends SpannableStringBuilder {
    private final float labelProportion;
    private final int valueColor;
    private final String separator;

    public SpannableLabelValueList(final float labelProportion, int valueColor, String separator) {
        this.labelProportion = labelProportion;
        this.valueColor = valueColor;
        this.separator = separator;
    }

    public void appendLabelValue(final String label, final String value) {
        // A pair with an empty value is skipped completely, including its label.
        if (!TextUtils.isEmpty(value)) {
            append(label + " ", new RelativeSizeSpan(labelProportion), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            append(value, new ForegroundColorSpan(valueColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!TextUtils.isEmpty(separator)) {
                append(separator);
            }
        }
    }

    public void append(String text, Object span, int flags) {
        // The start is recorded before appending, so the span covers exactly the new text.
        // EXCLUSIVE_EXCLUSIVE keeps later appended text outside the span.
        int start = length();
        append(text);
        setSpan(span, start, length(), flags);
    }

    public void finishAppending() {
        if (!TextUtils.isEmpty(separator)) {
            int length = separator.length();
            // This removes the last separator-length characters. For example, with separator ", "
            // on "Age 30, " (length 8), start is 6, so ", " is deleted and "." is added, giving
            // "Age 30.".
            int start = length() - length;
            // When start is zero or less, the text is no longer than one separator and is left
            // unchanged.
            if (start > 0) {
                delete(start, start + length);
                append(".");
            }
        }
    }
}
