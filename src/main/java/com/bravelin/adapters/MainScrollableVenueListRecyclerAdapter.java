/*
 * Shows highlighted venues in a RecyclerView as fixed-width square thumbnails with names, built on
 * BaseRecyclerAdapter, which holds the data list and the inflater. The item width is computed once
 * from the given width. Each bound row gets that width, plus a square photo loaded through Picasso
 * with rounded corners. Every position reports the venue view type, and other view types are left
 * to the base class.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.VenueHighlighted;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class MainScrollableVenueListRecyclerAdapter extends BaseRecyclerAdapter<VenueHighlighted> {
    private final View.OnClickListener clickListener;
    /**
     * 28% of the given width minus 64dp, in pixels. If 64dp is 168px, a width of 1080 gives (1080
     * - 168) * 0.28 = 255.36, truncated to 255.
     */
    private final int itemWidth;
    private final int venuePhotoRadius;


    public static class VenueViewHolder extends RecyclerView.ViewHolder {
        /**
         * View type returned for every position.
         */
        public static final int TYPE = 70;

        private final ImageView mPhoto;
        private final TextView mName;
        /**
         * Venue bound to this row, also stored as the row's tag.
         */
        public VenueHighlighted data;

        public VenueViewHolder(View view) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
        }

        public void setData(VenueHighlighted data) {
            this.data = data;
        }

        public VenueHighlighted getData() {
            return data;
        }
    }

    public MainScrollableVenueListRecyclerAdapter(final View.OnClickListener clickListener, LayoutInflater inflater, final int width, final int radius) {
        super(inflater.getContext());
        this.clickListener = clickListener;
        this.itemWidth = (int) (((float) width - Tools.dpToPx(64)) * 0.28F);
        this.venuePhotoRadius = radius;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VenueViewHolder.TYPE:
                final View itemView = inflater.inflate(R.layout.list_view_row_main_highlighted_venue_suggestion_venue, parent, false);
                // All rows share one listener, which can read the venue from the row's tag.
                ViewHelper.setClickListener(itemView, clickListener);
                return new VenueViewHolder(itemView);
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VenueViewHolder) {
            final VenueViewHolder item = (VenueViewHolder) holder;
            final VenueHighlighted data = this.data.get(position);
            // The tag is the venue itself, not its position, so a click handler gets the data
            // directly.
            item.itemView.setTag(data);
            item.setData(data);
            // The row and photo are sized in code to the precomputed width, which keeps every
            // thumbnail square.
            ViewHelper.setWidthPx(item.itemView, itemWidth);
            ViewHelper.setSizePx(item.mPhoto, itemWidth, itemWidth);

            // Loads a square-resized URL, center-cropped to itemWidth square, with the given
            // radius on all corners. A gray placeholder shows until the image loads.
            final RequestCreator request = Picasso.get().load(Resizer.resizeSquare1000(data.thumbnail))
                    .noFade().placeholder(R.drawable.bg_gray_d7_12dp).resize(itemWidth, itemWidth)
                    .centerCrop().transform(new RoundedCornersTransformation(venuePhotoRadius, 0, RoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(item.mPhoto, request, false);
            ViewHelper.setOrHide(item.mName, data.name);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VenueViewHolder.TYPE;
    }


}
