/*
 * Shows page search results as rows with a rounded photo, the name, a type label and a select
 * button whose look depends on the post being composed. The host passes that post in with setPost.
 * setButton then reads it, together with the current user's UUID, to pick the button state. The
 * row and its button share one click listener, and both views carry the adapter position as their
 * tag so the listener can map a click back to an entry in data. containsByName lets callers check
 * whether a page is already listed.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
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

public class PostAddSearchPagesRecyclerAdapter extends BaseRecyclerAdapter<Page> {

    private final View.OnClickListener listener;
    private final int width;
    /**
     * Current user's UUID, read once at construction. A page whose UUID matches it can be selected
     * even when posting is not allowed on it.
     */
    private final String you;

    /**
     * The post being composed. While it is null, every select button stays hidden. Setting it only
     * stores the reference, so rows already bound keep their old state until they are rebound.
     */
    private PostAdd post;

    public PostAddSearchPagesRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        width = Tools.dpToPx(48);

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
        return PageViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case PageViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_post_add_page_search, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new PageViewHolder(view, listener);
            }
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PageViewHolder) {

            PageViewHolder h = (PageViewHolder) holder;

            Page item = data.get(position);

            // The position tags let the shared listener resolve the page from either the row or
            // the button. They are written on every bind because holders are recycled across
            // positions.
            h.itemView.setTag(position);
            h.mSelectButton.setTag(position);

            RequestCreator p = Picasso.get().load(Resizer.resizeSquare250(item.getProfilePhoto())).noFade();

            p = p.resize(width, width)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(width, 0, width,
                            SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(h.mPhoto, p, false);

            ViewHelper.setOrHide(h.mName, item.name);
            ViewHelper.setOrHide(h.mType, item.getTypeDisplayName());

            setButton(h, item);
        }
    }

    /**
     * Starts from empty resources and a hidden button, then overrides them in priority order:
     * already selected, then not followed, then posting allowed or owned by the user, otherwise
     * dimmed. For example, a followed page owned by another user that does not allow posting keeps
     * the empty resources, still shows the button, and dims the row to 0.6.
     */
    private void setButton(PageViewHolder holder, Page item) {

        @DrawableRes
        int background = R.drawable.empty;
        @StringRes
        int text = R.string.empty;
        @DrawableRes
        int icon = R.drawable.empty;
        @ColorRes
        int color = R.color.text_light;

        boolean visible = false;
        boolean alpha = false;

        if (post != null) {

            visible = true;

            if (post.isVisible(item)) {
                background = R.drawable.bg_black_24dp;
                text = R.string.selected;
                icon = R.drawable.ic_check;
            } else if (!item.isFollowed()) {
                background = R.drawable.bg_black_outline_24dp;
                text = R.string.follow;
                icon = R.drawable.ic_plus;
                color = R.color.gray_22;
            } else if (item.isPostingAllowed() || item.uuidEquals(you)) {
                background = R.drawable.bg_appic_24dp;
                text = R.string.select;
                icon = R.drawable.ic_plus;
            } else {
                alpha = true;
            }
        }

        // Alpha is set in every case, so a recycled row that was dimmed before goes back to full
        // opacity.
        ViewHelper.setAlpha(holder.itemView, alpha ? 0.6F : 1);

        ViewHelper.setVisible(holder.mSelectButton, visible);
        // Resources are applied only when the button is shown. A hidden button keeps whatever it
        // got from an earlier bind.
        if (visible) {

            ViewHelper.setBackgroundResource(holder.mSelectButton, background);
            ViewHelper.setOrHide(holder.mSelectText, text);
            ViewHelper.setTextColor(holder.mSelectText, color);

            ViewHelper.setOrHide(holder.mSelectImage, icon);
            ViewHelper.setTint(holder.mSelectImage, color);
        }
    }

    /**
     * Linear scan that skips null entries. Because TextUtils.equals is used, a null name matches a
     * page whose name is null.
     */
    public boolean containsByName(String name) {
        for (Page page : this.data) {
            if (page != null) {
                if (TextUtils.equals(page.name, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;
        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mType;
        public final View mSelectButton;
        public final ImageView mSelectImage;
        public final TextView mSelectText;

        public PageViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            this.mPhoto = itemView.findViewById(R.id.photo);
            this.mName = itemView.findViewById(R.id.name);
            this.mType = itemView.findViewById(R.id.type);
            this.mSelectButton = itemView.findViewById(R.id.select_button);
            this.mSelectImage = itemView.findViewById(R.id.select_image);
            this.mSelectText = itemView.findViewById(R.id.select_text);

            FontHelper.setTypeface(itemView);
            FontHelper.setTypefaceMedium(mType);
            FontHelper.setTypefaceMedium(mSelectText);

            ViewHelper.setClickListener(mSelectButton, listener);
        }
    }
}
