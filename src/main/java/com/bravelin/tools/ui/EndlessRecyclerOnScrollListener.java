/*
 * Drives page-by-page loading for a RecyclerView backed by a LinearLayoutManager. Each scroll
 * calls load, which asks shouldLoad whether the visible end is near the list's end. If it is, load
 * increments the page counter, calls onLoadMore with the new page and marks loading. The caller
 * must call setLoaded when that page arrives, which clears the flag and checks again at once.
 * stopLoading ends paging until resumeLoading, and the page and stop state survive recreation
 * through SavedState.
 */
package com.bravelin.tools.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layout;
    private final OnLoadMoreListener listener;

    /**
     * Set after onLoadMore and cleared by setLoaded; while it is set, no further page is
     * requested.
     */
    private AtomicBoolean loading;
    /**
     * How many items before the end the next page is requested.
     */
    private int threshold;

    private final int initialPage;
    private AtomicInteger page;

    /**
     * Page size set through setIgnoreTotal; when positive, shouldLoad ignores the item total
     * except to load an empty list.
     */
    private int batch;

    private boolean stopLoading;
    private boolean reversed;

    /**
     * Last values computed by shouldLoad, kept visible to the package.
     */
    int total;
    int max;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layout, EndlessRecyclerOnScrollListener.OnLoadMoreListener listener, int currentPage) {
        loading = new AtomicBoolean(false);
        threshold = 12;
        stopLoading = false;

        this.layout = layout;
        this.listener = listener;

        this.initialPage = currentPage;

        // Starts one below currentPage because load increments before reporting: with the default
        // 0, the first onLoadMore receives 0.
        page = new AtomicInteger(currentPage - 1);
    }

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layout, EndlessRecyclerOnScrollListener.OnLoadMoreListener listener) {
        this(layout, listener, 0);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        load(recyclerView);
    }

    public void setIgnoreTotal(int batch) {
        this.batch = batch;
    }

    public void load(RecyclerView recyclerView) {
        if (recyclerView == null || !shouldLoad()) return;

        int page = this.page.incrementAndGet();
        if (listener != null) {
            listener.onLoadMore(page);
        }

        // The flag is set only after the listener returns, so setLoaded must come after onLoadMore
        // has returned for the flag to clear.
        loading.set(true);
    }

    public boolean shouldLoad() {
        if (stopLoading) return false;

        if (loading.get()) return false;

        total = layout.getItemCount();

        // In reversed mode the first visible position is tracked, for lists whose end is at the
        // top.
        max = reversed ? layout.findFirstVisibleItemPosition() : layout.findLastVisibleItemPosition();

        if (batch > 0) {
            // With batch 20 and threshold 12 this loads when max % 20 == 8, for example at last
            // visible position 8 or 28.
            return total == 0 || batch - threshold == max % batch;
        }

        // With total 30 and threshold 12, a last visible position of 18 loads (30 <= 30) and 17
        // does not.
        return total <= (max + threshold);
    }

    public int getPage() {
        return page.get();
    }

    public void setPage(int page) {
        this.page.set(page);
    }

    public void resetPage() {
        // Goes back to one below the initial page, so the next load reports initialPage again.
        this.page.set(initialPage - 1);
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setLoaded(RecyclerView recyclerView) {
        loading.set(false);

        // reiterate if we have more data to process
        if (recyclerView != null) {
            load(recyclerView);
        }
    }

    /**
     * Sets the stop flag and tells the listener whether the list ended empty; the loading flag is
     * left as it is.
     */
    public void stopLoading(boolean empty) {
        stopLoading = true;

        if (listener != null) {
            listener.onFinishLoading(empty);
        }
    }

    public boolean isStopped() {
        return stopLoading;
    }

    public void resumeLoading() {
        stopLoading = false;
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * The loading flag is not saved, so a restored listener starts idle.
     */
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState();
        savedState.page = getPage();
        savedState.stopLoading = stopLoading;

        return savedState;
    }

    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            setPage(savedState.page);
            stopLoading = savedState.stopLoading;
        }
    }

    public static class SavedState implements Parcelable {
        public int page;
        public boolean stopLoading;

        public SavedState() {

        }

        protected SavedState(Parcel in) {
            page = in.readInt();
            // The boolean is stored as an int, 1 for true, and the read order must match
            // writeToParcel.
            stopLoading = in.readInt() != 0;
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(page);
            dest.writeInt(stopLoading ? 1 : 0);
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);

        void onFinishLoading(boolean empty);
    }
}
