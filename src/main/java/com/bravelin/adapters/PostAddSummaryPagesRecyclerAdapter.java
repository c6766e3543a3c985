/*
 * Lists the pages a post will appear in, reading straight from the visible_in_pages list of a
 * PostAdd instead of a copy. Each row shows the page photo, name and type next to a remove button.
 * The row and the button share one listener and carry the position as their tag, so getItem(View)
 * maps a click back to the page. swap reorders entries inside the PostAdd itself, which keeps the
 * rows and the post in the same order.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PostAddSummaryPagesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int width;
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    /**
     * Starts as an empty PostAdd so the list methods never meet a null post. A null list inside it
     * counts as zero rows.
     */
    private PostAdd mData = new PostAdd();

    public PostAddSummaryPagesRecyclerAdapter(Context context, View.OnClickListener listener) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.width = Tools.dpToPx(48);
    }

    /**
     * Replaces the source without notifying the adapter, so the caller refreshes the view
     * afterwards.
     */
    public void setData(@NonNull PostAdd data) {
        this.mData = data;
    }

    @Override
    public int getItemViewType(int position) {

        // getItemCount is zero when the list is null, so in practice this check only matters for
        // null entries, which get the empty row.
        Page data = mData.visible_in_pages == null ? null : mData.visible_in_pages.get(position);

        if (data == null) {
            return EmptyViewHolder.TYPE;
        }
        return PageViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case PageViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_post_add_page_summary, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new PageViewHolder(view, listener);
            }
            default:
                View view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        if (holder instanceof PageViewHolder) {

            PageViewHolder h = (PageViewHolder) holder;


            // getItem can return null, but a PageViewHolder is only created for positions whose
            // entry is non-null, so item is set here.
            Page item = getItem(i);

            h.itemView.setTag(i);
            h.mButton.setTag(i);

            RequestCreator p = Picasso.get().load(Resizer.resizeSquare250(item.getProfilePhoto())).noFade();

            p = p.resize(width, width)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(width, 0, width,
                            SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(h.mPhoto, p, false);

            ViewHelper.setOrHide(h.mName, item.name);
            ViewHelper.setOrHide(h.mType, item.getTypeDisplayName());
        }
    }

    @Override
    public int getItemCount() {
        return mData.visible_in_pages == null ? 0 : mData.visible_in_pages.size();
    }


    /**
     * Reads the Integer tag written in onBindViewHolder. An untagged view gives NO_POSITION, and a
     * tag of any other type would throw ClassCastException.
     */
    public int getPosition(View view) {

        Integer position = (Integer) view.getTag();

        if (position == null) {
            return RecyclerView.NO_POSITION;
        }

        return position;
    }

    /**
     * Returns null for a null list or for a position outside 0 to size-1. NO_POSITION is -1, so an
     * untagged view also yields null.
     */
    @Nullable
    public Page getItem(int position) {

        if (mData.visible_in_pages == null) {
            return null;
        }

        if (position < 0 || mData.visible_in_pages.size() <= position) {
            return null;
        }

        return mData.visible_in_pages.get(position);
    }

    @Nullable
    public Page getItem(View view) {
        return getItem(getPosition(view));
    }

    /**
     * Delegates to the post so its own order changes too. The adapter is not notified here, so the
     * caller moves the rows itself.
     */
    public void swap(int startPosition, int endPosition) {
        mData.swapVisibleIn(startPosition, endPosition);
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 4;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mType;
        public final View mButton;

        public PageViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mType = itemView.findViewById(R.id.type);
            mButton = itemView.findViewById(R.id.remove_button);

            FontHelper.setTypeface(itemView);
            FontHelper.setTypefaceMedium(mType);

            ViewHelper.setClickListener(mButton, listener);
        }

        public boolean isButtonVisible() {
            return ViewHelper.anyVisible(mButton);
        }
    }
}
