/*
 * Unread-badge response whose nullable unread flag reads as false when null; the server time stays
 * a raw string.
 */
package com.bravelin.apichat.contracts;

public class ChatBadgeResponse extends BaseResponse {
    public Boolean unread;
    public String utc_now;

    public ChatBadgeResponse(boolean unread) {
        this.unread = unread;
    }
    public ChatBadgeResponse() {
    }

    public boolean hasUnread() {
        return unread != null && unread;
    }

}
