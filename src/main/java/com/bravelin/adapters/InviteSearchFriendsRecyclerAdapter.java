/*
 * Lists friend search results as vertical rows with photo, full name, an age and city line, shared
 * music styles and an invite button. The adapter holds its own list, which is filled through clear
 * and addAll; neither of these notifies the RecyclerView, so the caller must do that. Rows for
 * null entries, or for the person whose id equals the signed-in user's id, are inflated as empty
 * rows. The row, its photo and its invite button all carry the position as a tag and share one
 * listener. getItem(View) turns a clicked view back into its item. The user id and the user's
 * music styles are read from the Session, and they are refreshed through refreshSession and
 * updateCurrentUserMusicStyles.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.PersonInvite;
import com.bravelin.api.data.Profile;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InviteSearchFriendsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<PersonInvite> mData = new ArrayList<>();
    private final View.OnClickListener listener;

    /**
     * Lookup data from AssetsManager, used when translating music style names.
     */
    private final VariablesResponse variables;
    private final LayoutInflater inflater;
    /**
     * Signed-in user's id, read from the Session. Rows whose id matches it are rendered as empty
     * rows.
     */
    private int userId;
    /**
     * Starts as an empty set and is only replaced by updateCurrentUserMusicStyles. Until that
     * call, no style counts as shared with the user.
     */
    private Set<String> userMusicStyles = new HashSet<>();
    private final String lang;

    /**
     * width is 48dp in pixels and is used for both the size and the corner argument of the photo
     * transformation.
     */
    private final int width, radius;

    public InviteSearchFriendsRecyclerAdapter(View.OnClickListener listener) {
        super();
        this.listener = listener;

        variables = AssetsManager.getVariablesSafe();
        inflater = LayoutInflater.from(BaseApplication.getAppContext());
        lang = AppLanguage.getTwoLetter();

        width = Tools.dpToPx(48);
        radius = Tools.dpToPx(24);

        // Reads the user id at construction without notifying, because there are no rows yet.
        refreshSession(false);
    }

    /**
     * Re-reads the signed-in user's id. Pass true to rebind every row, so the row matching the new
     * id turns into an empty row and the previous user's row turns back into a friend row.
     */
    public void refreshSession(boolean doNotifyChanges) {
        userId = Session.instance().getId();

        if (doNotifyChanges) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        PersonInvite data = mData.get(position);
        if (data == null) {
            return EmptyViewHolder.TYPE;
        }
        // The signed-in user's own entry is hidden by giving it the empty layout.
        if (data.getId() == userId) {
            return EmptyViewHolder.TYPE;
        }
        return FriendViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case  FriendViewHolder.TYPE: {
                View v = inflater.inflate(R.layout.list_view_row_invite_profile_vertical, parent, false);
                ViewHelper.setClickListener(v, listener);
                // The listener is set on the row here, and the holder also sets it on the photo
                // and the invite button, so all three report clicks.
                return new FriendViewHolder(v, listener);
            }
            default: {
                View v = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(v);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FriendViewHolder) {
            FriendViewHolder holder = (FriendViewHolder) viewHolder;
            PersonInvite data = mData.get(position);

            // All three clickable views are tagged with the same position, so getPosition resolves
            // a click from any of them.
            holder.itemView.setTag(position);
            holder.mPhoto.setTag(position);
            holder.mInviteButton.setTag(position);

            String url = data.getProfilePhoto();
            url = Resizer.resizeSquare250(url);
            RequestCreator request = Picasso.get().load(url).noFade()
                    .resize(width, width).centerCrop()
                    .transform(new SquareRoundedCornersTransformation(width, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));

            ViewHelper.setPicasso(holder.mPhoto, request, false);

            ViewHelper.setOrHide(holder.mName, data.getFullName());

            Integer age = data.getAge();
            // Builds the line by joining age and city with ", ". For example, age 27 and city
            // "Oslo" are passed as "27" and "Oslo". A null or non-positive age is passed as null
            // instead of "0".
            String addressFirstLine = Tools.join(", ", age != null && age > 0 ? String.valueOf(age) : null, data.city);
            ViewHelper.setOrHide(holder.mAddress, addressFirstLine);

            // The styles are translated for the current language, using the signed-in user's style
            // set.
            String musicStyles = data.getMainCommonMusicStylesTranslated(variables, lang, userMusicStyles);
            ViewHelper.setOrHide(holder.mMusicStyles, musicStyles);

            setButton(data, holder);
        }
    }

    /**
     * Reloads the user's music styles from the Session. For each entry that is a Profile with
     * music styles, it clears the stored translated text so the next bind rebuilds it against the
     * new set. Pass true to also rebind each affected row.
     */
    public void updateCurrentUserMusicStyles(boolean doNotifyChanges) {
        userMusicStyles = Session.instance().getMusicStyles();
        if (mData != null) {
            int size = mData.size();
            for (int j = 0; j < size; j++) {
                Object item = mData.get(j);
                // Only Profile instances carry the stored translation that gets cleared. Other
                // items are skipped.
                if (item != null && item instanceof Profile) {
                    Profile profile = (Profile) item;
                    if (profile.hasMusicStyles()) {
                        profile.clearMainCommonMusicStylesTranslated();
                        if (doNotifyChanges) {
                            notifyItemChanged(j);
                        }
                    }
                }
            }
        }
    }

    private void setButton(PersonInvite data, FriendViewHolder holder) {
        int image;
        int text;
        int background;
        boolean visible;
        // Rows other than the signed-in user's show the button in one of three states, checked in
        // order: invited, then joined, then the plus "invite" state with the bg_appic_24dp
        // background.
        if (data.getId() != userId) {
            visible = true;
            if (data.isInviteStatusInvited()) {
                image = R.drawable.ic_three_dots;
                text = R.string.invited;
                background = R.drawable.bg_black_24dp;
            }
            else if (data.isInviteStatusJoined()) {
                image = R.drawable.ic_check;
                text = R.string.joined;
                background = R.drawable.bg_black_24dp;
            }
            else {
                image = R.drawable.ic_plus;
                text = R.string.invite;
                background = R.drawable.bg_appic_24dp;
            }
        }
        else {
            // For the user's own row, the button is hidden and its image, text and background are
            // set to the empty resources.
            background = R.drawable.empty;
            image = R.drawable.empty;
            text = R.string.empty;
            visible = false;
        }
        ViewHelper.setVisible(holder.mInviteButton, visible);
        ViewHelper.setOrHide(holder.mInviteImage, image);
        ViewHelper.setBackgroundResource(holder.mInviteButton, background);
        ViewHelper.setOrHide(holder.mInviteText, text);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Expects the Integer position tag set in onBindViewHolder. It returns -1 if the view has no
     * tag.
     */
    public int getPosition(View v) {
        Integer position = (Integer) v.getTag();
        if (position == null) {
            return -1;
        }
        return position;
    }

    public PersonInvite getItem(int position) {
        // Returns null for out-of-range positions, including the -1 that getPosition returns for
        // untagged views.
        if (position < 0 || mData.size() <= position) {
            return null;
        }
        return mData.get(position);
    }

    public PersonInvite getItem(View v) {
        int position = this.getPosition(v);
        if (position < 0 || mData.size() <= position) {
            return null;
        }
        return mData.get(position);
    }

    public void clear() {
        mData.clear();
    }

    /**
     * A null or empty list is ignored, and null elements are dropped. Since it does not notify,
     * the caller must trigger the RecyclerView update.
     */
    public void addAll(ArrayList<PersonInvite> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for(PersonInvite item : list) {
            if (item == null) {
                continue;
            }
            mData.add(item);
        }
    }

    public static class FriendViewHolder extends RecyclerView.ViewHolder{
        /**
         * View type for friend rows. It is matched in onCreateViewHolder, and every other type
         * gets the empty row.
         */
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;
        public final TextView mMusicStyles;

        public final View mInviteButton;
        public final ImageView mInviteImage;
        public final TextView mInviteText;

        public FriendViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mAddress = itemView.findViewById(R.id.address);
            mMusicStyles = itemView.findViewById(R.id.music_styles);

            mInviteButton = itemView.findViewById(R.id.invite_button);
            mInviteImage = itemView.findViewById(R.id.invite_image);
            mInviteText = itemView.findViewById(R.id.invite_text);

            // Applies the default typeface to the whole row first, then overrides three text views
            // with the medium typeface.
            FontHelper.setTypeface(itemView);
            FontHelper.setTypefaceMedium(mAddress);
            FontHelper.setTypefaceMedium(mMusicStyles);
            FontHelper.setTypefaceMedium(mInviteText);

            ViewHelper.setClickListener(listener, mPhoto, mInviteButton);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder{
        /**
         * Type given to null entries and to the signed-in user's own entry. The empty row layout
         * is inflated for it.
         */
        public static final int TYPE = 4;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
