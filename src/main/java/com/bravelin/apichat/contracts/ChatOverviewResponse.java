/*
 * Paged list of chats plus a you string and a nullable restricted flag that reads as false when
 * null.
 */
package com.bravelin.apichat.contracts;

import com.bravelin.apichat.data.Chat;

public class ChatOverviewResponse extends BaseResponsePagedList<Chat> {
    public String you;
    public Boolean restricted;

    public Chat getEventDefault() {
        if (isEmpty()) return null;
        // Returns the first non-null chat marked as the event default, or null.
        for (Chat chat : data) {
            if (chat == null || !chat.isEventDefault()) continue;
            return chat;
        }
        return null;
    }

    public boolean isRestricted() {
        return restricted != null && restricted;
    }
}
