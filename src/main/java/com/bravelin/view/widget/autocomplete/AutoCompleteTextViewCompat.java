/*
 * An AppCompat auto-complete text view that adds no behaviour of its own: its three constructors
 * and setText(text, filter) pass straight to the superclass, so it serves as a shared base for the
 * delayed variant.
 */
package com.bravelin.view.widget.autocomplete;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class AutoCompleteTextViewCompat extends AppCompatAutoCompleteTextView {

    public AutoCompleteTextViewCompat(Context context) {
        super(context);
    }

    public AutoCompleteTextViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, boolean filter) {
        super.setText(text, filter);
    }
}
