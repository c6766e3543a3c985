/*
 * NestedScrollView that reports every scroll position change to one optional ScrollViewListener;
 * setting a listener replaces the previous one, and null stops reporting.
 */
package com.bravelin.view.widget.timetable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import com.bravelin.view.widget.ScrollViewListener;

public class ObservableScrollView extends NestedScrollView {
    private ScrollViewListener mScrollViewListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The parent handles the scroll first, then the listener gets this view with the new and
        // old x and y positions; without a listener nothing extra happens.
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
