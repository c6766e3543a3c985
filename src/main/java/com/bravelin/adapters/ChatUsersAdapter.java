/*
 * Shows a chat's members as rows with a photo, a name, an admin label and a delete button, all
 * kept in the order set by the admin-aware comparator. setCurrentUser and then setChatAdmin decide
 * which rows show the delete button. handle() applies join and leave events to the list, adding,
 * updating or removing a member, then re-sorts and redraws. The one click listener given to the
 * constructor is set on each row and on its photo and delete views, and each of these carries its
 * row position as a tag.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.apichat.data.ChatIdentity;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Collections;

public class ChatUsersAdapter extends BaseRecyclerAdapter<ChatUser> {

    /**
     * Sort order used by sort(); setChatAdmin passes it the admin uid so it can rank that member.
     */
    private final ChatUser.ByAdminDescThenByNameAscComparator comparator;
    private final View.OnClickListener listener;
    /**
     * Photo size of 48dp; radius is half of it, so the corner rounding spans half of each edge.
     */
    private final int width;
    private final int radius;

    private String you;
    private String admin;
    private boolean youAreAdmin;

    public ChatUsersAdapter(Context context, View.OnClickListener clickListener) {
        super(context);
        this.listener = clickListener;
        this.width = Tools.dpToPx(48);
        this.radius = Tools.dpToPx(24);
        this.comparator = new ChatUser.ByAdminDescThenByNameAscComparator();
    }

    public void setCurrentUser(String uid) {
        this.you = uid;
    }

    /**
     * Call setCurrentUser first: youAreAdmin is worked out here from the current value of you and
     * is not recomputed when you changes later.
     */
    public void setChatAdmin(String uid) {
        this.admin = uid;
        this.comparator.setAdmin(this.admin);
        this.youAreAdmin = TextUtils.equals(this.admin, this.you);
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null items get the member row type; a null item falls back to the base adapter's
        // type.
        Object item = data.get(position);
        if (item != null) {
            return ChatUserViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ChatUserViewHolder.TYPE) {
            View v = inflater.inflate(R.layout.list_view_row_chat_user, parent, false);
            ViewHelper.setClickListener(listener, v);
            return new ChatUserViewHolder(v, listener);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChatUserViewHolder) {
            ChatUserViewHolder h = (ChatUserViewHolder) holder;

            ChatUser user = data.get(position);
            boolean userIsAdmin = user.is(this.admin);

            // The same listener serves every row, so the position is stored on the row, photo and
            // delete views to tell which member was tapped.
            ViewHelper.setTag(position, h.itemView,
                    h.mPhoto,
                    h.mDelete);

            RequestCreator picasso = Picasso.get().load(Resizer.resizeSquare250(user.getIdentityPhoto())).noFade();
            picasso = picasso.resize(this.width, this.width).centerCrop().transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(h.mPhoto, picasso, false);

            ViewHelper.setOrHide(h.mName, user.getIdentityName());
            // Example: if you are the admin, every other member's row shows delete; if you are
            // not, only your own row does. The admin's row never shows it.
            ViewHelper.setVisible(h.mDelete, ((this.youAreAdmin || user.is(this.you)) && !userIsAdmin));
            ViewHelper.setVisible(h.mAdmin, userIsAdmin);
        }
    }

    /**
     * Null items and events other than a join with a user or a leave are ignored.
     */
    public void handle(ChatItemRealm item) {
        if (item == null) {
            return;
        }
        if (item.isKindJoined() && item.hasUser()) {
            int position = indexOfUuid(item.realmGet$uid());
            // A negative index means the member is not listed yet, so a new ChatUser is built from
            // the event's uid, name and photo.
            if (position < 0) {
                ChatUser user = new ChatUser(item.realmGet$uid(), item.realmGet$un(), item.realmGet$up());
                data.add(user);
                sort();
                notifyDataSetChanged();
            }
            else {
                ChatUser user = getItem(position);
                // An existing member gets a fresh identity with the new name and photo. The list
                // is re-sorted because a name change can move the row.
                user.identity = new ChatIdentity();
                user.identity.n = item.realmGet$un();
                user.identity.p = item.realmGet$up();
                sort();
                notifyDataSetChanged();
            }
        }
        else if (item.isKindLeft()) {
            int position = indexOfUuid(item.realmGet$uid());
            if (position >= 0) {
                removeAt(position);
                // A removal shifts every later position and the stored tags, so the whole list is
                // redrawn rather than one row.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sorts the list in place without notifying; callers must redraw afterwards.
     */
    public void sort() {
        Collections.sort(data, this.comparator);
    }

    public static class ChatUserViewHolder extends RecyclerView.ViewHolder {
        public final static int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final View mDelete;
        public final View mAdmin;

        public ChatUserViewHolder(View row, View.OnClickListener listener) {
            super(row);

            this.mPhoto = row.findViewById(R.id.photo);
            this.mName = row.findViewById(R.id.name);
            this.mDelete = row.findViewById(R.id.delete_button);
            this.mAdmin = row.findViewById(R.id.admin_text);

            ViewHelper.setClickListener(listener, this.mDelete, this.mPhoto);

            FontHelper.setTypeface(this.mName);
        }
    }
}
