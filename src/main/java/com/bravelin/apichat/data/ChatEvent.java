/*
 * Represents a non-message chat item, such as a delivery or read receipt, a membership change,
 * typing, presence or a rename. Its kind sits in t and is tested against the Type constants.
 * Events created locally get a fresh random id and the given sender uid from ChatItem. The receipt
 * constructor also records in mid which item the event refers to.
 */
package com.bravelin.apichat.data;

import com.bravelin.db.realm.chat.ChatItemRealm;

import java.io.Serializable;
import java.util.UUID;

public class ChatEvent extends ChatItem implements Serializable {
    /**
     * t = type (value of types of event).
     */
    public Integer t;
    /**
     * mid = message identifier (message to which this event is related).
     */
    public String mid;

    /**
     * cn = chat name (if Renamed event).
     */
    public String cn;

    public ChatEvent() {
        super();
    }

    /**
     * Builds an event about an existing item, e.g. a Read receipt: mid takes the item's uuid, cid
     * takes the item's chat, and uid takes the caller's uid rather than the item's sender.
     */
    public ChatEvent(int type, ChatItemRealm item, String uid) {
        super(item, uid);
        this.mid = item.getUuid();
        this.t = type;
    }

    /**
     * Builds an event for a whole chat, with cid from chat.getUuid() and a new random id.
     */
    public ChatEvent(int type, Chat chat, String uid) {
        super(chat, uid);
        this.id = UUID.randomUUID().toString();
        this.t = type;
    }

    public boolean isType(int type) {
        return (this.t != null) && (this.t == type);
    }

    /**
     * Unlike isType, a null t counts as Unknown here.
     */
    public boolean isTypeUnknown() {
        return (this.t == null) || (this.t == Type.Unknown);
    }

    public boolean isTypeDelivered() {
        return isType(Type.Delivered);
    }

    public boolean isTypeRead() {
        return isType(Type.Read);
    }

    public boolean isTypeJoined() {
        return isType(Type.Joined);
    }

    public boolean isTypeLeft() {
        return isType(Type.Left);
    }

    public boolean isTypeTypingOn() {
        return isType(Type.TypingOn);
    }

    public boolean isTypeTypingOff() {
        return isType(Type.TypingOff);
    }

    public boolean isTypeOnline() {
        return isType(Type.Online);
    }

    public boolean isTypeOffline() {
        return isType(Type.Offline);
    }

    public boolean isTypeDay() {
        return isType(Type.Day);
    }

    public boolean isTypeCreate() {
        return isType(Type.Create);
    }

    public boolean isTypeRenamed() {
        return isType(Type.Renamed);
    }

    /**
     * Event types.
     */
    public static class Type {
        /**
         * Message, Day and Create are negative, so they never equal the non-negative event kinds;
         * isType accepts any of them.
         */
        public static final int Message    = - 1;
        /**
         * Unknown chat event.
         */
        public static final int Unknown    = 0;
        /**
         * Notification that message was delivered.
         */
        public static final int Delivered  = 1;
        /**
         * Notification that message were read.
         */
        public static final int Read       = 2;
        /**
         * Notification that user(s) joined the chat.
         */
        public static final int Joined     = 3;
        /**
         * Notification that user(s) left the chat.
         */
        public static final int Left       = 4;
        /**
         * Notification that user (for which this is sent) start typing (or other action).
         */
        public static final int TypingOn   = 5;
        /**
         * Notification that user (for which this is sent) canceled his/her typing (or other action).
         */
        public static final int TypingOff  = 6;

        /**
         * Notification that user (see this.uid) is online.
         */
        public static final int Online     = 7;
        /**
         * Notification that user (see this.uid) is offline.
         */
        public static final int Offline    = 8;

        /**
         * Pairs with cn, which holds the new chat name.
         */
        public static final int Renamed = 9;

        public static final int Day = - 100;

        public static final int Create = - 101;

    }

}
