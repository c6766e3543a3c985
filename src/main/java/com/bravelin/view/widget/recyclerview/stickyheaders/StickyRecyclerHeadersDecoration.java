/*
 * Works in two passes driven by RecyclerView. getItemOffsets reserves a header's height above each
 * row that starts a group, and onDrawOver paints headers over the rows, including the pinned
 * header for the topmost row. Header views live outside the view tree, cached by header id in
 * mHeaders and measured by hand in getHeaderView. onDrawOver records each drawn rectangle in
 * mHeaderRects, and findHeaderPositionUnder reads them, so hit tests match the last frame drawn.
 */
package com.bravelin.view.widget.recyclerview.stickyheaders;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a header above the first row of each group of a vertical list, and keeps the header of the
 * group at the top of the list pinned there until the next header pushes it out. Space for each
 * header is kept above its group; setHeadersVisible(false) stops the drawing only. Header views are
 * made once per header id; invalidateHeaders() drops them after the data changed.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {
    @SuppressWarnings("rawtypes")
    private final StickyRecyclerHeadersAdapter mAdapter;
    /**
     * One holder per header id, bound with the position that first asked for it. Later rows of the
     * group reuse it without rebinding, so changed header content needs invalidateHeaders.
     */
    private final LongSparseArray<RecyclerView.ViewHolder> mHeaders = new LongSparseArray<>();
    /**
     * Where each header was last drawn, by the adapter position it was drawn for.
     */
    private final SparseArray<Rect> mHeaderRects = new SparseArray<>();
    private boolean mHeadersVisible = true;

    @SuppressWarnings("rawtypes")
    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        mAdapter = adapter;
    }

    public void setHeadersVisible(boolean visible) {
        // Offsets stay in place, so the list keeps gaps where the headers would be. The change
        // takes effect the next time the list draws.
        mHeadersVisible = visible;
    }

    public void invalidateHeaders() {
        // Also forgets the hit rectangles until the next draw; the next getItemOffsets and draw
        // rebuild and remeasure the headers.
        mHeaders.clear();
        mHeaderRects.clear();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Rows in the middle of a group, and rows without a header, get no extra space.
        if (position == RecyclerView.NO_POSITION || !hasNewHeader(parent, position)) {
            return;
        }
        // May create, bind and measure the header here, during layout; its height sets the size of
        // the gap.
        outRect.top = getHeaderView(parent, position).getHeight();
    }

    /**
     * Whether position is the topmost row of its group (the first one in adapter order, or the last
     * one when the list is laid out reversed).
     */
    private boolean hasNewHeader(RecyclerView parent, int position) {
        // Positions outside the adapter's range have no header.
        if (position < 0 || position >= mAdapter.getItemCount()) {
            return false;
        }
        long id = mAdapter.getHeaderId(position);
        if (id < 0) {
            return false;
        }
        // Example: in a reversed list, rows 3 and 4 have ids 1 and 2. Row 3's neighbour above is
        // row 4, whose id differs, so row 3 starts a group.
        int above = isReversed(parent) ? position + 1 : position - 1;
        // The topmost row of the whole list always starts a group.
        if (above < 0 || above >= mAdapter.getItemCount()) {
            return true;
        }
        return mAdapter.getHeaderId(above) != id;
    }

    private static boolean isReversed(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Only LinearLayoutManager and its subclasses, GridLayoutManager among them, can count as
        // reversed.
        return manager instanceof LinearLayoutManager && ((LinearLayoutManager) manager).getReverseLayout();
    }

    /**
     * The header view for the group of position, made and bound on first use and laid out at the
     * list's width.
     */
    @SuppressWarnings("unchecked")
    public View getHeaderView(RecyclerView parent, int position) {
        long id = mAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = mHeaders.get(id);
        if (holder == null) {
            holder = mAdapter.onCreateHeaderViewHolder(parent);
            mAdapter.onBindHeaderViewHolder(holder, position);
            mHeaders.put(id, holder);
        }
        View header = holder.itemView;
        // The header width is the list's inner width, clamped at 0 before the list has a size.
        int width = Math.max(0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
        // Measured again whenever the list's width differs from the one it was laid out at.
        if (header.isLayoutRequested() || header.getWidth() != width) {
            if (header.getLayoutParams() == null) {
                // The default params fill the width and wrap the height.
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Applies the header's own width and height params to the specs, as a parent would. A
            // WRAP_CONTENT height against UNSPECIFIED gives the header its natural height.
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, 0, header.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, 0, header.getLayoutParams().height);
            header.measure(childWidth, childHeight);
            // Laid out at the origin; drawing places it by translating the canvas.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        return holder.itemView;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Rebuilt on every frame, so a tap is tested only against what is currently drawn, and
        // against nothing while headers are hidden.
        mHeaderRects.clear();
        if (!mHeadersVisible || parent.getChildCount() == 0) {
            return;
        }
        // Headers are pinned no higher than the top padding.
        int top = parent.getPaddingTop();
        // The topmost row on screen, whose group header stays pinned.
        View topChild = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Rows entirely above the padding, including their animation offset, are ignored.
            if (child.getBottom() + child.getTranslationY() <= top) {
                continue;
            }
            // Chooses by the smallest top among rows still showing, not by child order.
            if (topChild == null || child.getTop() < topChild.getTop()) {
                topChild = child;
            }
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Rows without a header never draw one, even when topmost.
            if (position == RecyclerView.NO_POSITION || mAdapter.getHeaderId(position) < 0) {
                continue;
            }
            // The topmost row draws its group's header even in mid-group; other rows draw one only
            // at the start of a group.
            boolean pinned = child == topChild;
            if (!pinned && !hasNewHeader(parent, position)) {
                continue;
            }
            View header = getHeaderView(parent, position);
            int left = parent.getPaddingLeft();
            // An unpinned header sits just above its row, in the space from getItemOffsets, and
            // follows the row's translation.
            int headerTop = (int) (child.getTop() + child.getTranslationY()) - header.getHeight();
            if (pinned) {
                // Example: top padding 0, row top -30, header height 60. headerTop -90 is raised
                // to 0, so the header stays at the top.
                headerTop = Math.max(top, headerTop);
                // The next group's header pushes the pinned one up.
                View next = findNextHeaderChild(parent, child, mAdapter.getHeaderId(position));
                if (next != null) {
                    int nextHeaderTop = (int) (next.getTop() + next.getTranslationY())
                            - getHeaderView(parent, parent.getChildAdapterPosition(next)).getHeight();
                    // Keeps the pinned header's bottom at or above the next header's top. Example:
                    // header height 60, next header top 40: headerTop becomes -20, so the pinned
                    // header has slid out by 20 pixels.
                    headerTop = Math.min(headerTop, nextHeaderTop - header.getHeight());
                }
            }
            canvas.save();
            // Clips to the padded area, so headers do not draw over the list's padding.
            canvas.clipRect(left, top, parent.getWidth() - parent.getPaddingRight(), parent.getHeight() - parent.getPaddingBottom());
            canvas.translate(left, headerTop);
            header.draw(canvas);
            canvas.restore();
            // Recorded under the adapter position of the row it was drawn for, including the
            // pinned one, so a tap resolves to that row's group.
            mHeaderRects.put(position, new Rect(left, headerTop, left + header.getWidth(), headerTop + header.getHeight()));
        }
    }

    /**
     * The nearest row below child that starts a group with another header.
     */
    private View findNextHeaderChild(RecyclerView parent, View child, long headerId) {
        View next = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View other = parent.getChildAt(i);
            // Only rows lower on screen than child count; rows with equal tops are skipped.
            if (other.getTop() <= child.getTop()) {
                continue;
            }
            int position = parent.getChildAdapterPosition(other);
            // Skips rows inside a group and rows of the same group, so only a different group's
            // header pushes the pinned one.
            if (position == RecyclerView.NO_POSITION || !hasNewHeader(parent, position)
                    || mAdapter.getHeaderId(position) == headerId) {
                continue;
            }
            if (next == null || other.getTop() < next.getTop()) {
                next = other;
            }
        }
        return next;
    }

    /**
     * The adapter position whose header was last drawn under (x, y), or -1.
     */
    public int findHeaderPositionUnder(int x, int y) {
        for (int i = 0; i < mHeaderRects.size(); i++) {
            // Checked in ascending key order, so the lowest position wins when drawn headers
            // overlap.
            if (mHeaderRects.valueAt(i).contains(x, y)) {
                return mHeaderRects.keyAt(i);
            }
        }
        return -1;
    }

    /**
     * Passes through to the adapter so touch handling can report the header id.
     */
    public long getHeaderId(int position) {
        return mAdapter.getHeaderId(position);
    }
}
