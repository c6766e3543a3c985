/*
 * Binds shop products into a RecyclerView with a themed row. Products that are not yet past, by
 * device time plus serverTimeDifference, get ProductViewHolder rows; other items fall back to
 * BaseRecyclerAdapter. Every color comes from the UITheme held in ui. The constructor fills ui
 * with a default theme, so binding never sees null, and setUI swaps it and rebinds all rows. Each
 * row shows the photo, title, subtitle, either a sold-out badge or the price, and a line joining
 * the translated music style with the days text, with the music part highlighted.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Calendar;

public class ProductsV2Adapter extends BaseRecyclerAdapter<ProductV2> {

    private final Settings settings;
    /**
     * Loaded once through getVariablesSafe and used to translate each product's music style.
     */
    private final VariablesResponse variables;
    private final View.OnClickListener listener;

    private int serverTimeDifference;
    private LocationBase location;

    /**
     * Never null after construction, because setUI substitutes a default theme for null.
     */
    private UITheme ui;

    public ProductsV2Adapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.settings = new Settings(context);
        this.variables = AssetsManager.getVariablesSafe();
        // Must run before any bind, since onBindViewHolder reads ui without a null check.
        setUI(null);    // Setup default UI.
    }

    public void setLocation(LocationBase value) {
        location = value;
    }

    public boolean hasLocation() {
        return location != null && location.isValidLonLat();
    }

    @Override
    public int getItemViewType(int position) {

        ProductV2 data = getItem(position);

        // Null items and past products fall back to the base adapter's view type, so they never
        // get a ProductViewHolder.
        if ((data != null) && (!data.isPast(Calendar.getInstance(), serverTimeDifference))) {
            return ProductViewHolder.TYPE;
        }

        return super.getItemViewType(position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            case ProductViewHolder.TYPE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_shop_product_v2, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new ProductViewHolder(view);
            }

            default: {
                return super.onCreateViewHolder(parent, viewType);
            }

        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ProductViewHolder) {

            final ProductViewHolder h = (ProductViewHolder) holder;

            final ProductV2 data = getItem(position);
            // Only the row is tagged; this layout's holder has no share button.
            ViewHelper.setTag(position, h.itemView);

            // Shows a placeholder drawable while loading, then resizes the image to a dpPhotoSize
            // square, center-crops it and rounds all corners with dpItemPhotoCorners.
            final RequestCreator photoPicasso = Picasso.get()
                    .load(Resizer.resizeSquare400(data.photo_url))
                    .placeholder(R.drawable.bg_gray_88_transparent_04_10dp)
                    .noFade()
                    .resize(settings.dpPhotoSize, settings.dpPhotoSize)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(settings.dpItemPhotoCorners, 0, settings.dpPhotoSize, SquareRoundedCornersTransformation.CornerType.ALL));

            ViewHelper.setPicasso(h.mPhoto, photoPicasso, false);

            ViewHelper.set(h.mTitle, data.getTitle());
            ViewHelper.setTextColorInt(h.mTitle, ui.getBackgroundTextColor());

            ViewHelper.setOrHide(h.mSubtitle, data.getSubtitle());
            ViewHelper.setTextColorInt(h.mSubtitle, ui.getBackgroundTextColor());

            boolean isSoldOut = data.isSoldOut();

            // The sold-out badge and the price are mutually exclusive. The badge uses the
            // background text color for both its text and its tint, while the price uses the shop
            // colors.
            ViewHelper.setVisible(h.mPriceSoldOut, isSoldOut);
            ViewHelper.setVisible(h.mPrice, !isSoldOut);

            if (isSoldOut) {
                ViewHelper.setTextColorInt(h.mPriceSoldOut, ui.getBackgroundTextColor());
                ViewHelper.setBackgroundTintInt(h.mPriceSoldOut, ui.getBackgroundTextColor());
            }
            else {
                PriceV2 price = data.getAsPrice();
                // A null price passes null to setOrHide.
                ViewHelper.setOrHide(h.mPrice, price == null ? null : price.format(true));
                ViewHelper.setTextColorInt(h.mPrice, ui.getShopTextColor());
                ViewHelper.setBackgroundTintInt(h.mPrice, ui.getShopColor());
            }

            String music = data.getMusicStyleTranslated(variables);
            String days = data.getDaysFormatted();

            // music is also the highlight term below, so only that part of the joined text is
            // colored.
            String text = Tools.join("  ", music, days);   // 2 spaces just to separate.

            ViewHelper.setTextColorInt(h.mDays, ui.getBackgroundTextColorOpaque04());
            // The base color comes from getBackgroundTextColorOpaque04. Occurrences of music in
            // text then get the primary color, with Color.WHITE passed as the second color.
            ViewHelper.setTextOccurrencesColorInt(h.mDays, ui.getPrimaryColor(), Color.WHITE, true, false, text, music);

        }

    }

    public void setServerTimeDifference(int value) {
        serverTimeDifference = value;
    }

    public void setUI(UITheme value) {
        // Null selects UITheme.buildDefault for the context's dark-mode state, and
        // notifyDataSetChanged repaints existing rows in the new colors.
        ui = value == null ? UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)) : value;
        notifyDataSetChanged();
    }

    /**
     * Pixel sizes are computed once per adapter: a 10dp corner radius and an 80dp photo side.
     */
    public static class Settings {

        public final int dpItemPhotoCorners;
        public final int dpPhotoSize;

        public Settings(Context context) {
            dpItemPhotoCorners = Tools.dpToPx(10);
            dpPhotoSize = Tools.dpToPx(80);
        }

    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 0;

        public final ImageView mPhoto;
        public final TextView mTitle, mSubtitle, mDays;
        public final TextView mPrice, mPriceSoldOut;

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
