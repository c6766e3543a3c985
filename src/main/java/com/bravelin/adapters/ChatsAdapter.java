/*
 * Lists chats as swipeable rows: each row shows a photo, a member count, a name, the time and last
 * message, a mute icon and an unread badge, with More and Delete or Leave buttons revealed by
 * swiping. Swipe state lives in mItemManger; every swipe interface method forwards to it, and each
 * row is registered with it during binding. Colours come from a UITheme held in mUI, which falls
 * back to the default theme when none is given. When an event is set, ensureEventDefault can put a
 * placeholder chat built by buildEmptyChats at the top. handle() applies message, join, leave,
 * read and rename events to the matching chat, or removes the chat when you leave it.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.data.ChatIdentity;
import com.bravelin.apichat.data.ChatMessage;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class ChatsAdapter extends BaseRecyclerAdapter<Chat> implements SwipeItemMangerInterface, SwipeAdapterInterface {

    /**
     * Tracks which rows are swiped open. bindView in onBindViewHolder attaches each row to it.
     */
    public SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    private final View.OnClickListener listener;
    private final int width;
    private final int radius;
    private final int colorText;
    /**
     * Turns a message's sent date into relative text for the time label.
     */
    private final PrettyTime format;
    /**
     * Shown as the sender label instead of a first name when the last message is your own.
     */
    private final String youString;

    private String you;
    private UITheme mUI;

    private int eventId;
    private String eventName;
    private String eventPhoto;

    public ChatsAdapter(Context context, View.OnClickListener clickListener) {
        super(context);
        this.listener = clickListener;
        this.width = Tools.dpToPx(48);
        this.radius = Tools.dpToPx(24);
        this.colorText = ContextCompat.getColor(context, R.color.gray_22);
        this.format = new PrettyTime();
        this.youString = context.getString(R.string.you);

        // Starts with the default theme in mUI, since binding reads colours from it.
        setUI(null);
    }

    public void setCurrentUser(String uid) {
        this.you = uid;
    }

    public void setEvent(int eventId) {
        this.eventId = eventId;
    }

    public void setEventPhoto(String name) {
        this.eventPhoto = name;
    }

    public void setEventName(String name) {
        this.eventName = name;
    }

    /**
     * An event counts as set only when its id is positive, so the default of zero means no event.
     */
    private boolean hasEvent() {
        return eventId > 0;
    }

    /**
     * Keeps exactly one event entry at the top. The scan records the last dummy index and the last
     * default index. Example: [dummy, default, other] gives indexEmpty 0 and indexDefault 1, so
     * the dummy at 0 is removed. With neither present a placeholder is inserted at 0. If only one
     * is present, the list is left as it is. Nothing is done without an event name, and no redraw
     * is triggered here.
     */
    public void ensureEventDefault(Context context) {
        if (context == null || data == null) {
            return;
        }
        if (TextUtils.isEmpty(this.eventName)) {
            return;
        }
        int indexDefault = -1;
        int indexEmpty = -1;
        int index = -1;
        int len = data.size();
        while (++index < len) {
            Chat chat = data.get(index);
            if (chat != null) {
                if (chat.isEventDummy()) {
                    indexEmpty = index;
                }
                if (chat.isEventDefault()) {
                    indexDefault = index;
                }
            }
        }

        if (indexDefault >= 0 && indexEmpty >= 0) {
            data.remove(indexEmpty);
        }

        if (indexDefault == -1 && indexEmpty == -1) {
            data.addAll(0, buildEmptyChats(context, this.eventName));
        }
    }

    /**
     * Builds a one-item list holding the placeholder chat. It returns an empty list when context
     * is null, and a null name is turned into an empty string before it goes into the title.
     */
    public static ArrayList<Chat> buildEmptyChats(Context context, String name) {
        ArrayList<Chat> list = new ArrayList<>();
        if (context == null) {
            return list;
        }
        if (name == null) {
            name = "";
        }
        Chat chat = new Chat();
        // Empty chat id and type 0. unread is 1, so the placeholder counts as having an unread
        // message.
        chat.chat_id = "";
        chat.type = 0;
        chat.name = context.getString(R.string.chat_events_empty_title, name);
        chat.message = new ChatMessage();
        chat.message.t = context.getString(R.string.chat_events_empty_message);
        chat.unread = 1;

        Calendar c = Calendar.getInstance();
        // Dates the placeholder message one hour before now, so the time label shows a recent past
        // time.
        c.add(Calendar.HOUR, -1);
        chat.message.setSentDate(c.getTime());

        chat.message.u = new ChatIdentity();
        // The app's name is set as the sender, so the row shows a sender label before the text.
        chat.message.u.n = context.getString(R.string.app_name);
        list.add(chat);

        return list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ChatViewHolder.TYPE) {
            View v = inflater.inflate(R.layout.list_view_row_chat, parent, false);
            return new ChatViewHolder(v, listener);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the chat row type, so each bound holder is a ChatViewHolder.
        return ChatViewHolder.TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChatViewHolder) {
            ChatViewHolder h = (ChatViewHolder) holder;

            Chat chat = data.get(position);
            ChatUser other = chat.getOtherUser(this.you);

            // One listener serves all rows, so the position is stored on each clickable view to
            // tell which chat was tapped.
            ViewHelper.setTag(position,
                    h.itemView,
                    h.mItem,
                    h.mMore,
                    h.mDelete,
                    h.mPhoto);
            mItemManger.bindView(h.itemView, position);

            // The event photo is offered only for public chats and the event placeholder; other
            // chats get no fallback.
            String photo = chat.getOverviewPhoto(this.you, (chat.isTypePublic() || chat.isEventDummy() ? this.eventPhoto : null));
            if (!TextUtils.isEmpty(photo)) {
                RequestCreator picasso = Picasso.get().load(Resizer.resizeSquare250(photo)).noFade();
                picasso = picasso.resize(this.width, this.width).centerCrop().transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));
                ViewHelper.setPicasso(h.mPhoto, picasso, false);
            }
            else {
                if (h.mPhoto != null) {
                    // Cancels any pending load and clears the image, so a recycled row cannot show
                    // a previous chat's photo, then shows the gray background instead.
                    Picasso.get().cancelRequest(h.mPhoto);
                    h.mPhoto.setImageDrawable(null);
                }
                ViewHelper.setBackgroundResource(h.mPhoto, R.drawable.bg_gray_64dp);
            }

            // Members other than one, never below zero. Example: 4 users gives 3, shown as "+3"; 2
            // users gives 1, which is not above 1, so an empty string is passed.
            int itemsLen = Math.max(chat.getUsersCount() - 1, 0);
            ViewHelper.setOrHide(h.mCount, itemsLen > 1 ? ("+" + itemsLen) : "");

            String name = chat.name;
            // Name fallback order: the chat's own name, then the other user's name, then the
            // chat's identity name.
            if (TextUtils.isEmpty(name)) {
                name = (other == null ? null : other.getIdentityName());
            }
            if (TextUtils.isEmpty(name)) {
                name = chat.getIdentityName();
            }
            ViewHelper.setOrHide(h.mName, name);
            ViewHelper.setTextColorInt(h.mName, this.mUI.getBackgroundTextColor());

            ViewHelper.setOrHide(h.mTime, (chat.message == null ? null : chat.message.getSentDate()), this.format);
            ViewHelper.setTextColorInt(h.mTime, this.mUI.getBackgroundTextColor());

            // The label is null without a message or sender. It is the "you" string for your own
            // messages and otherwise the sender's first name.
            String userName = (chat.message == null || chat.message.u == null ? null : (chat.message.isUser(this.you) ? this.youString : Tools.getFirstName(chat.message.u.n)));
            // Tagged text is rebuilt with the theme's text colour only when the message has both
            // tags and text; otherwise the plain text is used.
            CharSequence text = (chat.message == null ? null : (chat.message.hasTags() && chat.message.hasText() ? chat.message.getTextWithTags(null, this.mUI.getBackgroundTextColor()) : chat.message.getText()));

            boolean emptyMessage = TextUtils.isEmpty(text);
            boolean emptyUser = TextUtils.isEmpty(userName);

            ViewHelper.setVisible(h.mMessage, !emptyMessage);
            ViewHelper.setTextColorInt(h.mMessage, this.mUI.getBackgroundTextColor());
            if (!emptyMessage) {
                if (emptyUser) {
                    ViewHelper.setOrHide(h.mMessage, text);
                }
                else {
                    // With a sender, the row reads "Name: text", and the "Name: " prefix is passed
                    // as the occurrence to style with the theme colour.
                    ViewHelper.setTextOccurrencesColorInt(h.mMessage, this.mUI.getBackgroundTextColor(), -1, true, false, userName + ": " + String.valueOf(text), userName + ": ");
                }
                // Bold text marks a chat with unread messages.
                ViewHelper.toggleTypefaceBold(h.mMessage, chat.hasUnread());
            }

            ViewHelper.setVisible(h.mMuted, chat.isMutedAny());
            ViewHelper.setTintInt(h.mMuted, this.mUI.getBackgroundTextColor());

            // The badge needs both the read feature and unread messages.
            boolean hasBadge = (chat.hasFeatureRead() && chat.hasUnread());
            ViewHelper.setVisible(h.mBadge, hasBadge);
            if (hasBadge) {
                // In the default theme the badge ring uses the primary colour; in other themes it
                // uses the background text colour so it stands out. The inner dot is always
                // primary.
                ViewHelper.setBackgroundTintInt(h.mBadge, this.mUI.isDefault() ? this.mUI.getPrimaryColor() : this.mUI.getBackgroundTextColor());
                ViewHelper.setBackgroundTintInt(h.mBadgeInner, this.mUI.getPrimaryColor());
            }

            // Swiping is allowed only for chats with an id.
            h.mSwipe.setSwipeEnabled(chat.hasUuid());
            // The label reads Delete for the chat's admin and Leave for everyone else.
            ViewHelper.set(h.mDeleteText, (chat.isAdmin(this.you) ? R.string.delete : R.string.leave));
            ViewHelper.setTextColorInt(h.mDeleteText, this.mUI.getPrimaryTextColor());
            ViewHelper.setTintInt(h.mDeleteIcon, this.mUI.getPrimaryTextColor());
            ViewHelper.setBackgroundColorInt(h.mDelete, this.mUI.getPrimaryColor());

            ViewHelper.setTextColorInt(h.mMoreText, this.mUI.getPrimaryTextColor());
            ViewHelper.setTintInt(h.mMoreIcon, this.mUI.getPrimaryTextColor());
            ViewHelper.setBackgroundColorInt(h.mMore, this.mUI.getBackgroundColorBlended());
        }
    }

    @Override
    public void openItem(int position) {
        mItemManger.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        mItemManger.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        mItemManger.closeAllExcept(layout);
    }

    @Override
    public void closeAllItems() {
        mItemManger.closeAllItems();
    }

    @Override
    public List<Integer> getOpenItems() {
        return mItemManger.getOpenItems();
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return mItemManger.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        mItemManger.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return mItemManger.isOpen(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mItemManger.getMode();
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Must match the SwipeLayout id looked up in ChatViewHolder.
        return R.id.swipe;
    }

    public void handle(ChatItemRealm item) {
        if (item == null) {
            return;
        }
        // Only a message for a listed chat updates that chat. With an event set, it is also passed
        // on to the event badge manager.
        if (item.isKindMessage()) {
            int position = indexOfUuid(item.realmGet$cid());
            if (position >= 0) {
                Chat chat = getItem(position);
                if (chat != null) {
                    chat.handle(item, this.you, false);
                    notifyItemChanged(position);
                    if (hasEvent()) {
                        ChatEventBadgeManager.instance().handle(this.eventId, item);
                    }
                }
            }
        }
        else if (item.isKindLeft() && item.isUser(this.you)) {
            int position = indexOfUuid(item.realmGet$cid());
            if (position >= 0) {
                Chat chat = getItem(position);
                // A public event chat stays listed after you leave and is only updated; any other
                // chat is removed.
                if (chat != null && (chat.isTypePublic() && hasEvent())) {
                    chat.handle(item, this.you, false);
                    notifyItemChanged(position);
                }
                else {
                    removeAt(position);
                    // A removal shifts later positions and tags, so the whole list is redrawn.
                    notifyDataSetChanged();
                }
            }
        }
        else if (item.isKindLeft() || item.isKindJoined() || item.isKindRead() || item.isKindRenamed()) {
            int position = indexOfUuid(item.realmGet$cid());
            if (position >= 0) {
                Chat chat = getItem(position);
                if (chat != null) {
                    chat.handle(item, this.you, false);
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * A null theme is replaced by the default built from the context. With no context, the current
     * theme is kept.
     */
    public void setUI(UITheme ui) {
        if (this.context == null) {
            return;
        }
        if (ui == null) {
            ui = UITheme.buildDefault(this.context);
        }
        this.mUI = ui;
    }

    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        public final static int TYPE = 1;

        public final View mItem;
        public final SwipeLayout mSwipe;
        public final View mMore;
        public final TextView mMoreText;
        public final ImageView mMoreIcon;
        public final View mDelete;
        public final TextView mDeleteText;
        public final ImageView mDeleteIcon;
        public final ImageView mPhoto;
        public final TextView mCount;
        public final TextView mName;
        public final TextView mTime;
        public final TextView mMessage;
        public final ImageView mMuted;
        public final View mBadge;
        public final View mBadgeInner;

        public ChatViewHolder(View row, View.OnClickListener listener) {
            super(row);

            this.mItem = row.findViewById(R.id.item);
            this.mSwipe = row.findViewById(R.id.swipe);
            this.mMore = row.findViewById(R.id.more_button);
            this.mMoreText = row.findViewById(R.id.more_button_text);
            this.mMoreIcon = row.findViewById(R.id.more_button_icon);
            this.mDelete = row.findViewById(R.id.delete_button);
            this.mDeleteText = row.findViewById(R.id.delete_button_text);
            this.mDeleteIcon = row.findViewById(R.id.delete_button_icon);
            this.mPhoto = row.findViewById(R.id.photo);
            this.mCount = row.findViewById(R.id.count);
            this.mName = row.findViewById(R.id.name);
            this.mTime = row.findViewById(R.id.time);
            this.mMessage = row.findViewById(R.id.message);
            this.mMuted = row.findViewById(R.id.muted);
            this.mBadge = row.findViewById(R.id.badge);
            this.mBadgeInner = row.findViewById(R.id.badge_inner);

            // Clicks on the row body, More, Delete and the photo all go to the one shared
            // listener.
            ViewHelper.setClickListener(listener, this.mItem, this.mMore, this.mDelete, this.mPhoto);
        }
    }
}
