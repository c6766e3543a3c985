/*
 * Feeds event photos into a RecyclerView as rounded tiles that all share one size. The width is
 * fixed from the screen width at construction. addAll sets the shared height from the photos it
 * receives, and getRecyclerHeight returns that height so the list can be sized to it. Each bound
 * row carries its position as the view tag and uses the shared click listener.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Photo;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collection;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class EventMainPhotosRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Photo> mData = new ArrayList<>();

    private final LayoutInflater inflater;
    private final View.OnClickListener listener;

    private final int itemWidth;
    private final int corners;
    /**
     * Height shared by every tile. It stays 0 until an addAll call that includes a non-null photo.
     */
    private int itemHeight;

    public EventMainPhotosRecyclerAdapter(View.OnClickListener listener) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(BaseApplication.getAppContext());

        // The width is (screen width - 56 dp) / 2.15, truncated and converted to pixels. A 360 dp
        // screen gives 304 / 2.15 = 141.4, so 141 dp.
        this.itemWidth = Tools.dpToPx((int) (
                (Tools.getScreenWidthDp(BaseApplication.getAppContext()) - 24.0f - 16.0f - 16.0f) / 2.15f));
        this.corners = Tools.dpToPx(14);
    }

    public int getRecyclerHeight() {
        return itemHeight;
    }

    @Override
    public int getItemViewType(int position) {
        return PhotoViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case PhotoViewHolder.TYPE:
                View view = inflater.inflate(R.layout.list_view_row_event_main_photo, parent, false);
                ViewHelper.setClickListener(view, listener);
                viewHolder = new PhotoViewHolder(view);
                break;
            case EmptyViewHolder.TYPE:
            default:
                View emptyView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_view_row_empty, parent, false);
                viewHolder = new EmptyViewHolder(emptyView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            Photo data = mData.get(position);

            viewHolder.itemView.setTag(position);
            // Every tile uses the same width and height, so each image is center-cropped to that
            // box. This request sets no placeholder or error drawable.
            ViewHelper.setSizePx(viewHolder.itemView, itemWidth, itemHeight);

            RequestCreator picasso = Picasso.get()
                    .load(Resizer.resizeSquare400(data.getPhoto()))
                    .noFade()
                    .resize(itemWidth, itemHeight).centerCrop()
                    .transform(new RoundedCornersTransformation(
                            corners, 0, RoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(viewHolder.mPhoto, picasso, false);

        } else if (holder instanceof EmptyViewHolder) {
        }

        // apply the app font to the row
        FontHelper.setTypeface(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Empties the list but leaves itemHeight unchanged, and like addAll it does not notify the
     * adapter.
     */
    public void clear() {
        mData.clear();
    }

    public void addAll(Collection<Photo> data) {
        if (data == null || data.isEmpty()) return;
        // Every call recomputes the shared height from this batch alone. Items added earlier do
        // not take part. If every item is null, the previous height is kept.
        int previousHeight = this.itemHeight;
        // -1 marks that no photo in this batch has been measured yet.
        this.itemHeight = -1;
        for (Photo item : data) {
            if (item == null) continue;

            // Each photo computes its height from itemWidth, with itemWidth * 2 / 3 as the second
            // argument, and the smallest result wins. Heights of 180, 120 and 150 give 120, so
            // every tile is 120 px tall.
            item.ensureHeightInAspect(itemWidth, itemWidth * 2 / 3);
            if (itemHeight == -1) {
                itemHeight = item.heightInAspect;
            } else if (itemHeight > item.heightInAspect) {
                itemHeight = item.heightInAspect;
            }
            mData.add(item);
        }
        if (itemHeight == -1) itemHeight = previousHeight;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;

        public final ImageView mPhoto;

        public PhotoViewHolder(View view) {
            super(view);

            mPhoto = view.findViewById(R.id.photo);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }
}
