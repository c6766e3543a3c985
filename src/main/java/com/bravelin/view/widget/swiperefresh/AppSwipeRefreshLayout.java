/*
 * Swipe-refresh layout tinted with the app color resource. Its two flags form a small state
 * machine: before the first onMeasure, setRefreshing only stores the requested value; onMeasure
 * then flips mMeasured once and replays the stored value through setRefreshing, which now reaches
 * the parent.
 */
package com.bravelin.view.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;

/**
 * 扩展用SwipeRefreshLayout
 * <p/>
 * 这里利用mMeasured标志等待SwipeRefreshLayout的第一次onMeasure，在这之前对setRefreshing的操作仅记录，但是<br/>
 * 不会真正执行。第一次正常测量结束后，才真正执行记录下来的setRefreshing操作。<br/>
 *
 */
@SuppressWarnings("unused")
public class AppSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * 标志是否第一次正常测量结束了
     */
    private boolean mMeasured = false;

    /**
     * 标志测量之前对setRefresing操作时的传入值
     */
    private boolean mPreMeasureRefreshing = false;

    public AppSwipeRefreshLayout(Context context) {
        super(context);

        // Both constructors set the same color scheme, so inflated and code-built instances look
        // alike.
        setColorSchemeResources(R.color.twoxpr_color);
    }

    public AppSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setColorSchemeResources(R.color.twoxpr_color);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures first, so the layout already has its size when the stored value is
        // replayed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!mMeasured) {
            //第一次正常测量结束了，之后就会走到super.setRefreshing的流程中了
            mMeasured = true;

            //回放在测试结束之前可能上传的setRefreshing值
            //如果没有，则一开始也sefRefreshing(false)
            this.setRefreshing(mPreMeasureRefreshing);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Before measuring, only the latest call counts: setRefreshing(true) then
        // setRefreshing(false) leaves false to be replayed.
        if (mMeasured) {
            //只有在第一次正常测量结束之后，才真正执行setRefreshing操作
            super.setRefreshing(refreshing);
            return;
        }

        //在测试结束之前，仅记录这个状态
        mPreMeasureRefreshing = refreshing;
    }
}
