/*
 * Mute request for chat users that adds a level read through Chat.isMutedAny; the no-argument
 * constructor sets the level to 1.
 */
package com.bravelin.apichat.contracts;

import com.bravelin.apichat.data.Chat;

import java.io.Serializable;

public class ChatMuteRequest extends ChatUsersRequest implements Serializable {
    public int level;
    /**
     * The implicit super() call still creates the empty user id list.
     */
    public ChatMuteRequest() {
        level = 1;
    }

    public ChatMuteRequest(String id, String external_user_id, int level) {
        super(id, external_user_id);
        this.level = level;
    }
    public boolean isMute(){
        return Chat.isMutedAny(level);
    }
}
