/*
 * Shows a row of photo thumbnails, each cut to a square of itemWidth pixels with corners rounded
 * by itemRadius. Each photo view carries two tags. Its default tag is the fixed position passed to
 * the constructor, and the tag_id_position key holds the photo's index in this adapter.
 * getPosition(View) reads the first tag and getItem(View) reads the second, so the shared click
 * listener can tell both which outer position and which photo was hit.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.IntRange;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Photo;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class PostPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Photo> data = new ArrayList<>();
    private final LayoutInflater inflater;

    private final View.OnClickListener listener;

    /**
     * Fixed value from the constructor, copied to every photo's default tag. It is not an index
     * into data.
     */
    private final int position;
    private final int itemWidth;
    private final int itemRadius;

    public PostPhotosAdapter(View.OnClickListener listener,
                             @IntRange(from = 0) int position,
                             @IntRange(from = 1) int itemWidth,
                             @IntRange(from = 0) int itemRadius) {

        // The inflater is built from the application context, so the constructor takes no Context.
        final Context context = BaseApplication.getAppContext();

        this.listener = listener;
        this.position = position;
        inflater = LayoutInflater.from(context);

        this.itemWidth = itemWidth;
        this.itemRadius = itemRadius;
    }

    @Override
    public int getItemViewType(int position) {

        Photo item = data.get(position);

        if (item != null) {
            return PhotoViewHolder.TYPE;
        }
        return EmptyViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case PhotoViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_post_photos_photo, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new PhotoViewHolder(view);
            }
        }

        View view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
        return new EmptyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PhotoViewHolder) {

            PhotoViewHolder h = (PhotoViewHolder) holder;

            Photo item = data.get(position);

            // Example: with position 3 and the photo at index 2, getPosition returns 3 and
            // getItem(View) returns data.get(2).
            h.mPhoto.setTag(this.position);
            h.mPhoto.setTag(R.id.tag_id_position, position);

            // The view width is set to itemWidth before loading, so the view matches the size the
            // image is resized to.
            ViewHelper.setWidthPx(h.mPhoto, itemWidth);

            RequestCreator p = Picasso.get().load(Resizer.resizeAspect1000(item.getThumbnail())).noFade();

            p = p.resize(itemWidth, itemWidth)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(itemRadius, 0, itemWidth,
                            SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(h.mPhoto, p, false);
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Returns the constructor's position, not the photo index. The tag must be an Integer or
     * absent, because any other type would throw ClassCastException.
     */
    public int getPosition(View view) {

        Integer position = (Integer) view.getTag();

        if (position == null) {
            return RecyclerView.NO_POSITION;
        }

        return position;
    }


    /**
     * Checks the keyed tag with instanceof, so a view without it gives NO_POSITION and then null.
     */
    public Photo getItem(View view) {
        Object tag = view.getTag(R.id.tag_id_position);
        return getItem(tag instanceof Integer ? (Integer) tag : RecyclerView.NO_POSITION);
    }

    public Photo getItem(int position) {

        if (position < 0 || data.size() <= position) {
            return null;
        }

        return data.get(position);
    }

    public void clear() {
        data.clear();
    }

    /**
     * Null or empty input does nothing. Null photos are skipped, so nothing added here puts a null
     * into data.
     */
    public void addAll(ArrayList<Photo> collection) {

        if (collection == null || collection.isEmpty()) {
            return;
        }

        for (Photo photo : collection) {
            if (photo == null) {
                continue;
            }

            data.add(photo);
        }
    }

    /**
     * Linear scan by id that skips nulls and returns false for an empty list.
     */
    public boolean contains(int photoId) {

        for (Photo photo : data) {
            if (photo == null) {
                continue;
            }

            if (photo.getId() == photoId) {
                return true;
            }
        }

        return false;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final ImageView mPhoto;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            this.mPhoto = itemView.findViewById(R.id.photo_item);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = -1;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
