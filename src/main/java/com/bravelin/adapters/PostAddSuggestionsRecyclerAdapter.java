/*
 * Shows suggested pages as compact items with a rounded photo, the name and a small status badge
 * driven by the post being composed. setStatus picks the badge from the page's posting permission,
 * the current user's UUID and whether the post already targets the page. It then shows the badge
 * container only when the badge image is visible. A click anywhere on an item goes to the shared
 * listener, which finds the entry through the position tag.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.session.Session;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PostAddSuggestionsRecyclerAdapter extends BaseRecyclerAdapter<Page> {

    private final View.OnClickListener listener;
    private final int width;
    private final String you;

    /**
     * Stays null until setPost is called. While it is null, even pages that can be posted to show
     * no badge.
     */
    private PostAdd post;

    public PostAddSuggestionsRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        width = Tools.dpToPx(64);

        this.you = Session.instance().getUuid();
    }

    public void setPost(PostAdd post) {
        this.post = post;
    }

    @Override
    public int getItemViewType(int position) {
        if (data.get(position) == null) {
            return super.getItemViewType(position);
        }
        return ProfileViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ProfileViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_post_add_suggestion_horizontal, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new ProfileViewHolder(view);
            }
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProfileViewHolder) {

            ProfileViewHolder h = (ProfileViewHolder) holder;

            Page item = data.get(position);

            // Only the item view is tagged, since this row has no separate button for the
            // listener.
            h.itemView.setTag(position);

            RequestCreator p = Picasso.get().load(Resizer.resizeSquare250(item.getProfilePhoto())).noFade();

            p = p.resize(width, width)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(width, 0, width,
                            SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(h.mPhoto, p, false);

            setStatus(h, item);

            ViewHelper.setOrHide(h.mName, item.name);
        }
    }

    /**
     * Permission is checked before the post. A page that does not allow posting and is not the
     * user's own is dimmed with no badge, whatever the post holds. For an allowed page, a post
     * that targets it gives ic_check on bg_black_24dp, and any other post gives ic_plus on
     * bg_appic_24dp. With no post, both resources stay empty.
     */
    private void setStatus(ProfileViewHolder holder, Page item) {

        @DrawableRes
        int icon = R.drawable.empty;
        @DrawableRes
        int background = R.drawable.empty;

        boolean alpha = false;

        if (!item.isPostingAllowed() && !item.uuidEquals(you)) {
            alpha = true;
        } else {

            // Reached only for pages the user may post to.
            if (post != null) {

                if (post.isVisible(item)) {

                    icon = R.drawable.ic_check;
                    background = R.drawable.bg_black_24dp;
                } else {

                    icon = R.drawable.ic_plus;
                    background = R.drawable.bg_appic_24dp;
                }
            }
        }

        // Alpha is reset on every bind, so a recycled item does not keep the dimming from an
        // earlier page.
        ViewHelper.setAlpha(holder.itemView, alpha ? 0.6F : 1);

        // The icon is applied before the container check below, because that check reads the
        // badge's visibility to decide whether the container shows.
        ViewHelper.setOrHide(holder.mStatus, icon);
        ViewHelper.setBackgroundResource(holder.mStatus, background);
        ViewHelper.setTint(holder.mStatus, R.color.text_light);
        ViewHelper.setVisible(holder.mStatusContainer, ViewHelper.anyVisible(holder.mStatus));
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;
        public final ImageView mPhoto;
        public final ImageView mStatus;
        public final View mStatusContainer;
        public final TextView mName;

        public ProfileViewHolder(View itemView) {
            super(itemView);

            this.mPhoto = itemView.findViewById(R.id.photo);
            this.mStatusContainer = itemView.findViewById(R.id.status_container);
            this.mStatus = itemView.findViewById(R.id.status);
            this.mName = itemView.findViewById(R.id.name);

            FontHelper.setTypeface(mName);
        }
    }
}
