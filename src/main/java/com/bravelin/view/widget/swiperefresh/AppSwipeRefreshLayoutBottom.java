/*
 * Subclass of SwipeRefreshLayoutBottom that applies the app color resource in both constructors;
 * setRefreshing is not overridden here, so its calls go straight to the parent class at any time.
 */
package com.bravelin.view.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;

import com.bravelin.R;
import com.bravelin.view.widget.swiperefresh.bottom.SwipeRefreshLayoutBottom;

public class AppSwipeRefreshLayoutBottom extends SwipeRefreshLayoutBottom {
    /**
     * 标志是否第一次正常测量结束了
     */
    private boolean mMeasured = false;

    /**
     * 标志测量之前对setRefresing操作时的传入值
     */
    private boolean mPreMeasureRefreshing = false;

    public AppSwipeRefreshLayoutBottom(Context context) {
        super(context);

        setColorSchemeResources(R.color.twoxpr_color);
    }

    public AppSwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);

        setColorSchemeResources(R.color.twoxpr_color);
    }

}
