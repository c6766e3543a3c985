/*
 * TabLayout that chooses its mode after each measure: fixed when the tab views' total measured
 * width fits in the layout's measured width, scrollable otherwise.
 */
package com.bravelin.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

public class MixedTabLayout extends TabLayout {
    public MixedTabLayout(Context context) {
        super(context);
    }

    public MixedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MixedTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Running sum of the tab views' measured widths.
        int r = 0;
        int tabCount = getTabCount();
        if (tabCount == 0) {
            return;
        }

        // The first child is taken as the strip holding one view per tab.
        View tabContainerView = getChildAt(0);
        if (tabContainerView == null || !(tabContainerView instanceof ViewGroup)) {
            return;
        }

        ViewGroup tabContainer = (ViewGroup) tabContainerView;
        int tabContainerChildCount = tabContainer.getChildCount();
        for (int idx=0; idx<tabContainerChildCount; idx++) {
            View tabView = tabContainer.getChildAt(idx);
            r += tabView.getMeasuredWidth();
        }

        // E.g. three tabs of 100px: width 320 gives 300 ≤ 320, so fixed; width 280 gives
        // scrollable.
        setTabMode(r <= getMeasuredWidth() ? MODE_FIXED : MODE_SCROLLABLE);
    }

}
