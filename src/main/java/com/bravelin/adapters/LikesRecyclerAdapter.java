/*
 * Lists pages as rows with a photo, name, an age and city line, and the page's top three music
 * styles. Shared styles are ranked against the signed-in user's set. The item list, the inflater
 * and the item lookup come from BaseRecyclerAdapter: non-null items get a page row, and null items
 * are left to the base adapter. Each row view is tagged with its position and wired to the one
 * listener passed in. updateCurrentUserMusicStyles reloads the user's styles and clears each
 * page's stored translation, so rows rebuild their style text when they are bound again.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

public class LikesRecyclerAdapter extends BaseRecyclerAdapter<Page> {

    private final VariablesResponse variables;
    /**
     * Empty until updateCurrentUserMusicStyles is called. Until then, the style ranking has no
     * user styles to match against.
     */
    private Set<String> userMusicStyles = new HashSet<>();
    private final String lang;
    private final int width;
    private final int radius;
    private final View.OnClickListener listener;

    public LikesRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;

        variables = AssetsManager.getVariablesSafe();
        lang = AppLanguage.getTwoLetter();

        // Photos are 48dp square in pixels with a 24dp corner radius, half the side.
        width = Tools.dpToPx(48);
        radius = Tools.dpToPx(24);
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the base adapter's getItem. A null result keeps the base adapter's view type.
        Page item = getItem(position);
        if (item == null) {
            return super.getItemViewType(position);
        }
        return PageViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case  PageViewHolder.TYPE: {
                View v = inflater.inflate(R.layout.list_view_row_page_follower, parent, false);
                ViewHelper.setClickListener(v, listener);
                return new PageViewHolder(v, listener);
            }
            default: {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof PageViewHolder) {
            PageViewHolder holder = (PageViewHolder) viewHolder;
            Page data = this.data.get(position);

            // The position tag lets the shared listener work out which row was tapped.
            holder.itemView.setTag(position);

            String url = data.getProfilePhoto();
            url = Resizer.resizeSquare250(url);
            RequestCreator request = Picasso.get().load(url).noFade()
                    .resize(width, width).centerCrop()
                    .transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));

            ViewHelper.setPicasso(holder.mPhoto, request, false);
            ViewHelper.setOrHide(holder.mName, data.name);

            Integer age = data.getAge();
            String addressFirstLine = Tools.join(", ", age != null && age > 0 ? String.valueOf(age) : null, data.city);
            ViewHelper.setOrHide(holder.mAddress, addressFirstLine);

            // Pages without music styles pass null here. Otherwise the top three translated styles
            // are built, common ones with the user's set first and then the others.
            String musicStyles = data.hasMusicStyles() ? data.music_styles.getTop3TranslatedCommonThenUncommon(variables, lang, userMusicStyles) : null;
            ViewHelper.setOrHide(holder.mMusicStyles, musicStyles);
        }
    }

    /**
     * Replaces the user's style set from the Session. For each Page that has music styles, it
     * clears the stored translation so the next bind recomputes it. Pass true to also rebind each
     * affected row.
     */
    public void updateCurrentUserMusicStyles(boolean doNotifyChanges) {
        userMusicStyles = Session.instance().getMusicStyles();
        int size = data.size();
        for (int j = 0; j < size; j++) {
            Object item = data.get(j);
            if (item != null && item instanceof Page) {
                Page page = (Page) item;
                if (page.hasMusicStyles()) {
                    page.music_styles.clearMainCommonMusicStylesTranslated();
                    if (doNotifyChanges) {
                        notifyItemChanged(j);
                    }
                }
            }
        }
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder{
        /**
         * View type for non-null pages, matched in onCreateViewHolder.
         */
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;
        public final TextView mMusicStyles;

        public PageViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mAddress = itemView.findViewById(R.id.address);
            mMusicStyles = itemView.findViewById(R.id.music_styles);

            // Applies the default typeface to the whole row, then switches the address and styles
            // lines to the medium typeface.
            FontHelper.setTypeface(itemView);
            FontHelper.setTypefaceMedium(mAddress);
            FontHelper.setTypefaceMedium(mMusicStyles);
        }
    }
}
