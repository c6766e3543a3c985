/*
 * Shows an event's sponsors as banner cards with an optional title below. Items, the inflater and
 * position lookup come from BaseRecyclerAdapter. Non-null sponsors are created and bound here, and
 * any other row type goes back to the base class. Banner size is worked out once from the screen
 * width. getRecyclerHeight uses it, plus a fixed title height when any sponsor has a title, so a
 * caller can size the list to fit. setUI sets the theme used for title colour and rebinds all
 * rows.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.EventSponsor;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class EventMainSponsorsRecyclerAdapter extends BaseRecyclerAdapter<EventSponsor> {

    /**
     * Banner height as a fraction of banner width: each banner is half as tall as it is wide.
     */
    public static final float dpRatio = 0.5f;

    private final View.OnClickListener listener;
    private final Context context;

    private UITheme mUI;
    private final int pxItemImageWidth;
    private final int pxItemImageHeight;
    private final int pxTwoLinesHeight;
    private final int pxRadius;

    public EventMainSponsorsRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // Traced: a 360 dp wide screen gives (360 - 48) / 1.5 = 208 dp of banner width. The height
        // is then half of that width after conversion to pixels.
        int width = (int) ((Tools.getScreenWidthDp(context) - 48) / 1.5f);
        this.pxItemImageWidth = Tools.dpToPx(width);
        this.pxItemImageHeight = (int)(this.pxItemImageWidth * dpRatio);
        this.pxRadius = Tools.dpToPx(12);
        this.pxTwoLinesHeight = Tools.dpToPx(68);

        // Sets mUI before any bind, because onBindViewHolder reads it without a null check.
        setUI(null);
    }

    /**
     * Adds the 68 dp title area only when anyTitle finds at least one title. A list of untitled
     * banners gets the image height alone.
     */
    public int getRecyclerHeight() {
        boolean anyTitle = anyTitle();
        return pxItemImageHeight + (anyTitle ? pxTwoLinesHeight : 0);
    }

    /**
     * False for null or empty data. Null sponsors are skipped, and the first sponsor with a
     * non-empty title makes it true.
     */
    public boolean anyTitle() {
        if (data == null || data.isEmpty())
            return false;
        for (EventSponsor sponsor : data) {
            if (sponsor == null)
                continue;
            if (!TextUtils.isEmpty(sponsor.title))
                return true;
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Only non-null sponsors get the sponsor type, 1. Null items use the base class type and
        // its view holder.
        if (getItem(position) != null)
            return SponsorViewHolder.TYPE;
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != SponsorViewHolder.TYPE)
            return super.onCreateViewHolder(parent, viewType);

        View view = inflater.inflate(R.layout.list_view_row_event_main_sponsor, parent, false);
        ViewHelper.setClickListener(view, listener);
        return new SponsorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only sponsor holders are bound here, so the item read from getItem is non-null. The
        // position tag lets the shared click listener find the clicked sponsor.
        if (holder instanceof SponsorViewHolder) {
            SponsorViewHolder holder1 = (SponsorViewHolder) holder;
            EventSponsor data = getItem(position);

            holder1.itemView.setTag(position);

            // The view is sized to the same pixel size Picasso resizes to, so the rounded corners
            // keep their 12 dp radius on screen.
            ViewHelper.setSizePx(holder1.mPhoto, pxItemImageWidth, pxItemImageHeight);
            RequestCreator creator = Picasso.get()
                    .load(data.banner)
                    .noFade()
                    .resize(pxItemImageWidth, pxItemImageHeight)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(
                            pxRadius,
                            0,
                            RoundedCornersTransformation.CornerType.ALL
                    ));
            ViewHelper.setPicasso(holder1.mPhoto, creator, false);

            ViewHelper.setOrHide(holder1.mName, data.title);
            ViewHelper.setTextColorInt(holder1.mName, mUI.getBackgroundTextColor());
        }
    }

    public void setUI(UITheme ui) {
        if (ui == null)
            ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));

        this.mUI = ui;
        notifyDataSetChanged();
    }

    /**
     * Holds the banner image and the title view of one sponsor card.
     */
    public static class SponsorViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;

        public SponsorViewHolder(@NonNull View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
        }
    }
}
