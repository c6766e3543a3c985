/*
 * Shows community pages as destination rows, each with a round profile photo, a name and a type
 * label. It builds on BaseRecyclerAdapter, which supplies the inflater, the data list, getItem and
 * the fallback view type and holder. A page that is null or blocked takes the base type, so only
 * pages that are present and not blocked get a page row. Each page row stores its position in its
 * tag for the shared click listener.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class DestinationsRecyclerAdapter extends BaseRecyclerAdapter<Page> {
    private final View.OnClickListener listener;
    private final VariablesResponse variables;
    private final String lang;
    /**
     * The photo is 48dp square and the radius is 24dp, half the width, so all four rounded corners
     * together form a circle.
     */
    private final int width;
    private final int radius;

    public DestinationsRecyclerAdapter(@NonNull Context context, @NonNull View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        variables = AssetsManager.getVariablesSafe();
        lang = AppLanguage.getTwoLetter();
        width = Tools.dpToPx(48);
        radius = Tools.dpToPx(24);
    }

    @Override
    public int getItemViewType(int position) {
        Page item = getItem(position);
        // Null entries and pages found in the blocked list fall back to the base adapter's view
        // type and holder instead of a page row.
        if (item == null) return super.getItemViewType(position);
        if (CommunityRepository.BlockedManager.instance().exists(item)) {
            return super.getItemViewType(position);
        }
        return PageViewHolder.TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case PageViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_page_as_destination, parent, false);
                ViewHelper.setClickListener(view, listener);
                viewHolder = new PageViewHolder(view, listener);
                break;

            default:
                // Any other type is built by the base adapter.
                viewHolder = super.onCreateViewHolder(parent, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Only page rows are filled here; other holders get nothing from this method.
        if (viewHolder instanceof PageViewHolder) {
            PageViewHolder holder = (PageViewHolder) viewHolder;
            Page data = this.data.get(position);

            holder.itemView.setTag(position);
            // Loads the 250px square variant of the profile photo, then resizes and crops it to
            // the 48dp box before rounding.
            RequestCreator photoRequestCreator = Picasso.get().load(Resizer.resizeSquare250(data.getProfilePhoto()))
                    .noFade()
                    .resize(width, width)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(
                            radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(holder.mPhoto, photoRequestCreator, false);

            // setOrHide hides the name or type label when there is no text for it.
            ViewHelper.setOrHide(holder.mName, data.name);
            ViewHelper.setOrHide(holder.mType, data.getTypeDisplayName());
        }
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mType;

        public PageViewHolder(@NonNull View itemView, @NonNull View.OnClickListener popupClickListener) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mType = itemView.findViewById(R.id.type);

            // The medium typeface on the type label is applied after the row-wide call, so it is
            // not overwritten if the row-wide call also reaches that label.
            FontHelper.setTypeface(itemView);
            FontHelper.setTypefaceMedium(mType);
        }
    }
}
