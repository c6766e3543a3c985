/*
 * Lists an event's visitors as profile rows, grouped under sticky headers by whether each profile
 * is a friend. A row shows photo, name, age and city, the music styles shared with the signed-in
 * user, and a meet-up button. The fragment is the single click listener. Position tags on rows,
 * photos and buttons, and a Boolean tag on headers, let it find what was tapped. Session data
 * (user id, meet-up flag, music styles) is copied into fields and changes only through
 * refreshSession and updateCurrentUserMusicStyles.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.fragment.EventVisitorsFragment;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashSet;
import java.util.Set;

/**
 * The visitors of an event under two sticky sections: friends (section 1) and everyone else
 * (section 0). A collapsed section keeps its header, while its profiles are flagged hidden by the
 * fragment and get an empty row here.
 */
public class EventVisitorsWithHeaderRecyclerAdapter extends BaseRecyclerAdapter<Object> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Header ids that getHeaderId returns and mCollapsed stores; items that are not profiles get
     * -1 instead.
     */
    public static final int SECTION_OTHERS = 0;
    public static final int SECTION_FRIENDS = 1;

    private final View.OnClickListener listener;
    /**
     * Loaded once in the constructor and passed to the music style translation on every bind.
     */
    private final VariablesResponse variables;
    /**
     * Two-letter app language, captured once at construction.
     */
    private final String lang;
    private final int width;
    private final int radius;

    /**
     * Sections whose header has been collapsed, as SECTION_ values.
     */
    private final HashSet<Integer> mCollapsed = new HashSet<>();
    /**
     * Styles of the signed-in user, against which each profile's common styles are picked.
     */
    private Set<String> userMusicStyles = new HashSet<>();
    /**
     * Compared with each profile's id, so the user's own row shows no meet-up button.
     */
    private int userId;
    private boolean meetupEnabled;
    private UITheme mUI;

    public EventVisitorsWithHeaderRecyclerAdapter(Context context, EventVisitorsFragment listener) {
        super(context);
        this.listener = listener;

        variables = AssetsManager.getVariablesSafe();
        lang = AppLanguage.getTwoLetter();
        // A 48dp photo with half of it as corner radius, so photos are drawn as circles.
        width = Tools.dpToPx(48);
        radius = Tools.dpToPx(24);

        setUI(null);
        // Fills userId and meetupEnabled before any bind, without notifying, since data is still
        // empty.
        refreshSession(false);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Hidden profiles and items that are not profiles fall to TYPE_UNKNOWN and take an empty
        // Space row, though they keep their position.
        if (item instanceof Profile && !((Profile) item).hidden) {
            return VisitorViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VisitorViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_page_follower, parent, false);
                // The fragment opens the profile on a tap with the item id.
                view.setId(R.id.item);
                // Row taps go to the fragment here; photo and meet-up taps are wired in the
                // holder.
                ViewHelper.setClickListener(view, listener);
                return new VisitorViewHolder(view, listener);
            }
            default: {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof VisitorViewHolder) {
            VisitorViewHolder holder = (VisitorViewHolder) viewHolder;
            // Only profiles that are not hidden get this holder, so the cast holds.
            Profile item = (Profile) data.get(position);

            // Every clickable view carries the position, so getItem(View) finds the profile.
            holder.itemView.setTag(position);
            holder.mPhoto.setTag(position);
            if (holder.mMeetUp != null) holder.mMeetUp.setTag(position);

            RequestCreator request = Picasso.get().load(Resizer.resizeSquare250(item.thumbnail)).noFade()
                    .resize(width, width).centerCrop()
                    .transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(holder.mPhoto, request, false);

            ViewHelper.setOrHide(holder.mName, item.getFullName());
            Integer age = item.getAge();
            // A missing or non-positive age is passed to the join as null, not as "0". Example:
            // age 27 is passed as "27".
            ViewHelper.setOrHide(holder.mAddress, Tools.join(", ", age != null && age > 0 ? String.valueOf(age) : null, item.city));
            // Profiles with no music styles get null for this line.
            ViewHelper.setOrHide(holder.mMusicStyles, item.hasMusicStyles() ? item.getMainCommonMusicStylesTranslated(variables, lang, userMusicStyles) : null);

            ViewHelper.setTextColorInt(holder.mName, mUI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(holder.mAddress, mUI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(holder.mMusicStyles, mUI.getBackgroundTextColor());

            // Meeting up is offered only with meet-up on, and never for the user's own profile.
            // A visitor already asked or matched shows the button selected.
            if (ViewHelper.setVisible(holder.mMeetUp, meetupEnabled && item.getId() != userId)) {
                // Selection is set only when the button is shown, going by setVisible's result.
                holder.mMeetUp.setSelected(item.isMatchStatusWaiting() || item.isMatchStatusMatched());
            }
        }
    }

    // region Sticky headers

    @Override
    public long getHeaderId(int position) {
        Object item = getItem(position);
        if (!(item instanceof Profile)) return -1;
        // Example: a friend's profile gives 1 and any other profile gives 0.
        return ((Profile) item).isFriend() ? SECTION_FRIENDS : SECTION_OTHERS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_view_row_event_performance_area_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
        Object item = getItem(position);
        // An item that is not a profile at this position is treated as not a friend and labelled
        // as visitors.
        boolean isFriend = item instanceof Profile && ((Profile) item).isFriend();

        // The fragment reads this tag on a header tap to know which section to collapse.
        holder.itemView.setTag(isFriend);
        ViewHelper.setOrHide(holder.mTitle, isFriend ? R.string.friends : R.string.title_visitors);
        // The look follows the stored collapse state, so a header bound after toggleCollapsed
        // shows the new state.
        toggleAreaUICollapsed(holder.mTitle, isCollapsed(isFriend ? SECTION_FRIENDS : SECTION_OTHERS));
    }

    public void toggleAreaUICollapsed(TextView label, boolean isCollapsed) {
        // Collapsed headers use the outline background. With the default theme the text is primary
        // colour when collapsed and primary text colour otherwise; with a custom theme it is black
        // when collapsed and white on black otherwise.
        ViewHelper.setTextColorInt(label, mUI.isDefault() ? (isCollapsed ? mUI.getPrimaryColor() : mUI.getPrimaryTextColor()) : (isCollapsed ? Color.BLACK : Color.WHITE));
        // The tint is the primary colour with the default theme and black with a custom one,
        // whatever the state.
        ViewHelper.setBackgroundTintInt(label, mUI.isDefault() ? mUI.getPrimaryColor() : Color.BLACK);
        ViewHelper.setBackgroundResource(label, isCollapsed ? R.drawable.bg_appic_22dp_outline : R.drawable.bg_appic_22dp);
    }

    public boolean isCollapsed(int section) {
        return mCollapsed.contains(section);
    }

    /**
     * Flips the section's collapse state and returns the new one: true means now collapsed.
     */
    public boolean toggleCollapsed(int section) {
        // HashSet.remove returns true when the section was collapsed, which here means it is now
        // expanded. Example: toggling section 1 twice returns true, then false.
        if (mCollapsed.remove(section)) {
            return false;
        }
        mCollapsed.add(section);
        return true;
    }

    // endregion

    public Object getItem(View view) {
        return getItem(getPosition(view));
    }

    /**
     * Rereads the signed-in user and whether meet-up is on, which decide the meet-up buttons.
     */
    public void refreshSession(boolean notify) {
        // Read from the session at call time. Rows already bound keep their old buttons unless
        // notify is true.
        userId = Session.instance().getId();
        meetupEnabled = Session.instance().isMeetupEnabled();
        if (notify) notifyDataSetChanged();
    }

    /**
     * Takes the session's styles and drops each profile's cached common styles, so the next bind
     * recomputes them.
     */
    public void updateCurrentUserMusicStyles(boolean notify) {
        // Replaces the previous set rather than merging with it.
        userMusicStyles = Session.instance().getMusicStyles();
        int size = data.size();
        for (int i = 0; i < size; i++) {
            Object item = data.get(i);
            // Profiles without styles have nothing cached, so they are neither cleared nor
            // redrawn.
            if (item instanceof Profile && ((Profile) item).hasMusicStyles()) {
                ((Profile) item).clearMainCommonMusicStylesTranslated();
                if (notify) notifyItemChanged(i);
            }
        }
    }

    /**
     * Sets the status on every loaded copy of the profile.
     */
    public void updateMatchStatus(int profileId, String matchStatus, boolean notify) {
        int size = data.size();
        for (int i = 0; i < size; i++) {
            Object item = data.get(i);
            // The loop does not stop at the first match, so every row that holds that id is
            // updated and, with notify, redrawn.
            if (item instanceof Profile && ((Profile) item).getId() == profileId) {
                ((Profile) item).match_status = matchStatus;
                if (notify) notifyItemChanged(i);
            }
        }
    }

    /**
     * A null theme falls back to the default one for the current dark mode.
     */
    public void setUI(UITheme ui) {
        mUI = ui == null ? UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)) : ui;
    }

    /**
     * Holder for section headers; its itemView carries the Boolean friend tag set while binding.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView mTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            FontHelper.setTypefaceBold(mTitle);
        }
    }

    public static class VisitorViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;
        public final TextView mMusicStyles;
        public final View mMeetUp;

        public VisitorViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mAddress = itemView.findViewById(R.id.address);
            mMusicStyles = itemView.findViewById(R.id.music_styles);
            // Bind checks this view for null before tagging it.
            mMeetUp = itemView.findViewById(R.id.checkin_button);

            // The row layout is shared with the followers list, whose delete button has no use here.
            ViewHelper.setVisible(itemView.findViewById(R.id.delete_button), false);
            // Photo and meet-up taps reach the fragment with their own view ids, apart from row
            // taps on R.id.item.
            ViewHelper.setClickListener(listener, mPhoto, mMeetUp);

            FontHelper.setTypeface(mName);
            FontHelper.setTypefaceMedium(mAddress);
            FontHelper.setTypefaceMedium(mMusicStyles);
        }
    }
}
