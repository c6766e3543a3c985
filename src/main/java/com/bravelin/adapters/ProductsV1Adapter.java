/*
 * Binds shop products into a RecyclerView. Only products that are not yet past, measured by device
 * time shifted by serverTimeDifference, get this adapter's own row type; other items are handed to
 * BaseRecyclerAdapter. Settings reads format strings and pixel sizes once per adapter and is
 * shared with every holder. onBindViewHolder fills the photo, texts and prices, then
 * ProductViewHolder.onBindState picks one of three footer states: sold out, upcoming with a live
 * countdown, or on sale with days left and points to gain. Both the row and its share button carry
 * the position tag and send clicks to the same listener.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.ui.ElapsedTimer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;

public class ProductsV1Adapter extends BaseRecyclerAdapter<ProductV2> {

    /**
     * Built once in the constructor so that binding a row never re-reads resources.
     */
    private final Settings settings;
    private final View.OnClickListener listener;

    /**
     * Offset passed to every ProductV2 time check. Setting it does not rebind rows that are
     * already shown.
     */
    private int serverTimeDifference;
    private LocationBase location;

    public ProductsV1Adapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.settings = new Settings(context);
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
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_shop_product_v1, parent, false);
                // The row and, inside the holder, the share button both use this listener; both
                // carry the position tag set at bind time.
                ViewHelper.setClickListener(view, listener);
                return new ProductViewHolder(view, listener);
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

            final ProductV2 data = this.data.get(position);
            // Must be refreshed on every bind, because a holder is recycled to other positions.
            h.setTag(position);

            // The URL goes through Resizer.resizeSquare400, then the image is resized to a dp80
            // square, center-cropped and rounded on all corners with dp15.
            final RequestCreator photoPicasso = Picasso.get().load(Resizer.resizeSquare400(data.photo_url))
                    .noFade()
                    .resize(settings.dp80, settings.dp80)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(settings.dp15, 0, settings.dp80, SquareRoundedCornersTransformation.CornerType.ALL));

            ViewHelper.setPicasso(h.mPhoto, photoPicasso, false);

            ViewHelper.setOrHide(h.mTitle, data.getTitle());
            ViewHelper.setOrHide(h.mSubtitle, data.getSubtitle());

            PriceV2 priceOriginal = data.getOriginalPrice();
            // A missing original price passes null to setOrHide.
            ViewHelper.setOrHide(h.mPriceOriginal, priceOriginal == null ? null : priceOriginal.format(true));

            PriceV2 price = data.getBestPrice();
            ViewHelper.setOrHide(h.mPrice, price == null ? null : price.format(true));

            // Footer logic lives in the holder so that the countdown callback can call it again on
            // its own.
            h.onBindState(data, serverTimeDifference, settings);

        }

    }

    public void setServerTimeDifference(int value) {
        serverTimeDifference = value;
    }

    /**
     * Resource strings and pixel sizes are read once per adapter and shared by every holder.
     */
    public static class Settings {

        public final String endsTextFormat;
        public final String pointsFormat;
        public final String pointFormat;
        public final String availableFromTimerFormat;

        public final int dp15;
        public final int dp80;

        public Settings(Context context) {

            endsTextFormat = context.getString(R.string.shop_ends_in_format);

            final String format = context.getString(R.string.live_stream_time_format);
            // The countdown format uses a single non-breaking space wherever the resource has two
            // in a row.
            availableFromTimerFormat = format.replace("&nbsp;&nbsp;", "&nbsp;");

            pointsFormat = context.getString(R.string.shop_points_format);
            pointFormat = context.getString(R.string.shop_point_format);

            dp15 = Tools.dpToPx(15);
            dp80 = Tools.dpToPx(80);

        }

    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 0;

        public final ImageView mPhoto;
        public final TextView mTitle;
        public final TextView mSubtitle;
        public final TextView mPriceOriginal;
        public final TextView mPrice;

        public final View mFooterSeparator;
        public final View mFooterContainer;

        public final View mFooterAvailableInContainer;
        public final TextView mFooterAvailableIn;
        /**
         * Owned by the holder and reused across binds; onBindState stops it first so that a
         * recycled row never runs a countdown for a previous product.
         */
        public final ElapsedTimer mFooterAvailableInTimer;

        public final View mFooterAvailableToContainer;
        public final TextView mFooterAvailableTo;

        public final View mFooterPointsGainContainer;
        public final TextView mFooterPointsGain;

        public final View mFooterShare;

        public final View mFooterSoldOutContainer;

        public ProductViewHolder(View view, View.OnClickListener listener) {

            super(view);

            mPhoto = view.findViewById(R.id.photo);
            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);

            mPriceOriginal = view.findViewById(R.id.price_original);
            mPrice = view.findViewById(R.id.price);

            mFooterSeparator = view.findViewById(R.id.footer_separator);
            mFooterContainer = view.findViewById(R.id.footer);

            mFooterAvailableInContainer = view.findViewById(R.id.available_in_container);
            mFooterAvailableIn = view.findViewById(R.id.available_in);
            mFooterAvailableInTimer = new ElapsedTimer();

            mFooterAvailableToContainer = view.findViewById(R.id.available_to_container);
            mFooterAvailableTo = view.findViewById(R.id.available_to);

            mFooterPointsGainContainer = view.findViewById(R.id.points_gain_container);
            mFooterPointsGain = view.findViewById(R.id.points_gain);

            mFooterShare = view.findViewById(R.id.share);

            mFooterSoldOutContainer = view.findViewById(R.id.sold_out_container);

            ViewHelper.setClickListener(listener, mFooterShare);

        }

        public void setTag(int value) {
            // Tags the row and the share button with the same position.
            ViewHelper.setTag(value, itemView, mFooterShare);
        }

        /**
         * Runs on every bind, and again from the timer callback once the product is no longer in
         * the future. That second call redoes the state choice and switches the row to the on-sale
         * footer. now is read once, so all checks in one pass use the same moment.
         */
        public void onBindState(final ProductV2 data, final int serverTimeDifference, final Settings settings) {

            // Always stop timer if active.

            if (mFooterAvailableInTimer != null) {
                mFooterAvailableInTimer.stop();
            }

            Calendar now = Calendar.getInstance();

            // Sold out takes priority over time: a sold-out upcoming product shows only the
            // sold-out block and starts no timer.
            if (data.isSoldOut()) {

                ViewHelper.setVisible(mFooterAvailableInContainer, false);
                ViewHelper.setVisible(mFooterAvailableToContainer, false);
                ViewHelper.setVisible(mFooterPointsGainContainer, false);
                ViewHelper.setVisible(mFooterShare, false);

                ViewHelper.setVisible(mFooterSoldOutContainer, true);

            }
            else if (data.isFuture(now, serverTimeDifference)) {

                ViewHelper.setVisible(mFooterAvailableInContainer, true);
                ViewHelper.setVisible(mFooterAvailableToContainer, false);
                ViewHelper.setVisible(mFooterPointsGainContainer, false);
                ViewHelper.setVisible(mFooterShare, true);
                ViewHelper.setVisible(mFooterSoldOutContainer, false);

                // Counts down to data.getAvailableFrom() using the server offset. Each onDone
                // callback formats days, hours, minutes and seconds into availableFromTimerFormat
                // and renders the result as HTML.
                mFooterAvailableInTimer.start(serverTimeDifference, data.getAvailableFrom(), false, new DoneHandler<DateHelper.Period>() {
                    @Override
                    public void onDone(DateHelper.Period period) {

                        if (mFooterAvailableInTimer == null) {
                            return;
                        }

                        final long days = period.getDays();
                        final long hours = period.getHours();
                        final long minutes = period.getMinutes();
                        final long seconds = period.getSeconds();

                        // Checks against a fresh Calendar, because the captured now is stale by
                        // the time the callback runs.
                        boolean result = data.isFuture(Calendar.getInstance(), serverTimeDifference);

                        ViewHelper.setVisible(mFooterAvailableIn, result);

                        if (result) {
                            ViewHelper.setOrHide(mFooterAvailableIn, Html.fromHtml(String.format(
                                    settings.availableFromTimerFormat,
                                    days, hours, minutes, seconds
                            )));
                        }
                        else {
                            // Once availability begins, this rebind stops the timer from inside
                            // its own callback and shows the on-sale footer.
                            onBindState(data, serverTimeDifference, settings);
                        }

                    }

                    @Override
                    public void onFailure(Throwable e) { }
                });

            }
            else {

                ViewHelper.setVisible(mFooterAvailableInContainer, false);
                ViewHelper.setVisible(mFooterAvailableToContainer, true);
                ViewHelper.setVisible(mFooterPointsGainContainer, true);
                ViewHelper.setVisible(mFooterShare, true);
                ViewHelper.setVisible(mFooterSoldOutContainer, false);

                String formatted = null;

                // When no period is returned, formatted stays null and the ends-in text is hidden
                // along with its container.
                DateHelper.Period availableToPeriod = data.getAvailableToPeriod(now, serverTimeDifference);
                if (availableToPeriod != null) {

                    long days = availableToPeriod.getDays();

                    // A period shorter than a full day counts as 0 days. If the end is not today
                    // on the device calendar, one day is added in the period's direction. For
                    // example, 20 hours left ending tomorrow shows 1, while 3 hours left ending
                    // today shows 0.
                    if (days == 0) {

                        Calendar availableTo = data.getAvailableTo(serverTimeDifference);

                        if (availableTo != null) {

                            boolean isToday = DateUtils.isToday(availableTo.getTimeInMillis());

                            if (!isToday) {
                                days = days + (availableToPeriod.isNegative() ? -1 : 1);
                            }

                        }

                    }

                    // A negative period, meaning the product has already ended, shows no ends-in
                    // text.
                    if (!availableToPeriod.isNegative()) {
                        // endsTextFormat uses MessageFormat placeholders, unlike the point formats
                        // below, which go through String.format.
                        formatted = MessageFormat.format(settings.endsTextFormat, days);
                    }

                }

                ViewHelper.setOrHide(mFooterAvailableTo, formatted);

                // The container's visibility follows the text's, checked after setOrHide.
                ViewHelper.setVisible(mFooterAvailableToContainer, ViewHelper.anyVisible(mFooterAvailableTo));

                final BigDecimal pointsAmount = data.getPointsAmount();

                // The singular format is picked only when the amount equals one by compareTo, so
                // 1.00 counts as one while 1.5 or a null amount uses the plural format.
                ViewHelper.setOrHide(
                        mFooterPointsGain,
                        !data.hasPointsToGain() ? null : String.format(
                                (pointsAmount != null && pointsAmount.compareTo(BigDecimal.ONE) == 0 ? settings.pointFormat : settings.pointsFormat),
                                data.formatPointsToGain(false)
                        )
                );

                ViewHelper.setVisible(mFooterPointsGainContainer, ViewHelper.anyVisible(mFooterPointsGain));

            }

            // The footer shows only if at least one of its blocks is visible, and the separator
            // follows the footer.
            ViewHelper.setVisible(mFooterContainer, ViewHelper.anyVisible(
                    mFooterAvailableInContainer, mFooterAvailableToContainer,
                    mFooterPointsGainContainer, mFooterShare, mFooterSoldOutContainer
            ));

            ViewHelper.setVisible(mFooterSeparator, ViewHelper.anyVisible(mFooterContainer));

        }

    }

}
