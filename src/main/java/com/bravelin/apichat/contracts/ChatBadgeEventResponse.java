/*
 * Immutable unread-badge update for an item identified by an int id, exposed through HasId.
 */
package com.bravelin.apichat.contracts;

import com.bravelin.api.data.HasId;

public class ChatBadgeEventResponse extends BaseResponse implements HasId {

    private final int id;
    public final boolean unread;

    public ChatBadgeEventResponse(int id, boolean unread) {
        this.id = id;
        this.unread = unread;
    }

    public boolean hasUnread() {
        return unread;
    }

    @Override
    public int getId() {
        return id;
    }
}
