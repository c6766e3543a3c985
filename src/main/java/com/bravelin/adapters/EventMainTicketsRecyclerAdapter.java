/*
 * Shows ticket products as horizontally sized rows with a photo, title, subtitle, day text and
 * either a price or a sold-out badge, all coloured from a UITheme. Row width and photo size are
 * worked out once in the constructor, then applied to every row in onBindViewHolder. The list
 * data, inflater, context and getItem come from BaseRecyclerAdapter. The theme is kept non-null
 * from construction on, and setUI redraws every row when it changes. getRecyclerHeight lets the
 * caller size the list to at most ItemsPerSlide rows.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;

public class EventMainTicketsRecyclerAdapter extends BaseRecyclerAdapter<ProductV2>{

    /**
     * Caps the row count used for the list height, and is the item count up to which rows get the
     * full single-slide width.
     */
    public final static int ItemsPerSlide = 3;

    private final View.OnClickListener listener;
    private UITheme ui;

    private final int dpItemWidth, dpItemWidthWhenSingleSlide;
    private final int dpItemHeight;
    private final int dpPhotoSize, dpItemPhotoCorners;

    public EventMainTicketsRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;

        // Screen width in dp less 24 dp on each side, cast to int and then converted to pixels.
        dpItemWidthWhenSingleSlide = Tools.dpToPx((int) (Tools.getScreenWidthDp(context) - 24 - 24));
        // The 400 floor is compared with the converted pixel value. If that value is 936, 936 /
        // 1.2 gives 780, which is kept; if it is 300, 300 / 1.2 gives 250, so 400 is used.
        dpItemWidth = (int) Math.max(dpItemWidthWhenSingleSlide / 1.2f, 400);
        dpItemHeight = Tools.dpToPx(92);
        dpPhotoSize = Tools.dpToPx(80);
        dpItemPhotoCorners = Tools.dpToPx(10);

        // Builds the default theme before any bind, because onBindViewHolder reads ui with no null
        // check.
        setUI(null);
    }

    /**
     * Caps at ItemsPerSlide: 0 items give 0 rows, 2 give 2, and 5 give 3.
     */
    private static int getRowsCount(int itemCount) {
        return Math.min(ItemsPerSlide, itemCount);
    }

    public int getRowsCount() {
        return getRowsCount(getItemCount());
    }

    /**
     * Height is rows times the 92 dp row height. With 5 items it is 3 × 92 dp, because extra items
     * do not add rows.
     */
    public int getRecyclerHeight() {
        int rows = getRowsCount();
        return rows * dpItemHeight;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry yields -1, which onCreateViewHolder passes to the base class.
        ProductV2 obj = data.get(position);
        return obj != null ? ProductViewHolder.TYPE : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ProductViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_ticket, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new ProductViewHolder(view);
            }
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductViewHolder) {
            ProductViewHolder vh = (ProductViewHolder) holder;
            ProductV2 item = getItem(position);

            // The position tag lets the shared click listener find which product was tapped.
            vh.itemView.setTag(position);
            // With 3 or fewer items every row takes the full single-slide width. Otherwise rows
            // use the narrower dpItemWidth.
            ViewHelper.setWidthPx(vh.itemView, getItemCount() <= ItemsPerSlide ? dpItemWidthWhenSingleSlide : dpItemWidth);

            RequestCreator requestCreator = Picasso.get().load(
                    Resizer.resizeSquare400(item.photo_url)).noFade()
                    .resize(dpPhotoSize, dpPhotoSize).centerCrop().transform(new SquareRoundedCornersTransformation(dpItemPhotoCorners, 0, dpPhotoSize, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(vh.mPhoto, requestCreator, false);

            ViewHelper.set(vh.mTitle, item.product_name);
            ViewHelper.setTextColorInt(vh.mTitle, ui.getBackgroundTextColor());

            ViewHelper.setOrHide(vh.mSubtitle, item.title);
            ViewHelper.setTextColorInt(vh.mSubtitle, ui.getBackgroundTextColor());

            // The sold-out badge and the price are shown one at a time, never both, and each
            // branch colours only the view it shows.
            final boolean isSoldOut = item.isSoldOut();
            ViewHelper.setVisible(vh.mPriceSoldOut, isSoldOut);
            ViewHelper.setVisible(vh.mPrice, !isSoldOut);
            if (isSoldOut) {
                ViewHelper.setTextColorInt(vh.mPriceSoldOut, ui.getBackgroundTextColor());
                ViewHelper.setBackgroundTintInt(vh.mPriceSoldOut, ui.getBackgroundTextColor());
            } else {
                PriceV2 price = item.getAsPrice();
                // A null price is passed to setOrHide as null.
                ViewHelper.setOrHide(vh.mPrice, price == null ? null : price.format(true));
                ViewHelper.setTextColorInt(vh.mPrice, ui.getPrimaryTextColor());
                ViewHelper.setBackgroundTintInt(vh.mPrice, ui.getPrimaryColor());
            }

            ViewHelper.setOrHide(vh.mDays, item.getDaysFormatted());
            ViewHelper.setTextColorInt(vh.mDays, ui.getBackgroundTextColorOpaque04());
        }
    }

    /**
     * Sorts the caller's list in place with NewOnTopComparator. The logged flag does not affect
     * the order.
     */
    public static void sort(boolean logged, ArrayList<ProductV2> items) {
        Collections.sort(items, new ProductV2.NewOnTopComparator());
    }


    /**
     * A null theme is replaced by a default built for the current dark-mode state.
     * notifyDataSetChanged rebinds every row so the new colours take effect.
     */
    public void setUI(UITheme ui) {
        this.ui = ui == null ? UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)) : ui;
        notifyDataSetChanged();
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final ImageView mPhoto;
        public final TextView mTitle, mSubtitle, mDays, mPrice, mPriceSoldOut;

        public ProductViewHolder(View view) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);
            mDays = view.findViewById(R.id.days);
            mPrice = view.findViewById(R.id.price);
            mPriceSoldOut = view.findViewById(R.id.price_sold_out);
        }
    }

}
