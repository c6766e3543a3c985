/*
 * Lists shop transactions on top of BaseRecyclerAdapter, which holds the items, the inflater and
 * handling of other view types. Each row shows the creation date, a signed points amount, a photo
 * loaded with Picasso and a description. Rows that are still processing get a different background
 * tint. Pixel sizes and colors are resolved once in TransactionSettings at construction and reused
 * by every bind.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.api.data.shop.v1.Transaction;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class TransactionsRecyclerAdapter extends BaseRecyclerAdapter<Transaction> {

    private final View.OnClickListener listener;
    private final TransactionSettings settings;

    public TransactionsRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        settings = new TransactionSettings(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is a transaction row; other view types are left to the base adapter.
        return TransactionViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TransactionViewHolder.TYPE: {
                View v = inflater.inflate(R.layout.list_view_row_shop_transaction, parent, false);
                ViewHelper.setClickListener(v, listener);
                return new TransactionViewHolder(v);
            }
        }
        // Types without a case here are delegated to BaseRecyclerAdapter.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TransactionViewHolder) {
            TransactionViewHolder inHolder = (TransactionViewHolder) holder;
            Transaction item = getItem(position);
            // The position tag lets the shared listener map a clicked row back to its transaction.
            inHolder.itemView.setTag(position);

            // The tint is set on every bind, in both cases, so a recycled row does not keep the
            // processing color.
            ViewHelper.setBackgroundTintInt(inHolder.itemView, item.isProcessing() ? settings.colorProcessing : settings.colorWhite);
            ViewHelper.setOrHide(inHolder.mDate, item.getCreatedAt(), BaseApplication.PlaneDateTimeFormat);

            // Positive amounts get a "+ " prefix; negative ones get "- " and are negated so
            // formatPoints receives the magnitude (for example, -25 gives "- " plus
            // formatPoints(25, true)); zero has no prefix; with no amount the string stays empty.
            String points = "";
            if (item.hasAmount()) {
                float amount = item.getAmount();
                if (amount > 0) {
                    points = "+ ";
                } else if (amount < 0) {
                    points = "- ";
                    amount *= -1;
                }
                points = points + Price.formatPoints(amount, true);
            }
            ViewHelper.setOrHide(inHolder.mPoints, points);

            if (!TextUtils.isEmpty(item.photo)) {
                // Requests the 250 square size of the photo, then resizes it to a 48 dp square
                // with a center crop and rounds all corners with an 8 dp radius, without the
                // fade-in.
                RequestCreator creator = Picasso.get()
                        .load(Resizer.resizeSquare250(item.photo))
                        .noFade()
                        .resize(settings.width, settings.width).centerCrop()
                        .transform(new SquareRoundedCornersTransformation(settings.radius, 0, settings.width, SquareRoundedCornersTransformation.CornerType.ALL));
                ViewHelper.setPicasso(inHolder.mPhoto, creator, false, new Callback() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed load falls back to the placeholder; a successful load needs no
                        // extra step.
                        ViewHelper.setImageResource(inHolder.mPhoto, R.drawable.empty_transaction);
                    }
                });
            } else {
                // With no photo the placeholder is set directly, which also replaces any image
                // left from a recycled row.
                ViewHelper.setImageResource(inHolder.mPhoto, R.drawable.empty_transaction);
            }
            ViewHelper.setOrHide(inHolder.mDesc, item.description);
        }
    }

    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final TextView mDate;
        public final TextView mPoints;
        public final ImageView mPhoto;
        public final TextView mDesc;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            mDate = itemView.findViewById(R.id.date);
            mPoints = itemView.findViewById(R.id.toolbar_points);
            mPhoto = itemView.findViewById(R.id.photo);
            mDesc = itemView.findViewById(R.id.desc);
        }
    }

    /**
     * Holds the pixel sizes and colors, resolved once per adapter from the constructor's context.
     */
    private static class TransactionSettings {
        private final int width;
        private final int radius;
        private final int colorWhite;
        private final int colorProcessing;

        public TransactionSettings(Context context) {
            colorWhite = ContextCompat.getColor(context, R.color.text_light);
            colorProcessing = ContextCompat.getColor(context, R.color.creme);

            // 48 dp is both the target width and height of the photo, and 8 dp is its corner
            // radius, both converted to pixels.
            width = Tools.dpToPx(48);
            radius = Tools.dpToPx(8);
        }
    }
}
