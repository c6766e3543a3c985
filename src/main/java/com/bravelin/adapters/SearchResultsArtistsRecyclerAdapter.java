/*
 * Shows artist search results as rows with photo, name, a follow or following control and, when
 * enabled, music-style chips. Items live in mData, filled by addAll and emptied by clear; neither
 * of these calls a notify method, so the caller must refresh the view. Rows and their clickable
 * parts carry their position as a tag, which getPosition and getItem(View) read back.
 * updateCurrentUserMusicStyles reloads the user's styles from Session and rebinds every row, so
 * chips from the common list use the normal layout and chips from the uncommon list use the
 * disabled layout.
 */
package com.bravelin.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.ArtistNew;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.Set;

public class SearchResultsArtistsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * addAll never stores null entries.
     */
    private final ArrayList<ArtistNew> mData = new ArrayList<>();

    private final View.OnClickListener listener;
    private final boolean showMusicStyles;

    /**
     * Stays null until updateCurrentUserMusicStyles runs and is passed unchanged to the
     * translation methods.
     */
    private Set<String> userMusicStyles;

    private final VariablesResponse variables;

    private final LayoutInflater inflater;
    private final String lang;

    public SearchResultsArtistsRecyclerAdapter(View.OnClickListener listener, boolean isMusicStyles) {
        this.listener = listener;
        // Variables and language are read once here, so a language change later does not reach an
        // existing adapter.
        variables = AssetsManager.getVariablesSafe(BaseApplication.getAppContext());
        inflater = LayoutInflater.from(BaseApplication.getAppContext());
        lang = AppLanguage.getTwoLetter();
        showMusicStyles = isMusicStyles;
    }

    /**
     * Every row is a profile row.
     */
    @Override
    public int getItemViewType(int position) {
        return ProfileViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case ProfileViewHolder.TYPE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_search_results_artist, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new ProfileViewHolder(view, listener);
            case EmptyViewHolder.TYPE:
                View empty = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(empty);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The font is applied again on every bind, including to recycled rows.
        FontHelper.setTypeface(viewHolder.itemView);

        if (viewHolder instanceof ProfileViewHolder) {
            ArtistNew artist = mData.get(position);
            ProfileViewHolder pinHolder = (ProfileViewHolder) viewHolder;

            // The row, photo, follow and following views all carry the position so the shared
            // listener can find the artist with getItem(View).
            pinHolder.itemView.setTag(position);
            pinHolder.mPhoto.setTag(position);
            pinHolder.mFollow.setTag(position);
            pinHolder.mFollowing.setTag(position);

            ViewHelper.set(pinHolder.mPhoto, artist.thumbnail, false);
            ViewHelper.setOrHide(pinHolder.mName, artist.name);
            // Exactly one of the following and follow views is visible.
            ViewHelper.setVisible(pinHolder.mFollowing, artist.isFollowed());
            ViewHelper.setVisible(pinHolder.mFollow, !artist.isFollowed());

            // When styles are off, the music container is left untouched.
            if (showMusicStyles) {
                setMusicStyles(artist, pinHolder);
            }
        }
    }

    private void setMusicStyles(ArtistNew artist, ProfileViewHolder pinHolder) {

        // Cleared first because a recycled holder still holds the previous artist's chips.
        pinHolder.mMusicContainer.removeAllViews();

        boolean anyMusic = artist.hasMusicStyles();
        ViewHelper.setVisible(pinHolder.mMusicContainer, anyMusic);

        if (anyMusic) {

            ArrayList<String> list = artist.getMusicStylesTranslatedCommon(variables, lang, userMusicStyles);
            if (list != null) {
                for (String style : list) {
                    // Empty style names get no chip.
                    if (TextUtils.isEmpty(style)) {
                        continue;
                    }
                    TextView v = (TextView) inflater.inflate(R.layout.list_view_row_visitor_music_style, pinHolder.mMusicContainer, false);
                    ViewHelper.setOrHide(v, style);
                    FontHelper.setTypeface(v);
                    pinHolder.mMusicContainer.addView(v);
                }
            }

            list = artist.getMusicStylesTranslatedUncommon(variables, lang, userMusicStyles);
            if (list != null) {
                for (String style : list) {
                    if (TextUtils.isEmpty(style)) {
                        continue;
                    }
                    TextView v = (TextView) inflater.inflate(R.layout.list_view_row_visitor_music_style_disabled, pinHolder.mMusicContainer, false);
                    ViewHelper.setOrHide(v, style);
                    FontHelper.setTypeface(v);
                    pinHolder.mMusicContainer.addView(v);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * A view without a tag yields -1, which getItem(int) treats as no item.
     */
    public int getPosition(View view) {
        Integer position = (Integer) view.getTag();
        return position == null ? -1 : position;
    }

    public ArtistNew getItem(View view) {
        return getItem(getPosition(view));
    }

    public ArtistNew getItem(int position) {
        // Out-of-range positions return null; with 5 items, positions -1 and 5 both give null.
        if (position < 0 || mData.size() <= position) {
            return null;
        } else {
            return mData.get(position);
        }
    }

    public void clear() {
        mData.clear();
    }

    /**
     * A null or empty list is ignored, and null entries are skipped.
     */
    public void addAll(ArrayList<ArtistNew> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        for (ArtistNew filter : users) {
            if (filter == null) {
                continue;
            }
            mData.add(filter);
        }
    }

    public void updateCurrentUserMusicStyles() {

        // Must be set before the rows are rebound, since setMusicStyles reads this field.
        userMusicStyles = Session.instance().getMusicStyles();

        if (mData != null) {
            int itemsCount = mData.size();
            for (int i = 0; i < itemsCount; i++) {
                ArtistNew artist = mData.get(i);
                if (artist == null) {
                    continue;
                }
                // Each row is rebound on its own so the visible chips pick up the new user styles.
                notifyItemChanged(i);
            }
        }
    }


    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 0;

        public final TextView mTitle;

        public HeaderViewHolder(@NonNull View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
        }
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final View mFollowing;
        public final View mFollow;
        public final LinearLayout mMusicContainer;

        public ProfileViewHolder(@NonNull View view, View.OnClickListener listener) {
            super(view);

            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mFollowing = view.findViewById(R.id.following);
            mFollow = view.findViewById(R.id.follow);
            mMusicContainer = view.findViewById(R.id.music_container);

            // These three views report clicks in addition to the whole row, wired in
            // onCreateViewHolder.
            ViewHelper.setClickListener(listener,
                    mFollow,
                    mFollowing,
                    mPhoto);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 3;

        public EmptyViewHolder(@NonNull View view) {
            super(view);
        }
    }
}
