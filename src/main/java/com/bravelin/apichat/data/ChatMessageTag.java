/*
 * Marks one user mentioned in a message by uid, with an optional identity u that
 * ChatMessage.getTextWithTags needs to render the mention.
 */
package com.bravelin.apichat.data;

import com.bravelin.api.data.HasUuid;

import java.io.Serializable;

public class ChatMessageTag implements Serializable, HasUuid {
    /**
     * uid = user (UID of user who this tag is referencing).
     */
    public String uid;

    public ChatIdentity u;

    public ChatMessageTag(String uid) {
        this.uid = uid;
    }

    /**
     * Copies name and photo into a new identity; u stays null when the user has none.
     */
    public ChatMessageTag(ChatUser user) {
        this.uid = user.getUuid();
        if (user.identity != null) {
            this.u = new ChatIdentity();
            this.u.n = user.identity.n;
            this.u.p = user.identity.p;
        }
    }

    public ChatMessageTag() {
        super();
    }

    @Override
    public String getUuid() {
        return this.uid;
    }
}
