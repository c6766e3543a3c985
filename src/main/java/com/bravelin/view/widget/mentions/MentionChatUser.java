/*
 * Wraps a ChatUser as a Mentionable named by the user's identity name.
 */
package com.bravelin.view.widget.mentions;

import com.bravelin.apichat.data.ChatUser;

/**
 * A chat participant mentioned in a chat message, by their identity name.
 */
public class MentionChatUser extends Mentionable {
    private final ChatUser mUser;

    public MentionChatUser(ChatUser user) {
        mUser = user;
    }

    public ChatUser getUser() {
        return mUser;
    }

    @Override
    public String getMentionName() {
        // A missing user or identity name gives "", so callers never receive null.
        String name = mUser == null ? null : mUser.getIdentityName();
        return name == null ? "" : name;
    }
}
