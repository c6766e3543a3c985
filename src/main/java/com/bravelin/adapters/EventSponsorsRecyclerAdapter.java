/*
 * Lists an event's sponsors under category headers, each with a banner, a name, a collapsible
 * description and an optional link button. A row draws its category header only when the category
 * differs from the row above, so the data must be sorted by category to get one header per group.
 * Only one description can be expanded at a time. The adapter stores its position, and the view
 * holder toggles it on description taps through the ExpandableItemAdapter interface. Colours come
 * from a UITheme; without one, a default matching dark mode is used.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.EventSponsor;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.widget.EllipsizingTextView;
import com.bravelin.view.widget.recyclerview.ExpandableItemAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class EventSponsorsRecyclerAdapter extends BaseRecyclerAdapter<EventSponsor> implements ExpandableItemAdapter {
    private final View.OnClickListener listener;
    private UITheme mUI;
    private final Context context;
    private final int pxItemImageWidth;
    private final int pxItemImageHeight;
    private final int pxRadius;
    private final String txtButtonLabel;

    public EventSponsorsRecyclerAdapter(@NonNull Context context, @Nullable View.OnClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // The banner width is the screen width in dp minus 48, converted to px, and the height is
        // half of it, giving a 2:1 crop. For example, a 360 dp wide screen gives about 312 by 156
        // dp.
        pxItemImageWidth = Tools.dpToPx((int) (Tools.getScreenWidthDp(context) - 48f));
        pxItemImageHeight = (int) (pxItemImageWidth * 0.5f);
        pxRadius = Tools.dpToPx(12);
        txtButtonLabel = context.getString(R.string.event_sponsor_button_text);

        // Builds the default theme, which also calls notifyDataSetChanged while the adapter is
        // still being constructed.
        setUI(null);
    }

    @Override
    public int getItemViewType(int position) {
        EventSponsor item = getItem(position);
        // Every non-null sponsor uses the single sponsor layout.
        if (item != null) {
            return SponsorViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case SponsorViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_sponsor, parent, false);
                return new SponsorViewHolder(view, this, listener);
            }
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SponsorViewHolder) {
            SponsorViewHolder holderS = (SponsorViewHolder) holder;
            EventSponsor item = getItem(position);

            // The row, description and button carry the position as tag, so the shared listener
            // can tell which sponsor was clicked.
            holderS.itemView.setTag(position);
            holderS.mDescription.setTag(position);
            holderS.mButton.setTag(position);

            String category = item.getCategoryName();
            String categoryPrev = getCategoryPrevious(position);
            // Passing null hides the header. With categories A, A, B, headers show on rows 0 and 2
            // only.
            ViewHelper.setOrHide(holderS.mCategory, TextUtils.equals(categoryPrev, category) ? null : category);
            ViewHelper.setTextColorInt(holderS.mCategory, mUI.getBackgroundTextColor());

            // Without a banner URL, a placeholder tinted in the primary colour stands in for the
            // photo.
            if (TextUtils.isEmpty(item.banner)) {
                ViewHelper.setVisible(holderS.mPhotoPlaceholder, true);
                ViewHelper.setTintInt(holderS.mPhotoPlaceholder, mUI.getPrimaryColor());
                ViewHelper.setVisible(holderS.mPhoto, false);
            } else {
                ViewHelper.setVisible(holderS.mPhotoPlaceholder, false);
                ViewHelper.setVisible(holderS.mPhoto, true);

                RequestCreator creator = Picasso.get()
                        .load(item.banner)
                        .noFade()
                        .resize(pxItemImageWidth, pxItemImageHeight)
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(pxRadius, 0, RoundedCornersTransformation.CornerType.ALL));

                ViewHelper.setPicasso(holderS.mPhoto, creator, false);
            }

            ViewHelper.setOrHide(holderS.mName, item.title);
            ViewHelper.setTextColorInt(holderS.mName, mUI.getBackgroundTextColor());


            // Max lines are set again on every bind, because a recycled holder may still be
            // expanded from another row.
            boolean fullLayoutExpanded = getExpandedPosition(EXPANDED_TYPE_TEXT) == position;
            ViewHelper.setOrHide(holderS.mDescription, item.description);
            ViewHelper.setTextColorInt(holderS.mDescription, mUI.getBackgroundTextColor());
            // Applies the "read more" ellipsis again in the theme colour, replacing the gray set
            // in the holder constructor.
            ViewHelper.setEllipsisTextColorInt(holderS.mDescription, R.string.read_more, mUI.getBackgroundTextColor(), R.dimen.text_size_medium, true, false, false);
            holderS.toggleTextLayoutExpanded(fullLayoutExpanded);

            // The button label falls back to the default string, and the button shows only when
            // the sponsor has a URL.
            ViewHelper.set(holderS.mButton, item.button_label, txtButtonLabel);
            ViewHelper.setVisible(holderS.mButton, !TextUtils.isEmpty(item.url));
            ViewHelper.setBackgroundTintInt(holderS.mButton, mUI.getPrimaryColor());
            ViewHelper.setTextColorInt(holderS.mButton, mUI.getPrimaryTextColor());
        }
    }


    /**
     * Returns the category of the row above, or null when getItem gives no item there, in which
     * case the header shows.
     */
    private String getCategoryPrevious(int position) {
        EventSponsor item = getItem(position - 1);
        if (item == null) {
            return null;
        }
        return item.getCategoryName();
    }

    public static class SponsorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public static final int TYPE = 1;
        /**
         * Number of lines a collapsed description shows.
         */
        private static final int LINES_INITIAL = 3;
        private final ExpandableItemAdapter mAdapter;
        private final View.OnClickListener mListener;

        public final TextView mCategory;
        public final ImageView mPhoto;
        public final ImageView mPhotoPlaceholder;
        public final TextView mName;
        public final EllipsizingTextView mDescription;
        public final TextView mButton;

        public SponsorViewHolder(@NonNull View view, @NonNull ExpandableItemAdapter adapter, @Nullable View.OnClickListener listener) {
            super(view);
            mAdapter = adapter;
            mListener = listener;

            mCategory = view.findViewById(R.id.category);
            mPhoto = view.findViewById(R.id.photo);
            mPhotoPlaceholder = view.findViewById(R.id.photo_placeholder);
            mName = view.findViewById(R.id.name);
            mDescription = view.findViewById(R.id.description);
            ViewHelper.setClickListener(this, mDescription);
            ViewHelper.setEllipsisText(mDescription, R.string.read_more, R.color.gray_22, R.dimen.text_size_medium, true, false, false);
            mButton = view.findViewById(R.id.url_button);
            ViewHelper.setClickListener(mButton, listener);
        }

        public void toggleTextLayoutExpanded(boolean expanded) {
            if (mDescription != null) {
                // When expanded, Integer.MAX_VALUE - 10 serves as a practically unlimited line
                // count.
                mDescription.setMaxLines(expanded ? Integer.MAX_VALUE - 10 : LINES_INITIAL);
            }
        }

        @Override
        public void onClick(View v) {
            // Only description taps are handled here; the button uses the outer listener directly.
            int id = v.getId();
            if (id == R.id.description) {
                int position = mAdapter.getExpandedPosition(EXPANDED_TYPE_TEXT);
                int viewPosition = getAdapterPosition();
                boolean isExpanded = position == viewPosition;
                // A tap toggles only when this row is already expanded or its text is cut off. A
                // short description that is fully shown passes the tap on to the outer listener
                // instead.
                if (isExpanded || mDescription.isEllipsized()) {
                    mAdapter.toggleExpanded(EXPANDED_TYPE_TEXT, viewPosition, !isExpanded);

                    // When this row expands, the row that was expanded before is rebound, so it
                    // collapses to LINES_INITIAL. This row is resized directly, without a rebind.
                    if (!isExpanded) {
                        mAdapter.notifyItemChanged(position);
                    }

                    toggleTextLayoutExpanded(!isExpanded);
                } else {
                    if (mListener != null) {
                        mListener.onClick(v);
                    }
                }
            }
        }
    }

    /**
     * A null theme builds the default from the current dark-mode check. Either way every row is
     * then rebound.
     */
    public void setUI(UITheme ui) {
        if (ui == null) {
            this.mUI = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        } else {
            this.mUI = ui;
        }
        notifyDataSetChanged();
    }

    public static final int EXPANDED_TYPE_TEXT = 0;
    /**
     * -1 means no description is expanded.
     */
    private int expandedTextPosition = -1;

    @Override
    public int getExpandedPosition(int type) {
        switch (type) {
            case EXPANDED_TYPE_TEXT:
                return expandedTextPosition;
            default:
                // Unknown expansion types never report an expanded position.
                return -1;
        }
    }

    @Override
    public void toggleExpanded(int type, int position, boolean expand) {
        switch (type) {
            case EXPANDED_TYPE_TEXT:
                // Expanding a position replaces any earlier one, so at most one description is
                // open.
                expandedTextPosition = expand ? position : -1;
                break;
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Positions refer to the old data, so the expanded index is dropped along with it.
        expandedTextPosition = -1;
    }
}
