/*
 * Shows invitees as a horizontal list of photo tiles with a first name and a status badge. Each
 * non-null item gets a profile row, and every row shares the one click listener passed in. Each
 * row's view carries its adapter position as a tag, so that listener can find out which item was
 * tapped. The name colour comes from a UITheme. That theme starts as the default theme and can be
 * replaced through setUI.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.PersonInvite;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class InviteFriendsRecyclerAdapter extends BaseRecyclerAdapter<PersonInvite> {

    private final int userId;
    private final View.OnClickListener listener;

    private final int width;

    private UITheme ui;

    public InviteFriendsRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.userId = Session.instance().getId();
        // Photo tiles are 64dp square in pixels. The same value is used as the resize target and
        // as the corner argument of the rounding transformation.
        this.width = Tools.dpToPx(64);

        // Default theme, used until setUI supplies another one.
        ui = UITheme.buildDefault(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null items use the profile row. Null items fall back to whatever view type the base
        // adapter assigns.
        if (data.get(position) != null) {
            return ProfileViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case  ProfileViewHolder.TYPE: {
                View v = inflater.inflate(R.layout.list_view_row_invite_profile_horizontal, parent, false);
                // The listener goes on the whole row view. Together with the position tag set in
                // onBindViewHolder, this lets one listener serve every row.
                ViewHelper.setClickListener(v, listener);
                return new ProfileViewHolder(v);
            }
            default: {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ProfileViewHolder) {
            ProfileViewHolder holder = (ProfileViewHolder) viewHolder;
            PersonInvite data = this.data.get(position);

            // Holders are recycled, so the tag is rewritten on every bind to keep it matching the
            // row's current position.
            holder.itemView.setTag(position);

            String url = data.getProfilePhoto();
            // The photo URL is first rewritten by Resizer, then Picasso scales it to width x width
            // and centre-crops it before rounding the corners.
            url = Resizer.resizeSquare250(url);
            RequestCreator request = Picasso.get().load(url).noFade()
                    .resize(width, width).centerCrop()
                    .transform(new SquareRoundedCornersTransformation(width, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));

            ViewHelper.setPicasso(holder.mPhoto, request, false);

            setStatus(holder, data);

            ViewHelper.setOrHide(holder.mName, data.first_name);
            ViewHelper.setTextColorInt(holder.mName, ui.getBackgroundTextColor());

        }
    }

    /**
     * Picks the badge from the invite state, checked in this order: invited gives three dots on
     * bg_black_24dp, joined gives a check on the same black background, and anything else gives a
     * plus on bg_appic_24dp. The tint is applied last and is the same for all three states.
     */
    private void setStatus(ProfileViewHolder holder, PersonInvite data) {
        int image;
        int background;
        if (data.isInviteStatusInvited()) {
            image = R.drawable.ic_three_dots_horizontal_26dp;
            background = R.drawable.bg_black_24dp;
        }
        else if (data.isInviteStatusJoined()) {
            image = R.drawable.ic_check;
            background = R.drawable.bg_black_24dp;
        }
        else {
            image = R.drawable.ic_plus;
            background = R.drawable.bg_appic_24dp;
        }
        ViewHelper.setOrHide(holder.mStatus, image);
        ViewHelper.setBackgroundResource(holder.mStatus, background);
        ViewHelper.setTint(holder.mStatus, R.color.text_light);
    }

    /**
     * Only stores the theme. Rows already on screen keep their old name colour until they are
     * bound again.
     */
    public void setUI(UITheme ui) {
        this.ui = ui;
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder{
        /**
         * View type returned by getItemViewType for non-null items and matched in
         * onCreateViewHolder.
         */
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final ImageView mStatus;
        public final TextView mName;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mStatus = itemView.findViewById(R.id.status);
            mName = itemView.findViewById(R.id.name);

            FontHelper.setTypeface(mName);
        }
    }
}
