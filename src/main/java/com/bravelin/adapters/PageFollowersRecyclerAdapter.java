/*
 * Shows followers of a page: an optional Header row at index 0, then Page rows with a photo, name,
 * subtitle and music styles. The data holds mixed objects, so getItemViewType picks the holder by
 * the item's class. The current user's music styles, read from Session, are passed to each page's
 * style text. updateCurrentUserMusicStyles reloads that set and resets each page's stored text.
 * Neither toggle method notifies the adapter, so their effect shows only when rows are bound
 * again.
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
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.community.Page;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashSet;
import java.util.Set;

public class PageFollowersRecyclerAdapter extends BaseRecyclerAdapter<Object> {

    private final View.OnClickListener listener;
    /**
     * Starts empty and is replaced only by updateCurrentUserMusicStyles; every bind passes it to
     * the style text.
     */
    private Set<String> userMusicStyles = new HashSet<>();
    private boolean isDeleteVisible;

    /**
     * Resolved once in the constructor and reused on every bind.
     */
    private final VariablesResponse variables;
    private final String lang;
    private final int width;
    private final int radius;

    public PageFollowersRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;

        variables = AssetsManager.getVariablesSafe();
        lang = AppLanguage.getTwoLetter();
        // The photo edge is 48 dp and the transform radius 24 dp, half of it; both are converted
        // to pixels once here.
        width = Tools.dpToPx(48);
        radius = Tools.dpToPx(24);
    }

    @Override
    public int getItemViewType(int position) {
        // Nulls and items that are neither Page nor Header fall back to the base type.
        Object item = data.get(position);
        if (item != null) {
            if (item instanceof Page) {
                return PageViewHolder.TYPE;
            }
            if (item instanceof Header) {
                return HeaderFollowersViewHolder.TYPE;
            }
        }
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case HeaderFollowersViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_page_follower_header_followers, parent, false);
                return new HeaderFollowersViewHolder(view);
            }
            case PageViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_page_follower, parent, false);
                ViewHelper.setClickListener(view, listener);
                // The holder gets the same listener for its photo and delete button, so one
                // listener serves all three views.
                return new PageViewHolder(view, listener);
            }
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int _position) {
        if (viewHolder instanceof PageViewHolder) {
            PageViewHolder holder = (PageViewHolder) viewHolder;
            Page item = (Page) data.get(_position);
            // All three views get the position as a tag, so the shared listener can find the item
            // whichever view was clicked.
            holder.itemView.setTag(_position);
            holder.mPhoto.setTag(_position);
            holder.mDelete.setTag(_position);
            // Photo
            RequestCreator creator = Picasso.get()
                    .load(Resizer.resizeSquare250(item.getProfilePhoto()))
                    .noFade();
            // The image is resized to width by width and center-cropped before the corner
            // transform runs, so the transform always gets a square.
            creator = creator.resize(width, width).centerCrop().transform(new SquareRoundedCornersTransformation(
                    radius,
                    0,
                    width,
                    SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(holder.mPhoto, creator, false);
            // Name
            ViewHelper.setOrHide(holder.mName, item.name);
            // Address
            if (item.isUser()) {
                // For users, age and city are joined with ", ". A missing or non-positive age is
                // passed as null, so 0 and null are treated alike.
                Integer age = item.getAge();
                ViewHelper.setOrHide(holder.mAddress, Tools.join(
                        ", ",
                        new String[] {
                                age != null && age > 0 ? String.valueOf(age) : null,
                                item.city
                        }
                ));
            } else {
                // Pages that are not users show their type name instead of age and city.
                ViewHelper.setOrHide(holder.mAddress, item.getTypeDisplayName());
            }
            // Music Styles
            ViewHelper.setOrHide(holder.mMusicStyles, item.hasMusicStyles() ?
                    item.music_styles.getTop3TranslatedCommonThenUncommon(
                            variables,
                            lang,
                            userMusicStyles) :
                    null);
            // Delete
            ViewHelper.setVisible(holder.mDelete, isDeleteVisible);
        }
    }

    /**
     * Show or hide {@link PageViewHolder#mDelete}
     */
    public void toggleDeleteVisible(boolean visible) {
        // Only stores the flag. Rows already on screen change only after the adapter is notified
        // and rebinds them.
        isDeleteVisible = visible;
    }

    /**
     * Clear current data common music styles inside.
     */
    public void updateCurrentUserMusicStyles(boolean updateUi) {
        // Reloads the set used on bind, then calls clearMainCommonMusicStylesTranslated on each
        // Page that has music styles.
        userMusicStyles = Session.instance().getMusicStyles();
        // Consider main only.
        int length = data.size();
        for (int i = 0; i < length; ++i) {
            Object item = data.get(i);
            if (item != null && item instanceof Page) {
                Page page = (Page) item;
                if (page.hasMusicStyles()) {
                    page.music_styles.clearMainCommonMusicStylesTranslated();
                    if (updateUi) {
                        // With updateUi false, rows keep their old text until something else
                        // rebinds them.
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    public void toggleHeaderVisible(boolean visible) {
        // Inserting at index 0 shifts every Page position by one, and no notify is sent here.
        removeOfInstance(Header.class);
        if (visible) {
            data.add(0, new Header());
        }
    }

    public static class HeaderFollowersViewHolder extends RecyclerView.ViewHolder {

        /**
         * Header is type 0 and a page is type 1; getItemViewType and onCreateViewHolder switch on
         * these values.
         */
        public static final int TYPE = 0;

        public HeaderFollowersViewHolder(View rowView) {
            super(rowView);
        }
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;
        public final TextView mMusicStyles;

        public final View mDelete;

        public PageViewHolder(View rowView, View.OnClickListener clickListener) {
            super(rowView);
            // Widgets
            mPhoto = rowView.findViewById(R.id.photo);
            mName = rowView.findViewById(R.id.name);
            mAddress = rowView.findViewById(R.id.address);
            mMusicStyles = rowView.findViewById(R.id.music_styles);

            mDelete = rowView.findViewById(R.id.delete_button);
            // The photo and delete button share the row's listener. Their position tags are
            // refreshed on every bind in onBindViewHolder.
            ViewHelper.setClickListener(clickListener, mPhoto, mDelete);
            // Fonts
            FontHelper.setTypeface(mName);
            FontHelper.setTypefaceMedium(mAddress);
            FontHelper.setTypefaceMedium(mMusicStyles);
        }
    }

    public static class Header {

        public boolean left = true;
    }
}
