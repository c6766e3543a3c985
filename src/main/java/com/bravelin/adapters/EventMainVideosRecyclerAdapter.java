/*
 * Shows event videos as rounded thumbnail cards that share one width and one height. addAll fixes
 * the shared height as the smallest aspect height among the movies it adds, so callers should add
 * data before reading getRecyclerHeight. A row's thumbnail comes from the movie itself or, for
 * YouTube movies, from the video id in its URL. Rows without a thumbnail are hidden. The row
 * position is stored as the view's tag, and getPosition and getItem read it back when a click
 * arrives.
 */
package com.bravelin.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Movie;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.YouTubeHelper;
import com.bravelin.tools.font.FontHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collection;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class EventMainVideosRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Movie> mData = new ArrayList<>();
    private final LayoutInflater inflater;

    private final View.OnClickListener listener;

    private final int itemWidth;
    /**
     * Zero until addAll runs with non-empty data. After that it holds the smallest aspect height
     * of the most recent batch.
     */
    private int itemHeight;
    private final int corners;

    public EventMainVideosRecyclerAdapter(View.OnClickListener listener) {
        super();
        this.listener = listener;
        inflater = LayoutInflater.from(BaseApplication.getAppContext());

        // (screen dp − 24 − 16) / 1.2 is truncated to int before conversion. A 360 dp screen gives
        // 320 / 1.2 = 266.67, so 266 dp.
        itemWidth = Tools.dpToPx((int) ((Tools.getScreenWidthDp(BaseApplication.getAppContext()) - 24 - 16) / 1.2f));
        corners = Tools.dpToPx(14);
    }

    public int getRecyclerHeight() {
        return itemHeight;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case MovieViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_video, viewGroup, false);
                ViewHelper.setClickListener(view, listener);
                return new MovieViewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_row_empty, viewGroup, false);
                return new EmptyViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MovieViewHolder) {
            MovieViewHolder vh = (MovieViewHolder) holder;
            Movie movie = mData.get(position);

            vh.itemView.setTag(position);

            // The row and the photo get the same size so every card lines up to the shared height.
            ViewHelper.setSizePx(vh.itemView, itemWidth, itemHeight);
            ViewHelper.setSizePx(vh.mPhoto, itemWidth, itemHeight);

            // The movie's own thumbnail is preferred. A thumbnail is built from the YouTube id
            // only when none exists, and it stays null for other platforms.
            String thumbnail = null;
            if (movie.hasThumbnail()) {
                thumbnail = movie.getThumbnailUrl();
            } else if (movie.isPlatformYoutube()) {
                thumbnail = YouTubeHelper.getThumbnailUrl(YouTubeHelper.getId(movie.url, true));
            }

            final boolean visibleAndClickable = !TextUtils.isEmpty(thumbnail);

            // Rows with no thumbnail are hidden, so they cannot be seen or tapped.
            ViewHelper.setVisible(vh.itemView, visibleAndClickable);

            RequestCreator requestCreator = Picasso.get().load(Resizer.resizeAspect1000(thumbnail)).noFade()
                    .resize(itemWidth, itemHeight).centerCrop().transform(new RoundedCornersTransformation(corners, 0, RoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(vh.mPhoto, requestCreator, false);

        }

        FontHelper.setTypeface(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Does not call notifyDataSetChanged and does not reset itemHeight; the caller must notify.
     */
    public void clear() {
        mData.clear();
    }

    public void addAll(Collection<Movie> data) {
        if (data == null || data.isEmpty()) return;
        // The -1 marks that no height has been taken yet. Because it is reset on each call, the
        // height reflects only this batch. If every entry is null it stays -1.
        itemHeight = -1;
        for (Movie movie : data) {
            if(movie == null) {
                continue;
            }
            // Passes itemWidth and two-thirds of it, so a width of 600 passes 600 and 400.
            movie.ensureHeightInAspect(itemWidth, itemWidth * 2 / 3);
            // Keeps the minimum: heights 200, 180 and 240 leave itemHeight at 180.
            if (itemHeight == -1) {
                itemHeight = movie.heightInAspect;
            } else if (itemHeight > movie.heightInAspect) {
                itemHeight = movie.heightInAspect;
            }
            mData.add(movie);

        }
    }

    /**
     * Returns -1 for a null view, a missing tag or a tag that is not an Integer. Otherwise it
     * returns the position set in onBindViewHolder.
     */
    public int getPosition(@Nullable View view) {
        if (view == null) {
            return -1;
        }
        final Object tag = view.getTag();
        if (tag == null) {
            return -1;
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return -1;
    }

    /**
     * Returns null for a position outside the current list, for example a tag left over after
     * clear.
     */
    @Nullable
    public Movie getItem(View view) {
        final int position = getPosition(view);
        if (position < 0) return null;
        if (position >= mData.size()) return null;
        return mData.get(position);
    }

    public static class MovieViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final ImageView mPhoto;

        public MovieViewHolder(View view) {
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
