/*
 * Adds nothing to ObservableHorizontalScrollView. Its three constructors pass their arguments
 * straight to the matching superclass constructors, so the class can be built in code or inflated
 * from layout XML.
 */
package com.bravelin.view.widget.timetable;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The timetable's horizontally scrolling grid: an ObservableHorizontalScrollView whose scroll
 * position the timetable reads and sets in step with its other scroll views.
 */
public class ResponsiveObservableHorizontalScrollView extends ObservableHorizontalScrollView {

    public ResponsiveObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ResponsiveObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResponsiveObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
