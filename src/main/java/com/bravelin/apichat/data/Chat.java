/*
 * Holds one chat's state as the server sends it: type, mute level, members, last message and
 * unread count. handle keeps that state current as ChatItemRealm items arrive, sending messages to
 * handleMessage and every other kind to handleEvent. Members are found by uid through ChatUser.is.
 * The type checks drive both the hasFeature methods and getOverviewPhoto. The boxed fields may be
 * null, and each reader supplies a default: isType and isMutedLevel return false, getMuteLevel
 * returns 0, and a null unread counts as no unread.
 */
package com.bravelin.apichat.data;

import android.text.TextUtils;

import com.bravelin.api.data.HasUuid;
import com.bravelin.db.realm.chat.ChatItemRealm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import timber.log.Timber;

public class Chat implements Serializable, HasUuid {
    public String id;
    public Integer type;

    public Integer muted_level;

    public String external_id;
    public String external_type;
    public String external_tags;
    public String external_admin_id;

    public String name;

    public String chat_id;

    public ChatIdentity identity;

    public ArrayList<ChatUser> users = new ArrayList<>();

    public ChatMessage message;

    public Integer unread;

    @Override
    public String getUuid() {
        if (TextUtils.isEmpty(this.chat_id)) {
            return this.id;
        }
        return this.chat_id;
    }

    public boolean hasUuid() {
        return !TextUtils.isEmpty(getUuid());
    }

    public boolean isAdmin(String uid) {
        return TextUtils.equals(this.external_admin_id, uid);
    }

    public String getIdentityPhoto() {
        if (this.identity == null) {
            return null;
        }
        return this.identity.p;
    }

    public String getIdentityName() {
        if (this.identity == null) {
            return null;
        }
        return this.identity.n;
    }

    public boolean hasUnread() {
        return (this.unread != null) && (this.unread > 0);
    }

    /**
     * Starts from 0 when unread is null and clamps the sum at zero; e.g. null plus 1 gives 1, and
     * 2 plus -5 gives 0.
     */
    private void incrementUnread(int value) {
        if (this.unread == null) {
            this.unread = 0;
        }
        this.unread += value;
        if (this.unread < 0) {
            this.unread = 0;
        }
    }

    /**
     * Makes two passes. The first returns the first non-null member for whom is(myUid) is false.
     * The second runs only when every member is me or null, and returns the first non-null member,
     * which may be me. With users [me] it returns me, and with no non-null members it returns
     * null.
     */
    public ChatUser getOtherUser(String myUid) {
        if (this.users == null) {
            return null;
        }

        for (ChatUser user : this.users) {
            if (user != null && !user.is(myUid)) {
                return user;
            }
        }

        for (ChatUser user : this.users) {
            if (user != null) {
                return user;
            }
        }

        return null;
    }

    /**
     * Matches the query, lowercased and trimmed, as a substring of each member's lowercased
     * identity name, so " An " matches "Anna". Members with no identity or name never match. A
     * null or empty query returns an empty list, not every member.
     */
    public Collection<? extends ChatUser> filterUsers(String query) {
        ArrayList<ChatUser> results = new ArrayList<>();

        if (!TextUtils.isEmpty(query) && (this.users != null) && !this.users.isEmpty()) {
            String lowerQuery = query.toLowerCase().trim();

            for (ChatUser user : this.users) {
                if (
                        (user != null) &&
                        (user.identity != null) &&
                        (user.identity.n != null) &&
                        user.identity.n.toLowerCase().contains(lowerQuery)
                ) {
                    results.add(user);
                }
            }
        }

        return results;
    }

    public boolean hasUsers() {
        return (this.users != null) && !this.users.isEmpty();
    }

    public boolean hasUser(String uid) {
        return indexOfUser(uid) != -1;
    }

    public int getUsersCount() {
        return (this.users == null)
                ? 0
                : this.users.size();
    }

    /**
     * Returns the position of the first non-null member whose is(uid) matches, or -1 for an empty
     * uid or no members. handleEvent uses this index to remove a member who left.
     */
    public int indexOfUser(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }

        if (!hasUsers()) {
            return -1;
        }

        int size = this.users.size();
        ChatUser user;
        for (int i = 0; i < size; i ++) {
            user = this.users.get(i);
            if ((user != null) && user.is(uid)) {
                return i;
            }
        }

        return -1;
    }

    public ChatUser getUser(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }

        if (!hasUsers()) {
            return null;
        }

        for (ChatUser user : this.users) {
            if ((user != null) && user.is(uid)) {
                return user;
            }
        }

        return null;
    }

    /**
     * A null muted_level reaches these static checks as 0 through getMuteLevel, and 0 equals
     * MuteLevel.None, so an unset level counts as not muted.
     */
    public static boolean isMutedAny(int level) {
        return level != MuteLevel.None;
    }

    public static boolean isMutedFully(int level) {
        return level == MuteLevel.All;
    }

    public static boolean isMutedMessages(int level) {
        return level == MuteLevel.Messages;
    }

    public boolean isType(int type) {
        return (this.type != null) && (this.type == type);
    }

    public boolean isTypeBasic() {
        return isType(Type.Basic);
    }

    public boolean isTypeGroup() {
        return isType(Type.Group);
    }

    public boolean isTypePublic() {
        return isType(Type.Public);
    }

    public boolean isMuteLevelAll() {
        return isMutedLevel(MuteLevel.All);
    }

    public boolean isMuteLevelMessages() {
        return isMutedLevel(MuteLevel.Messages);
    }

    public boolean isMutedLevel(int level) {
        return (this.muted_level != null) && (this.muted_level == level);
    }

    public boolean isMutedAny() {
        return isMutedAny(getMuteLevel());
    }

    public boolean isMutedFully() {
        return isMutedFully(getMuteLevel());
    }

    /**
     * All mutes every chat type, while Messages mutes messages in every type except Group; e.g.
     * (Basic, Messages) gives true and (Group, Messages) gives false.
     */
    public static boolean isMessageMuted(
            int chatType,
            int muteLevel
    ) {
        if (isMutedFully(muteLevel)) {
            return true;
        }
        return isMutedMessages(muteLevel) && (chatType != Type.Group);
    }

    public int getMuteLevel() {
        return (this.muted_level == null)
                ? 0
                : this.muted_level;
    }

    /**
     * True for any non-public chat with at most two members, including zero or one members and a
     * Group-typed chat of two; a null users list counts as zero.
     */
    public boolean isOneOnOne() {
        return !isTypePublic() && (getUsersCount() <= 2);
    }

    public boolean hasFeatureTyping() {
        return isOneOnOne();
    }

    public boolean hasFeatureRead() {
        return !isTypePublic();
    }

    public boolean hasFeatureParticipants() {
        return !isTypePublic();
    }

    public boolean hasFeatureInvite() {
        return !isTypeBasic();
    }

    public boolean hasFeatureName() {
        return !isTypeBasic();
    }

    /**
     * Applies a non-message item: Joined adds or refreshes a member, Left removes one, Read clears
     * unread and Renamed replaces the name. Joined and Left act only when hasUser is true.
     */
    public void handleEvent(
            ChatItemRealm item,
            String myUid
    ) {
        if (item.isKindJoined() && item.hasUser()) {
            if (this.users == null) {
                this.users = new ArrayList<>();
            }

            // A member already present gets a fresh identity with the item's name and photo
            // instead of a second entry, so repeated Joined items for one uid never duplicate
            // members.
            ChatUser user = getUser(item.realmGet$uid());
            if (user == null) {
                this.users.add(new ChatUser(item.realmGet$uid(), item.realmGet$un(), item.realmGet$up()));

            } else {
                user.identity = new ChatIdentity();
                user.identity.n = item.realmGet$un();
                user.identity.p = item.realmGet$up();
            }

        } else if (item.isKindLeft() && item.hasUser()) {
            if (this.users == null) {
                this.users = new ArrayList<>();
            }

            int index = indexOfUser(item.realmGet$uid());
            if ((index > -1) && (index < this.users.size())) {
                this.users.remove(index);
            }

        } else if (item.isKindRead()) {
            // With no last message there is nothing to mark, so the unread count is reset
            // outright.
            if (this.message == null) {
                this.unread = 0;
                return;
            }

            if (
                    this.message.isUuid(item.realmGet$mid()) && !this.message.isUser(myUid)
            ) {
                this.message.r = true;
                this.unread = 0;
            }

        } else if (item.isKindRenamed()) {
            // A Renamed item without a chat name keeps the current name.
            this.name = item.hasChatName()
                    ? item.realmGet$cn()
                    : this.name;
        }
    }

    /**
     * Replaces the last message unless isOlder reports the item as older. For a new last message,
     * my own message resets unread to 0 even when silent. A silent message from someone else
     * leaves the count unchanged, and any other message adds 1.
     */
    public void handleMessage(
            ChatItemRealm item,
            String myUid,
            boolean silent
    ) {
        if (!item.isOlder(this.message)) {
            this.message = new ChatMessage(item);

            boolean isMine = item.isUser(myUid);

            if (silent || isMine) {
                if (isMine) {
                    this.unread = 0;
                }
            } else {
                incrementUnread(1);
            }
        }
    }

    public void handle(
            ChatItemRealm item,
            String myUid,
            boolean silent
    ) {
        if (item == null) {
            return;
        }

        if (item.isKindMessage()) {
            handleMessage(item, myUid, silent);
        } else {
            handleEvent(item, myUid);
        }
    }

    public String getOverviewPhoto(String myUid) {
        return getOverviewPhoto(myUid, null);
    }

    /**
     * Picks an avatar URL through ordered fallbacks, each taken only when non-empty. Public or
     * dummy chats try their own photo and then fallbackSharedEventPhoto. Then comes the other
     * member's photo in one-on-one chats, or the last sender's photo otherwise. After that: the
     * chat photo, the admin's, any other member's, the fallback, and finally my own. E.g. a
     * five-member Group chat whose last sender and chat both lack photos shows the admin's photo.
     */
    public String getOverviewPhoto(String myUid, String fallbackSharedEventPhoto) {
        String result;

        // if it's public chat (shared between users)
        if (isTypePublic() || isEventDummy()) {
            result = getIdentityPhoto();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }

            if (!TextUtils.isEmpty(fallbackSharedEventPhoto)) {
                return fallbackSharedEventPhoto;
            }
        }

        // if it's single chat / or just two users in chat (show face of other person in that chat)
        if (isOneOnOne()) {
            ChatUser other = getOtherUser(myUid);
            result = (other == null) ? null : other.getIdentityPhoto();
            if (!TextUtils.isEmpty(result)) {
                return result;
            }

        // if it's group chat (shown face of user of message that was last)
        } else {
            result = (this.message == null || this.message.u == null)
                    ? null
                    : this.message.u.p;
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }

        // use group photo
        result = getIdentityPhoto();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // use administrator photo
        ChatUser user = getUser(this.external_admin_id);
        result = (user == null) ? null : user.getIdentityPhoto();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // return any user's photo (that is not me)
        user = getOtherUser(myUid);
        result = (user == null) ? null : user.getIdentityPhoto();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // return fallback shared photo
        if (!TextUtils.isEmpty(fallbackSharedEventPhoto)) {
            return fallbackSharedEventPhoto;
        }

        // finally use my own photo
        user = getUser(myUid);
        return (user == null) ? null : user.getIdentityPhoto();
    }

    /**
     * Plain substring check on the raw tag string, with no splitting into separate tags.
     */
    public boolean isEventDefault() {
        return !TextUtils.isEmpty(this.external_tags) && this.external_tags.contains("default");
    }

    /**
     * Needs type to equal Unknown explicitly; a null type makes isType false, so a chat with no
     * type and no ids is not a dummy.
     */
    public boolean isEventDummy() {
        return TextUtils.isEmpty(getUuid()) && isType(Type.Unknown);
    }

    /**
     * Returns null for an empty or non-numeric external_id such as "12a", after logging the parse
     * exception through Timber; "42" gives 42.
     */
    public Integer getExternalIdInt() {
        if (TextUtils.isEmpty(this.external_id)) {
            return null;
        }

        try {
            return Integer.valueOf(this.external_id);
        } catch (Throwable e) {
            Timber.e(e);
            return null;
        }
    }

    public static class Type {
        /**
         * In case, it is used unknown chat type.
         */
        public static final int Unknown = 0;
        /**
         * It's just 1-to-1 chat (aka only two users are in chat).
         */
        public static final int Basic = 1;
        /**
         * It's group chat (aka multiple users in one chat).
         */
        public static final int Group = 2;
        /**
         * It's public chat (aka interface/identity of chat is shared between users).
         */
        public static final int Public = 3;
    }

    /**
     * Values of muted_level; None equals the 0 that getMuteLevel returns for a null level.
     */
    public static class MuteLevel {
        /**
         * Nothing is muted.
         */
        public static final int None = 0;
        /**
         * All is muted.
         */
        public static final int All = 1;
        /**
         * Message-related events are muted.
         */
        public static final int Messages = 2;
    }

}
