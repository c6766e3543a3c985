/*
 * Base for chat messages and events, holding the item id, its chat cid, the sender uid and
 * identity, and the sent time kept as an ISO UTC string in s. Constructors either copy these from
 * a stored ChatItemRealm or start a new item with a random id for a given chat and sender.
 */
package com.bravelin.apichat.data;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.api.data.HasUuid;
import com.bravelin.apichat.contracts.BaseResponse;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.tracker.db.data.BaseEntity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class ChatItem extends BaseEntity implements HasUuid, Serializable {
    /**
     * id = identifier of chat item (message or event).
     */
    public String id;

    /**
     * cid = chat identifier (identifier of chat (parent) to which this chat item is related).
     */
    public String cid;

    /**
     * uid = user identifier (user who created/send this chat item).
     */
    public String uid;

    /**
     * s = sent (date time when chat item (message or event) was sent).
     */
    public String s;

    /**
     * u = identity of the user who created/send this chat item.
     */
    public ChatIdentity u;

    public ChatItem() {
        super();
    }

    /**
     * Takes only the chat from the item; id is new and uid is the caller's, not the item's sender.
     */
    public ChatItem(ChatItemRealm item, String uid) {
        this.id = UUID.randomUUID().toString();
        this.cid = item.realmGet$cid();
        this.uid = uid;
    }

    public ChatItem(Chat chat, String uid) {
        this.id = UUID.randomUUID().toString();
        this.cid = chat.getUuid();
        this.uid = uid;
    }

    public ChatItem(ChatItemRealm item) {
        this.id = item.getUuid();
        this.cid = item.realmGet$cid();
        this.uid = item.realmGet$uid();
        setSentDate(item.realmGet$s());
        this.u = new ChatIdentity();
        this.u.n = item.realmGet$un();
        this.u.p = item.realmGet$up();
    }

    @Override
    public String getUuid() {
        return this.id;
    }

    public boolean hasUuid() {
        return !TextUtils.isEmpty(getUuid());
    }

    public boolean isUuid(String candidate) {
        return TextUtils.equals(this.id, candidate);
    }

    /**
     * Transient cache handed back to BaseResponse.getDate, so it is rebuilt after deserialization.
     */
    private transient Date _sent;

    /**
     * Falls back to the current time whenever getDate yields null, so callers always receive a
     * date.
     */
    public Date getSentDate() {
        _sent = BaseResponse.getDate(this.s, _sent);
        return (_sent == null) ? Calendar.getInstance().getTime() : _sent;
    }

    public void setSentDate(Date date) {
        this.s = (date == null)
                ? null
                : APIClient.DateTimeISOUTCFormat.format(date);
    }

    public boolean hasSentDate() {
        return getSentDate() != null;
    }

    public boolean isChat(Chat chat) {
        return (chat != null) && TextUtils.equals(this.cid, chat.getUuid());
    }

    public boolean isUser(String id) {
        return TextUtils.equals(this.uid, id);
    }

    /**
     * Needs both a non-empty uid and an identity; Chat.handleEvent applies Joined and Left items
     * only when this holds.
     */
    public boolean hasUser() {
        return !TextUtils.isEmpty(this.uid) && (this.u != null);
    }

}
